/*
 * Runs relay jobs end to end between MainActivity, driven by Host, and RelayStub over TLS:
 * page-reported dominos, scans to send or receive, prepare-receive, recall, relay pushes and
 * failures. Tests wait through settle on the saved "duo-ball" position, not on threads. RelayStub
 * starts once per class and keeps its positions between tests, so each domino gets five random
 * bytes to keep it unique.
 */
package ai.sigl.duo

import android.Manifest
import java.security.SecureRandom
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.RelayStub

@RunWith(RobolectricTestRunner::class)
class RelayJobsTest {
    companion object {
        /**
         * start returns at once if the stub is already running, so starting again from another
         * class does nothing.
         */
        @BeforeClass @JvmStatic
        fun relays() = RelayStub.start()

        const val RELAY = "https://relay.example/"
        const val MAIN = "https://main.relay.example/"
        const val NODE_1 = "https://node-1.relay.example/"
    }

    /**
     * JUnit makes one instance per test, so each test gets a fresh Host.
     */
    private val host = Host()

    /** A domino of the relay [sid] that no other test uses. */
    private fun domino(sid: String) = sid.lowercase() + hex(ByteArray(5).also(SecureRandom()::nextBytes))

    /**
     * Reports a domino through the bridge as the page would, to this test's Host unless another is
     * given.
     */
    private fun report(url: String, domino: String, personal: Boolean = false, to: Host = host) =
        to.bridge.domino(JSONObject().put("url", url).put("domino", domino).put("personal", personal).toString())

    private fun page(url: String, domino: String) {
        host.web.loadUrl(url)
        report(url, domino)
    }

    /**
     * Waits up to ten seconds for the saved position to name this server and device, and also the
     * domino when one is given.
     */
    private fun ball(server: String, device: String, domino: String? = null) = host.settle {
        Host.position.optString("server") == server && Host.position.optString("device") == device &&
            (domino == null || Host.position.optString("domino") == domino)
    }

    /** The page on relay.example reports the phone's own domino, which the relay accepts. */
    private fun own(): String = domino("5668360BCFA6").also {
        page(RELAY, it)
        assertTrue(ball(RELAY, "phone", it))
    }

    /** The page asks for a scan and the scanner reports [scanned], as ML Kit would. */
    private fun scan(direction: String, scanned: String) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        host.bridge.scan("""{"direction":"$direction"}""")
        host.dom(JSONObject.quote("""{"x":0,"y":0,"w":100,"h":100}"""))
        // The NativeScanner is the first child of the overlay, which is root's second child; its
        // private found callback is invoked as a decode would.
        val scanner = (host.root.getChildAt(1) as android.view.ViewGroup).getChildAt(0) as NativeScanner
        @Suppress("UNCHECKED_CAST")
        val found = NativeScanner::class.java.getDeclaredField("found").apply { isAccessible = true }.get(scanner) as (ByteArray) -> Unit
        found(scanned.hexBytes())
    }

    @Test
    fun pageDominosAreCheckedPresentedAndMadePersonal() {
        host.web.loadUrl(MAIN)
        // A domino reported for relay.example while the page is on main.relay.example is not taken
        // up: no domino is saved within a second.
        report(RELAY, domino("5668360BCFA6"))
        assertFalse(host.settle(1) { Host.position.has("domino") })
        val own = own()
        // Reporting the own domino again as personal keeps the position and shows the page.
        report(RELAY, own, personal = true)
        assertEquals(1f, host.web.alpha)
        assertTrue(ball(RELAY, "phone", own))
    }

    @Test
    fun sendMovesTheBallToTheScreenAndLogsOutThePreviousRelay() {
        val own = own()
        host.web.loadUrl(MAIN)
        // Scanning on main.relay.example moves the ball to that relay on the screen, and
        // relay.example drops the phone's old domino.
        scan("send", domino("10717510DF43"))
        assertTrue(ball(MAIN, "screen"))
        assertTrue(host.settle { own !in RelayStub.positions("relay.example") })
    }

    @Test
    fun receiveLoadsTheScannedRelayAndPresentsItsDomino() {
        own()
        scan("receive", domino("10717510DF43"))
        // A receive scan loads the relay that the scanned domino names, here node-1.
        assertTrue(host.settle { shadowOf(host.web).lastLoadedUrl == NODE_1 })
        val received = domino("10717510DF43")
        page(NODE_1, received)
        assertTrue(ball(NODE_1, "phone", received))
    }

    @Test
    fun prepareReceiveReloadsTheOwnRelayAndConsumesTheNextDomino() {
        val own = own()
        // Alpha is cleared so the test can see prepare-receive make the page visible again.
        host.web.alpha = 0f
        host.bridge.scan("""{"action":"prepare-receive"}""")
        assertTrue(host.settle { host.web.alpha == 1f && shadowOf(host.web).lastLoadedUrl == RELAY })
        page(RELAY, domino("5668360BCFA6"))
        // The next domino the reloaded page reports does not replace the own one within a second.
        assertFalse(host.settle(1) { Host.position.optString("domino") != own })
    }

    @Test
    fun recallBringsTheBallBackToThePhone() {
        val own = own()
        scan("send", domino("10717510DF43"))
        assertTrue(ball(RELAY, "screen"))
        host.bridge.scan("""{"action":"recall"}""")
        assertTrue(ball(RELAY, "phone", own))
    }

    @Test
    fun relayEventsForwardReconnectAndLogout() {
        val own = own()
        // forward pushes 79 ‖ sid ‖ position to the phone's socket on relay.example; the ball then
        // lands on the screen at main.relay.example.
        RelayStub.forward("relay.example", "573C149BCF08")
        assertTrue(ball(MAIN, "screen"))
        val screen = Host.position.getString("domino")
        host.launch.pause().stop().destroy()

        // A new Host after destroy keeps the screen position; reporting the old own domino does
        // not overwrite it within two seconds.
        val restarted = Host()
        restarted.web.loadUrl(RELAY)
        report(RELAY, own, to = restarted)
        assertFalse(restarted.settle(2) { Host.position.optString("domino") != screen })

        // Logging out every position on main.relay.example returns the ball to the own domino on
        // the phone.
        RelayStub.logout("main.relay.example")
        assertTrue(restarted.settle { Host.position.optString("domino") == own && Host.position.optString("device") == "phone" })
    }

    @Test
    fun destroyWhileADominoIsPresentedCrashesNoNetworkThread() {
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught errors on any thread are collected instead of ending the run; the previous
        // handler is put back before asserting.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> synchronized(crashes) { crashes += error } }
        val presented = domino("5668360BCFA6")
        page(RELAY, presented)
        // Destroy comes right after the report, while the presentation may still be in flight; the
        // relay still records it.
        host.launch.pause().stop().destroy()
        assertTrue(host.settle { presented in RelayStub.positions("relay.example") })
        // One more second gives late callbacks time to run and crash if they would.
        host.settle(1)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(listOf<Throwable>(), synchronized(crashes) { crashes.toList() })
    }

    @Test
    fun anUnreachableRelayShowsTheErrorAndLeavesNothingBlocked() {
        own()
        host.web.alpha = 0f
        // node-9.relay.example is left out of the stub's hosts, so presenting there fails; the
        // error toast appears and the page is made visible again.
        page("https://node-9.relay.example/", domino("34908ED12BD1"))
        assertTrue(host.settle { ShadowToast.getTextOfLatestToast() == "Connexion SIGL indisponible : réessayez le scan" })
        assertEquals(1f, host.web.alpha)
        // A later send on relay.example still works, so the failure left nothing blocked.
        host.web.loadUrl(RELAY)
        scan("send", domino("10717510DF43"))
        assertTrue(ball(RELAY, "screen"))
    }
}
