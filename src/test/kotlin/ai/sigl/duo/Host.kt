package ai.sigl.duo

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import com.google.mlkit.common.internal.MlKitInitProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays the host's part for the tests and the start example: Android's launch, the WebView's page and the app's threads. */
internal class Host(intent: Intent? = null) {
    init {
        mlKit
    }

    val launch: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = launch.get()
    val root: FrameLayout get() = web.parent as FrameLayout
    val web: WebView get() = (activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout).getChildAt(0) as WebView
    val bridge get() = shadowOf(web).getJavascriptInterface("DUOAndroid") as MainActivity.Bridge

    /** Runs the main looper until [done] holds, while the app's other threads work. */
    fun settle(seconds: Int = 10, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The page finishes loading the URL the app loaded last. */
    fun finished() = shadowOf(web).webViewClient.onPageFinished(web, web.url!!)

    /** The page answers the app's script for the bounds of its "dom" element, as evaluateJavascript hands them back. */
    fun dom(raw: String) = shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(raw)

    companion object {
        /** Android starts ML Kit's init provider once a process; its context outlives each test's application. */
        private val mlKit by lazy { Robolectric.setupContentProvider(MlKitInitProvider::class.java, "ai.sigl.duo.mlkitinitprovider") }

        val position: JSONObject
            get() = JSONObject(RuntimeEnvironment.getApplication().getSharedPreferences("duo-ball", Context.MODE_PRIVATE).getString("position", "{}")!!)
    }
}
