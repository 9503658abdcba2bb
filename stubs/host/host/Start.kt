/*
 * The start: runs the app under Robolectric (its host here) as its users start it, and stands in
 * for the web game page and the device. Each line read from standard input is one step: a call the
 * page makes on the bridge, or what the page, the user, the device or a sign-in screen does. After
 * each step it prints what the app did. The README lists the lines.
 */
package host

import android.app.Notification
import android.os.Looper
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import com.normeto.winiwords.MainActivity
import com.normeto.winiwords.MyFireBaseMessaging
import com.wonderpush.sdk.WonderPush
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import kotlin.system.exitProcess

fun main() {
    val result = JUnitCore().run(Request.method(Session::class.java, "run"))
    result.failures.forEach { println("error: ${it.trace}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Session {
    private lateinit var activity: MainActivity
    private val screens = mutableListOf<ShadowActivity.IntentForResult>()
    private var popup: WebView? = null
    private var notifications = 0
    private var finishing = false
    private var dialog: android.app.AlertDialog? = null

    @Test
    fun run() {
        activity = Device.start()
        GraphApi.start()
        report()
        System.`in`.bufferedReader().forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            println("> $line")
            val command = line.trim().substringBefore(" ")
            try {
                step(command, line.trim().substringAfter(" ", ""))
            } catch (e: Exception) {
                println("error: $e")
            }
            report(command)
        }
    }

    private fun step(command: String, argument: String) {
        val bridge = Device.bridge(activity)
        val words = argument.split(" ")
        when (command) {
            "googleLogin" -> Device.fromPage { bridge.googleLogin() }
            "fbLogin" -> Device.fromPage { bridge.fbLogin() }
            "shareGame" -> Device.fromPage { bridge.shareGame(argument) }
            "addPopupUrl" -> Device.fromPage { bridge.addPopupUrl(argument) }
            "closePopup" -> Device.fromPage { bridge.closePopup() }
            "closeApp" -> Device.fromPage { bridge.closeApp() }
            "sendAnalyticEvent" -> Device.fromPage { bridge.sendAnalyticEvent(argument) }
            "openWindow" -> Device.openWindow(activity)
            "link" -> {
                val webView = Device.webView(activity)
                val kept = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, argument)
                println(if (kept) "link kept out: $argument" else "link loads: $argument")
            }
            "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(argument.toLong()))
            "back" -> activity.onBackPressed()
            "shareDone" -> Device.answer(activity, screen(1001).intent, android.app.Activity.RESULT_OK, null)
            "closeWindow" -> Device.popup(activity)?.let {
                shadowOf(Device.webView(activity)).webChromeClient.onCloseWindow(it)
                if (shadowOf(it).wasDestroyCalled()) println("pop-up destroyed")
            }
            "pushToken" -> {
                Robolectric.buildService(MyFireBaseMessaging::class.java).create().get().onNewToken(argument)
                println("WonderPush token: ${WonderPush.pushToken}")
            }
            "push" -> Robolectric.buildService(MyFireBaseMessaging::class.java).create().get().onMessageReceived(
                RemoteMessage.Builder("winiwords@fcm.googleapis.com")
                    .addData("title", argument.substringBefore("|")).addData("body", argument.substringAfter("|", "")).build())
            "google" -> GoogleSignInScreen.signIn(activity, screen(1000), words[0], words[1], words[2], words.drop(3).joinToString(" "))
            "googleCancel" -> GoogleSignInScreen.cancel(activity, screen(1000))
            "facebook" -> {
                // The token is built from the user id and registered with GraphApi, where a real
                // Facebook login issues its own token.
                val token = "token-for-${words[0]}"
                GraphApi.addUser(token, words[0], words[2], words.drop(3).joinToString(" "), words[1])
                FacebookLoginScreen.signIn(activity, facebookScreen(), words[0], token)
            }
            "facebookCancel" -> FacebookLoginScreen.cancel(activity, facebookScreen())
            "facebookError" -> FacebookLoginScreen.fail(activity, facebookScreen(), argument)
            else -> println("error: unknown line")
        }
    }

    private fun screen(requestCode: Int) = screens.last { it.requestCode == requestCode }.also { screens.remove(it) }

    private fun facebookScreen() =
        screens.last { it.intent.component?.className == "com.facebook.FacebookActivity" }.also { screens.remove(it) }

    /** Prints what the app did; the Graph API and Firebase Analytics answer on other threads. */
    private fun report(command: String = "") {
        Device.takeLoadedUrl(activity, if (command == "facebook") 10_000 else 0)?.let { println("page: $it") }
        Device.takeStartedScreens(activity).forEach {
            screens.add(it)
            val intent = it.intent
            println("screen: ${intent.component?.className ?: intent.action} request=${it.requestCode}" +
                (intent.type?.let { type -> " type=$type" } ?: "") + extras(intent))
        }
        val popup = Device.popup(activity)
        if (popup != null && popup !== this.popup) println("pop-up added")
        if (popup == null && this.popup != null) println("pop-up removed")
        this.popup = popup
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        if (dialog != null && dialog !== this.dialog && dialog.isShowing) println("dialog: ${shadowOf(dialog).message}")
        this.dialog = dialog
        if (activity.isFinishing && !finishing) println("activity finishing")
        finishing = activity.isFinishing
        Device.notifications().drop(notifications).forEach {
            println("notification: ${it.extras.getString(Notification.EXTRA_TITLE)} | ${it.extras.getString(Notification.EXTRA_TEXT)}")
        }
        notifications = Device.notifications().size
        Device.takeAnalyticsEvents(if (command == "sendAnalyticEvent") 5000 else 0).forEach { println("analytics: $it") }
    }

    private fun extras(intent: android.content.Intent): String = intent.extras?.keySet()?.sorted()?.joinToString("") { key ->
        val value = intent.extras!!.get(key)
        " $key=" + if (value is android.content.Intent) "{${value.action} type=${value.type}${extras(value)} }" else "$value"
    } ?: ""
}
