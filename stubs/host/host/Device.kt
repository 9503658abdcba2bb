/*
 * Stand-in for the device's part that Robolectric (the app's host here) lacks: creating the
 * manifest's FacebookInitProvider, granting the manifest's permissions, and starting the launcher
 * activity. It also reads back what the app did, so that a caller can show it.
 */
package host

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import com.google.android.gms.measurement.AppMeasurementService
import org.robolectric.shadows.ShadowLog
import android.webkit.WebView
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import com.facebook.internal.FacebookInitProvider
import com.normeto.winiwords.MainActivity
import com.normeto.winiwords.R
import androidx.core.view.children
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import kotlin.concurrent.thread

object Device {

    fun start(): MainActivity {
        analyticsSeen = 0
        ShadowLog.setLoggable("FA", Log.VERBOSE)
        // Robolectric binds a declared service with a null binder: bind Firebase's local
        // measurement service as the device would.
        val app = RuntimeEnvironment.getApplication()
        val measurement = Intent("com.google.android.gms.measurement.START")
            .setComponent(ComponentName(app, AppMeasurementService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(measurement, measurement.component,
            Robolectric.buildService(AppMeasurementService::class.java).create().get().onBind(measurement))
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.normeto.winiwords.FacebookInitProvider")
        shadowOf(app).grantPermissions(
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WAKE_LOCK, Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Firebase Analytics checks the permissions again once a second of device time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        return activity
    }

    fun webView(activity: Activity): WebView = activity.findViewById(R.id.webv_home)

    /** The bridge object the app registered on the game's WebView, as the page sees it. */
    fun bridge(activity: Activity) =
        shadowOf(webView(activity)).getJavascriptInterface("webViewAndroidGameInterface") as MainActivity.JsBridge

    /**
     * The page calls the bridge: a WebView runs the call on its own bridge thread, not the main one.
     * What the call throws is thrown here, once the main thread has run what the call posted to it.
     */
    fun fromPage(call: () -> Unit) {
        var error: Throwable? = null
        thread(name = "JavaBridge") { try { call() } catch (e: Throwable) { error = e } }.join()
        shadowOf(Looper.getMainLooper()).idle()
        error?.let { throw it }
    }

    /** The game page opens a window: the WebView asks the app's chrome client for one, then draws it. */
    fun openWindow(activity: Activity) {
        val message = Message.obtain(Handler(Looper.getMainLooper()))
        message.obj = webView(activity).WebViewTransport()
        shadowOf(webView(activity)).webChromeClient.onCreateWindow(webView(activity), false, true, message)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /** The pop-up WebView that the game's window opened in fl_webView, if one is there. */
    fun popup(activity: Activity): WebView? = activity.findViewById<FrameLayout>(R.id.fl_webView).children
        .filterIsInstance<WebView>().lastOrNull { it.id != R.id.webv_home }

    /**
     * The URL last loaded into the game's WebView, or null; each load is handed out once. An answer
     * that comes from another thread (the Graph API's) is waited for up to timeoutMs.
     */
    fun takeLoadedUrl(activity: Activity, timeoutMs: Long = 0): String? {
        val shadow = shadowOf(webView(activity))
        val until = System.currentTimeMillis() + timeoutMs
        shadowOf(Looper.getMainLooper()).idle()
        while (shadow.lastLoadedUrl == null && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return shadow.lastLoadedUrl.also { ReflectionHelpers.setField(shadow, "lastUrl", null) }
    }

    /** The screens the activity started since the last call, in order. */
    fun takeStartedScreens(activity: Activity): List<ShadowActivity.IntentForResult> =
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.toList()

    /** Answers a screen that the activity started for a result. */
    fun answer(activity: Activity, screen: Intent, resultCode: Int, data: Intent?) {
        shadowOf(activity).receiveResult(screen, resultCode, data)
    }

    fun notifications() = shadowOf(
        RuntimeEnvironment.getApplication()
            .getSystemService(NotificationManager::class.java)).allNotifications

    private var analyticsSeen = 0

    /**
     * The events that Firebase Analytics logged since the last call. It logs them on its own
     * thread, so this waits up to timeoutMs for the first.
     */
    fun takeAnalyticsEvents(timeoutMs: Long = 0): List<String> {
        val until = System.currentTimeMillis() + timeoutMs
        while (true) {
            val events = ShadowLog.getLogsForTag("FA").filter { it.msg.startsWith("Logging event: ") }
            if (events.size > analyticsSeen || System.currentTimeMillis() >= until) {
                return events.drop(analyticsSeen).map { it.msg.removePrefix("Logging event: ") }.also { analyticsSeen = events.size }
            }
            Thread.sleep(20)
        }
    }
}
