/*
 * Drives MainActivity through Host under Robolectric and checks what it does where it meets the
 * platform. It covers which relay URL loads at start and is remembered, which navigations and
 * resource links get through, how the camera overlay is placed from the page's "dom" bounds, how
 * file picks and the preview check reach the page, and what pause and destroy release. Each test
 * builds its own Hosts, so preferences written in one step shape the next Host made in that test.
 * Page events are simulated by calling the WebView's recorded clients and callbacks directly.
 */
package ai.sigl.duo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.Navigation

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Bounds come back from evaluateJavascript as a JSON string literal, so the object text is
     * quoted once more before Host.dom feeds it to the app's callback.
     */
    private val bounds = JSONObject.quote("""{"x":10,"y":20,"w":200,"h":100}""")

    private fun grantCamera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

    @Test
    fun startLoadsTheSavedRelayOrTheDefaultAndShowsThePageOnlyOnScreen() {
        // With no saved relay the default relay loads and the page stays transparent (alpha 0); a
        // saved position with device "screen" makes the next Host show the page from the start.
        val fresh = Host()
        assertEquals("https://server-1.example/", shadowOf(fresh.web).lastLoadedUrl)
        assertEquals(0f, fresh.web.alpha)
        assertNotNull(fresh.bridge)
        // Activity.getPreferences uses a file named after the activity, so writing "MainActivity"
        // here sets the relay the next Host starts on.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("server", "https://main.relay.example/").commit()
        app.getSharedPreferences("duo-ball", Context.MODE_PRIVATE).edit().putString("position", """{"device":"screen"}""").commit()
        val saved = Host()
        assertEquals("https://main.relay.example/", shadowOf(saved.web).lastLoadedUrl)
        assertEquals(1f, saved.web.alpha)
        // A saved server that is not an accepted relay is ignored and the default loads again.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("server", "https://evil.example/").commit()
        assertEquals("https://server-1.example/", shadowOf(Host().web).lastLoadedUrl)
    }

    @Test
    fun appInfo() {
        val info = JSONObject(Host().bridge.getAppInfo())
        assertEquals(true, info.getBoolean("resourceLinks"))
        assertEquals("Android", info.getString("platform"))
        assertEquals("1.0.16", info.getString("version"))
        assertEquals("demo", info.getString("profile"))
    }

    @Test
    fun onlyTheListedResourcesOpenOnTheCurrentOrigin() {
        val host = Host()
        val activity = shadowOf(host.activity)
        host.web.loadUrl("https://node-3.relay.example/")
        // Each listed path opens outside the app as ACTION_VIEW on the origin of the page loaded
        // now, not on a fixed host.
        for (path in listOf("/downloads/sigl-source.zip", "/downloads/sigl-android.apk", "/apps/ios", "/contact")) {
            host.bridge.scan("""{"action":"open-resource","path":"$path"}""")
            val started = activity.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse("https://node-3.relay.example$path"), started.data)
        }
        // An unlisted path starts nothing.
        host.bridge.scan("""{"action":"open-resource","path":"/admin"}""")
        assertNull(activity.nextStartedActivity)
        // On server-1.example even a listed path starts nothing.
        host.web.loadUrl("https://server-1.example/")
        host.bridge.scan("""{"action":"open-resource","path":"/contact"}""")
        assertNull(activity.nextStartedActivity)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun scanOverlayFollowsTheDomBoundsAndCloses() {
        val host = Host()
        host.web.loadUrl("https://relay.example/")
        host.bridge.scan("""{"direction":"send"}""")
        // The first scan without a camera grant asks for CAMERA alone; the overlay waits for the
        // grant and then for the page's bounds.
        val request = shadowOf(host.activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        grantCamera()
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        host.dom(bounds)
        assertEquals(2, host.root.childCount)
        val overlay = host.root.getChildAt(1) as FrameLayout
        val params = overlay.layoutParams as FrameLayout.LayoutParams
        // At xhdpi (density 2) the page's CSS bounds become pixels: w 200 → 400, h 100 → 200, x 10
        // → left 20, y 20 → top 40.
        assertEquals(listOf(400, 200, 20, 40), listOf(params.width, params.height, params.leftMargin, params.topMargin))
        assertTrue(overlay.getChildAt(0) is NativeScanner)
        val close = overlay.getChildAt(1) as TextView
        assertEquals("×", close.text)
        // A scan while the overlay is open adds no second overlay.
        host.bridge.scan("""{"direction":"receive"}""")
        assertEquals(2, host.root.childCount)
        close.performClick()
        assertEquals(1, host.root.childCount)

        // Reopened after closing, the overlay does not stay: within settle it is removed and the
        // camera error toast is shown.
        host.bridge.scan("""{"direction":"receive"}""")
        host.dom(bounds)
        assertTrue(host.settle { host.root.childCount == 1 })
        assertEquals("Caméra indisponible", ShadowToast.getTextOfLatestToast())

        host.bridge.scan("""{"direction":"send"}""")
        // A null bounds answer opens no overlay.
        host.dom("null")
        assertEquals(1, host.root.childCount)
    }

    @Test
    fun scannerPayloadRule() {
        val host = Host()
        // payload is private, so it is reached by reflection and called with raw scanner bytes.
        val payload = NativeScanner::class.java.getDeclaredMethod("payload", ByteArray::class.java).apply { isAccessible = true }
        val scanner = NativeScanner(host.activity, {}, {})
        fun read(raw: ByteArray) = payload.invoke(scanner, raw) as ByteArray?
        val domino = "5668360bcfa60102030405"
        // An 11-byte domino given as it is comes back unchanged.
        assertEquals(domino, hex(read(domino.hexBytes())!!))
        // A byte-mode segment (0100, length 11, 88 data bits) at a bit offset, in a 16-byte stream.
        fun stream(offset: Int): ByteArray {
            // For offset 13: 13 zero bits, 4 mode bits, 8 length bits and 88 data bits make 113
            // bits, padded to 128 + 8 = 136 bits, which is 17 bytes.
            val bits = "0".repeat(offset) + "0100" + "00001011" +
                domino.hexBytes().joinToString("") { (it.toInt() and 0xFF).toString(2).padStart(8, '0') }
            return bits.padEnd(128 + offset / 8 * 8, '0').chunked(8).map { it.toInt(2).toByte() }.toByteArray()
        }
        assertEquals(domino, hex(read(stream(0))!!))
        assertEquals(domino, hex(read(stream(13))!!))
        assertEquals(domino, hex(read(stream(32))!!))
        // The segment is found at bit offsets 0, 13 and 32, but not at 40.
        assertNull(read(stream(40)))
        // Cut to 12 bytes (96 bits), the 100-bit segment is incomplete.
        assertNull(read(stream(0).copyOf(12)))
        // Sixteen zero bytes hold no 0100 mode field anywhere, so nothing is read.
        assertNull(read(ByteArray(16)))
        // destination accepts the test domino but refuses one with the same last five bytes whose
        // leading six bytes are zero.
        assertNotNull(SIGLController.destination(domino.hexBytes()))
        assertNull(SIGLController.destination("0000000000000102030405".hexBytes()))
    }

    @Test
    fun pickedFileReachesThePageOnlyOnTheSameOrigin() {
        val host = Host()
        val activity = shadowOf(host.activity)
        val chrome = shadowOf(host.web).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        }
        val file = Uri.parse("content://files/1")
        val answers = mutableListOf<List<Uri>?>()
        // Each pick opens the chooser and returns the ACTION_OPEN_DOCUMENT intent the app started,
        // so a result can be delivered to it later.
        fun pick(): Intent {
            assertTrue(chrome.onShowFileChooser(host.web, { answers += it?.toList() }, params))
            return activity.nextStartedActivityForResult.intent.also { assertEquals(Intent.ACTION_OPEN_DOCUMENT, it.action) }
        }
        host.web.loadUrl("https://relay.example/")
        activity.receiveResult(pick(), Activity.RESULT_OK, Intent().setData(file))
        activity.receiveResult(pick(), Activity.RESULT_CANCELED, null)
        // The origin changes while this pick is pending, so its file is withheld and the page gets
        // null.
        val moved = pick()
        host.web.loadUrl("https://main.relay.example/")
        activity.receiveResult(moved, Activity.RESULT_OK, Intent().setData(file))
        // A new chooser while this one is unanswered answers the first with null; the last pick
        // stays unanswered, so there are four answers in all.
        pick()
        pick()
        assertEquals(listOf(listOf(file), null, null, null), answers)
    }

    @Test
    fun onlyRelayRootsLoadAndAFinishedRelayIsRememberedForTheNextStart() {
        val host = Host()
        val client = shadowOf(host.web).webViewClient
        // shouldOverrideUrlLoading returns false for a navigation the WebView may carry out
        // itself.
        fun loads(url: String) = !client.shouldOverrideUrlLoading(host.web, Navigation(url))
        assertTrue(loads("https://node-2.relay.example/"))
        // Only https on the default port at the root path of a relay loads; server-1.example is
        // refused as a navigation, though it is the start URL.
        assertFalse(loads("http://node-2.relay.example/"))
        assertFalse(loads("https://node-2.relay.example:8443/"))
        assertFalse(loads("https://node-2.relay.example/page"))
        assertFalse(loads("https://server-1.example/"))

        // Finishing the default start page saves nothing; finishing a relay page saves it, and the
        // next Host starts there.
        host.finished()
        assertNull(host.activity.getPreferences(Context.MODE_PRIVATE).getString("server", null))
        host.web.loadUrl("https://node-2.relay.example/")
        host.finished()
        assertEquals("https://node-2.relay.example/", shadowOf(Host().web).lastLoadedUrl)
    }

    @Test
    fun previewCheckStartsOneReceiveScanASecondAfterTheFirstFinish() {
        // The camera is granted before launch, so the preview scan needs no permission request.
        grantCamera()
        val host = Host(Intent(app, MainActivity::class.java).putExtra("duo.previewCheck", true))
        // The resume-media script run at start is the baseline; a scan shows up as the dom bounds
        // script.
        val resume = shadowOf(host.web).lastEvaluatedJavascript
        host.web.loadUrl("https://relay.example/")
        host.finished()
        // 900 ms after the finish nothing new has run; by 1000 ms the scan has asked for the dom
        // bounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertEquals(resume, shadowOf(host.web).lastEvaluatedJavascript)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(shadowOf(host.web).lastEvaluatedJavascript.contains("getElementById('dom')"))
        // After a pause and resume, a second finish starts no further scan, even after two
        // seconds.
        host.launch.pause().resume()
        host.finished()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(resume, shadowOf(host.web).lastEvaluatedJavascript)
    }

    @Test
    fun lifecycleResumesMediaReleasesTheCameraAndRemovesTheBridge() {
        val host = Host()
        // Start evaluates the resume-media script and resumes the WebView.
        assertEquals("window.duoResumeMedia && window.duoResumeMedia()", shadowOf(host.web).lastEvaluatedJavascript)
        assertTrue(shadowOf(host.web).wasOnResumeCalled())
        grantCamera()
        host.web.loadUrl("https://relay.example/")
        host.bridge.scan("""{"direction":"send"}""")
        host.dom(bounds)
        assertEquals(2, host.root.childCount)
        // Pausing removes the open scanner overlay.
        host.launch.pause()
        assertEquals(1, host.root.childCount)
        // The WebView is kept before destroy, because Host.web finds it through the activity's
        // views.
        val web = host.web
        host.launch.stop().destroy()
        assertNull(shadowOf(web).getJavascriptInterface("DUOAndroid"))
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
