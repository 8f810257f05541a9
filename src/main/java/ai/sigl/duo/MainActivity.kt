/*
 * Hosts one full-screen WebView and lets the page loaded there drive native features through the
 * DUOAndroid JavaScript bridge. origin() rebuilds the page's server from the WebView URL. That
 * value gates the bridge, the file picker and scan results, so work started for one server is
 * dropped if the page has moved. A scan gets camera permission if needed and reads the bounds of
 * the page's "dom" element. It then lays a NativeScanner over that element and passes the decoded
 * value to the controller with the origin captured at the start.
 */
package ai.sigl.duo

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import org.json.JSONObject
import org.json.JSONTokener

class MainActivity : ComponentActivity() {
    private lateinit var root: FrameLayout
    private var nativeScanner: NativeScanner? = null
    private var overlay: FrameLayout? = null
    private lateinit var web: WebView
    private lateinit var controller: SIGLController
    /**
     * Keeps the direction of a scan that is waiting on the camera permission prompt, so the grant
     * callback can retry it.
     */
    private var pendingDirection = false
    /**
     * The file chooser callback that is still waiting for an answer; a newer request answers an
     * older one with null before replacing it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Origin of the page that opened the chooser; the picked file is delivered only if the page is
     * still on it.
     */
    private var fileOrigin: String? = null
    /**
     * Both fields are cleared before answering so a new chooser can start; a cancelled pick or a
     * changed origin answers null, meaning no file was chosen.
     */
    private val filePicker: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = fileCallback
        fileCallback = null
        val source = fileOrigin
        fileOrigin = null
        val uri = if (result.resultCode == Activity.RESULT_OK && source == origin()) result.data?.data else null
        callback?.onReceiveValue(uri?.let { arrayOf(it) })
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        root = FrameLayout(this)
        setContentView(root)
        web = WebView(this)
        // The "{}" default keeps the parse from seeing null; the page stays invisible unless
        // device is "screen", until a controller URL, a controller error or a personal domino
        // makes it opaque.
        val stored = getSharedPreferences("duo-ball", MODE_PRIVATE).getString("position", "{}")!!
        web.alpha = if (JSONObject(stored).optString("device") == "screen") 1f else 0f
        root.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        // The first callback receives a URL to load, the second an error; both post to the UI
        // thread before touching the WebView.
        controller = SIGLController(this, { url ->
            runOnUiThread {
                web.alpha = 1f
                web.loadUrl(url)
            }
        }, { throwable ->
            runOnUiThread {
                web.alpha = 1f
                Log.e("DUO", "SIGL", throwable)
                Toast.makeText(this, "Connexion SIGL indisponible : réessayez le scan", Toast.LENGTH_LONG).show()
            }
        })
        web.addJavascriptInterface(Bridge(), "DUOAndroid")
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                // With no valid origin the chooser is refused by returning false.
                val source = origin() ?: return false
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                fileOrigin = source
                try {
                    filePicker.launch(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "*/*"
                    })
                } catch (_: Exception) {
                    // If launching fails, state is reset and the page is told no file was chosen;
                    // true is still returned because the callback has been answered.
                    fileCallback = null
                    fileOrigin = null
                    callback.onReceiveValue(null)
                }
                return true
            }
        }
        web.webViewClient = object : WebViewClient() {
            // Only the root page of a valid server over https, on the default port, may load
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val target = request.url
                val allowed = target.scheme == "https" &&
                    target.port == -1 &&
                    SIGLController.valid("https://${target.host}/") &&
                    target.path == "/"
                return !allowed
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Saving the origin of each finished page makes the next launch reopen the same
                // server.
                origin()?.let { getPreferences(MODE_PRIVATE).edit().putString("server", it).apply() }
                // In debug builds the duo.previewCheck extra opens a receiving scan one second
                // after load; removing the extra keeps it to a single run.
                if (BuildConfig.DEBUG && intent.getBooleanExtra("duo.previewCheck", false)) {
                    intent.removeExtra("duo.previewCheck")
                    view.postDelayed({ scan(false) }, 1_000)
                }
            }
        }
        // A saved server is used only if it still passes validation.
        web.loadUrl(getPreferences(MODE_PRIVATE).getString("server", null)?.takeIf { SIGLController.valid(it) } ?: DEFAULT_URL)
    }

    private fun origin(): String? {
        val raw = web.url ?: return null
        val uri = Uri.parse(raw)
        val value = "${uri.scheme}://${uri.host}/"
        return value.takeIf { uri.port == -1 && SIGLController.valid(it) }
    }

    /**
     * A denial drops the request; a grant retries with the stored direction.
     */
    private val permission: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scan(pendingDirection)
    }

    private fun scan(sending: Boolean) {
        // Only one overlay at a time; a request during a scan is ignored.
        if (overlay != null) return
        pendingDirection = sending
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permission.launch(Manifest.permission.CAMERA)
            return
        }
        val source = origin() ?: return
        // The camera preview is laid over the page's "dom" element
        web.evaluateJavascript("JSON.stringify((()=>{let r=document.getElementById('dom').getBoundingClientRect();return {x:r.x,y:r.y,w:r.width,h:r.height}})())") { raw ->
            if (overlay != null || origin() != source) return@evaluateJavascript
            try {
                // The script result is a JSON-encoded string, so JSONTokener unquotes it before
                // parsing; a missing element yields null, whose cast throws and is handled below.
                val bounds = JSONObject(JSONTokener(raw).nextValue() as String)
                val density = resources.displayMetrics.density
                val box = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
                // overlay is set before the scanner exists, so every check sees a scan in
                // progress.
                overlay = box
                // Bounds are CSS pixels; density converts them, e.g. a width of 300 at density 2.5
                // becomes 750 px.
                val width = (bounds.getDouble("w") * density).toInt()
                val height = (bounds.getDouble("h") * density).toInt()
                root.addView(box, FrameLayout.LayoutParams(width, height).apply {
                    leftMargin = (bounds.getDouble("x") * density).toInt()
                    topMargin = (bounds.getDouble("y") * density).toInt()
                })
                val preview = NativeScanner(
                    this,
                    { value ->
                        runOnUiThread {
                            // A decode is used only while this same box is shown, so one arriving
                            // after close or for an older scan is dropped; the scan stops before
                            // the controller is called.
                            if (overlay === box) {
                                stopScan()
                                // The origin captured when the scan began is passed, not the
                                // current one.
                                controller.scan(value, sending, source)
                            }
                        }
                    },
                    { error ->
                        runOnUiThread {
                            Log.e("DUO", "Camera opening", error)
                            stopScan()
                            Toast.makeText(this, "Caméra indisponible", Toast.LENGTH_SHORT).show()
                        }
                    }
                )
                nativeScanner = preview
                box.addView(preview, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                val close = TextView(this).apply {
                    text = "×"
                    textSize = 30f
                    setTextColor(Color.WHITE)
                    setBackgroundColor(0xAA000000.toInt())
                    gravity = Gravity.CENTER
                }
                // A 40 dp close button in the overlay's top end corner.
                box.addView(close, FrameLayout.LayoutParams((40 * density).toInt(), (40 * density).toInt(), Gravity.TOP or Gravity.END))
                close.setOnClickListener { stopScan() }
            } catch (error: Exception) {
                // A failure while building the overlay removes whatever was already added.
                stopScan()
                Log.e("DUO", "Preview", error)
            }
        }
    }

    private fun stopScan() {
        // Both fields are nullable, so this also runs when no scan is open, as on pause and
        // destroy.
        nativeScanner?.close()
        nativeScanner = null
        overlay?.let(root::removeView)
        overlay = null
    }

    override fun onResume() {
        super.onResume()
        if (::web.isInitialized) {
            web.onResume()
            // The page's optional duoResumeMedia hook is called only if it exists.
            web.evaluateJavascript("window.duoResumeMedia && window.duoResumeMedia()", null)
        }
    }

    override fun onPause() {
        // Leaving the foreground always ends any open scan.
        stopScan()
        if (::web.isInitialized) web.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        stopScan()
        controller.close()
        // The interface is removed before destroy so the page cannot call back into the activity.
        web.removeJavascriptInterface("DUOAndroid")
        web.destroy()
        super.onDestroy()
    }

    /**
     * WebView calls these methods on a background thread; the ones touching state post to the UI
     * thread.
     */
    inner class Bridge {
        /**
         * Returns a fixed JSON description of the app with its version name.
         */
        @JavascriptInterface
        fun getAppInfo(): String = JSONObject()
            .put("resourceLinks", true)
            .put("platform", "Android")
            .put("version", BuildConfig.VERSION_NAME)
            .put("profile", "demo")
            .toString()

        /**
         * Dispatches on "action": open-resource opens one of four fixed paths on the current
         * server, prepare-receive and recall go to the controller, and anything else starts a scan
         * that sends only when direction is "send".
         */
        @JavascriptInterface
        fun scan(body: String) = runOnUiThread {
            if (origin() == null) return@runOnUiThread
            try {
                val value = JSONObject(body)
                if (value.optString("action") == "open-resource") {
                    val path = value.optString("path")
                    if (path in listOf("/downloads/sigl-source.zip", "/downloads/sigl-android.apk", "/apps/ios", "/contact")) {
                        val base = origin()!!.trimEnd('/')
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$base$path")))
                    }
                } else if (value.optString("action") == "prepare-receive") {
                    controller.prepareReceive()
                } else if (value.optString("action") == "recall") {
                    controller.recall()
                } else scan(value.optString("direction") == "send")
            } catch (e: Exception) {
                // Malformed bodies are only logged.
                Log.e("DUO", "Scan", e)
            }
        }

        /**
         * The body's url must equal origin() exactly, trailing slash included, before the hex
         * domino reaches the controller as bytes.
         */
        @JavascriptInterface
        fun domino(body: String) = runOnUiThread {
            val current = origin() ?: return@runOnUiThread
            try {
                val value = JSONObject(body)
                // A personal domino makes the page visible even if the url check then fails.
                if (value.getBoolean("personal")) web.alpha = 1f
                if (value.getString("url") == current) {
                    controller.domino(current, value.getString("domino").hexBytes(), value.getBoolean("personal"))
                }
            } catch (e: Exception) {
                Log.e("DUO", "Domino", e)
            }
        }
    }

    private companion object {
        /**
         * Used when no server is saved or the saved one fails validation.
         */
        const val DEFAULT_URL = "https://server-1.example/"
    }
}
