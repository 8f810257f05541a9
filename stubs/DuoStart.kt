// Start example: the host's part that Android and the page play, so that DUO's MainActivity runs
// under Robolectric against the relay stand-in. It reads page calls from the file named by
// -Dduo.calls, one a line (load URL, finished, info, domino JSON, scan JSON), makes each call,
// answers the app's script for the "dom" bounds, lets the app's threads settle and prints what
// the app did. Not run by the test command: mvn -B test -Dtest=DuoStart -Dduo.calls=stubs/start.calls
package stubs

import ai.sigl.duo.Host
import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DuoStart {
    @Test
    fun start() {
        RelayStub.start()
        val app = RuntimeEnvironment.getApplication()
        // The user allows the camera when the app asks.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val host = Host()
        val web = host.web
        val page = shadowOf(web)
        val seen = mutableMapOf<String, Any?>()
        fun report(what: String, value: Any?) {
            if (seen.put(what, value) != value) println("  $what: $value")
        }
        var answered: Any? = null
        for (line in File(System.getProperty("duo.calls")).readLines().filter { it.isNotBlank() }) {
            println("> $line")
            val (call, argument) = "$line ".split(' ', limit = 2).map { it.trim() }
            when (call) {
                "load" -> if (page.webViewClient.shouldOverrideUrlLoading(web, Navigation(argument))) println("  navigation blocked") else web.loadUrl(argument)
                "finished" -> page.webViewClient.onPageFinished(web, web.url!!)
                "info" -> println("  app info: ${host.bridge.getAppInfo()}")
                "domino" -> host.bridge.domino(argument)
                "scan" -> host.bridge.scan(argument)
            }
            repeat(50) {
                shadowOf(Looper.getMainLooper()).idle()
                val script = page.lastEvaluatedJavascriptCallback
                if (script != null && script !== answered && page.lastEvaluatedJavascript.contains("getElementById('dom')")) {
                    answered = script
                    script.onReceiveValue(JSONObject.quote("""{"x":20,"y":120,"w":280,"h":280}"""))
                }
                Thread.sleep(40)
            }
            report("page", "${web.url} (${if (web.alpha == 1f) "visible" else "hidden"})")
            report("scan overlay", if (host.root.childCount > 1) "open" else "closed")
            report("position", app.getSharedPreferences("duo-ball", Context.MODE_PRIVATE).getString("position", null))
            report("toasts", ShadowToast.shownToastCount().let { if (it == 0) null else "$it, latest \"${ShadowToast.getTextOfLatestToast()}\"" })
            generateSequence { shadowOf(host.activity).nextStartedActivity }.forEach { println("  started: ${it.action} ${it.data}") }
        }
        RelayStub.stop()
    }
}

/** A navigation of the page's main frame to [url]. */
class Navigation(private val url: String) : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
