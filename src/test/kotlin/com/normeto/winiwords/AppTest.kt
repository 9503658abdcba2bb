/*
 * Robolectric tests that start MainActivity as a device would and drive it from outside: the
 * page's calls on the JavaScript bridge, links and windows through the WebView's clients, back
 * presses, activity results and Firebase messages. Each test gets a fresh activity in start().
 * Bridge calls go through Device.fromPage, so they run off the main thread and the main looper
 * then runs what they posted. Results are read back through Device, whose takeLoadedUrl hands each
 * load out once, so a test clears older loads before the one it checks.
 */
package com.normeto.winiwords

import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebView
import com.facebook.login.widget.LoginButton
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.wonderpush.sdk.WonderPush
import host.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private lateinit var activity: MainActivity
    private lateinit var bridge: MainActivity.JsBridge
    /**
     * A getter, so each use finds webv_home again in the current test's activity.
     */
    private val page get() = Device.webView(activity)

    @Before
    fun start() {
        activity = Device.start()
        bridge = Device.bridge(activity)
    }

    /**
     * Asks the game WebView's client directly: true means the app kept the URL out of the WebView,
     * and false lets the WebView load it.
     */
    private fun link(url: String) = shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, url)

    /**
     * Moves the main looper's clock on by ms and runs the posts that fall due in that time, such
     * as a pop-up's close timer.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun appStartsFirebaseAndSilencesWonderPush() {
        assertSame(RuntimeEnvironment.getApplication(), App.instance)
        assertEquals(FirebaseApp.DEFAULT_APP_NAME, FirebaseApp.getInstance().name)
        assertFalse(WonderPush.logging)
    }

    @Test
    fun gameScreenLoadsTheGameWithTheBridge() {
        assertEquals("https://wordgame.example/game/?platform=android&isWebView=true&appVersion=2", Device.takeLoadedUrl(activity))
        assertTrue(page.settings.javaScriptEnabled)
        assertTrue(shadowOf(page).webViewClient is MainActivity.MainWebViewClient)
        assertEquals(listOf("email", "public_profile"), activity.findViewById<LoginButton>(R.id.login_button).permissions)
        assertNotNull(activity.mGoogleSignInClient.signInIntent.component)
        shadowOf(page).webChromeClient.onConsoleMessage(ConsoleMessage("hello", "game.js", 1, ConsoleMessage.MessageLevel.LOG))
        assertEquals("hello", ShadowLog.getLogsForTag("------consoleMessage").single().msg)
    }

    @Test
    fun shareOpensAChooserAndTellsTheGameOnReturn() {
        Device.fromPage { bridge.shareGame("Play with me") }
        val chooser = Device.takeStartedScreens(activity).single()
        // The chooser is started for a result with 1001, the same code that Start's shareDone
        // answers.
        assertEquals(1001, chooser.requestCode)
        val share = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals("Play with me", share.getStringExtra(Intent.EXTRA_TEXT))
        // Clears what was loaded before, so the check below sees only the load that the result
        // causes.
        Device.takeLoadedUrl(activity)
        Device.answer(activity, chooser.intent, android.app.Activity.RESULT_OK, null)
        assertEquals("javascript:webViewAndroidGameInterface.onShareGame()", Device.takeLoadedUrl(activity))
    }

    @Test
    fun adPopupLoadsItsUrlAndClosesAfterItsTimer() {
        // With closeTimer 3000, the pop-up is still there after 2900 ms and gone after 200 ms
        // more, 3100 in all.
        Device.fromPage { bridge.addPopupUrl("""{"url":"https://ads.example/ad","closeTimer":3000}""") }
        Device.openWindow(activity)
        assertNotNull(Device.popup(activity))
        // The registered ad URL with a query added is let load, not kept out.
        assertFalse(link("https://ads.example/ad?id=1"))
        idle(2900)
        assertNotNull(Device.popup(activity))
        idle(200)
        assertNull(Device.popup(activity))
    }

    @Test
    fun popupUrlRules() {
        Device.fromPage { bridge.addPopupUrl("""{"url":"https://ads.example/ad","closeTimer":3000}""") }
        assertTrue("other sites are kept out", link("https://elsewhere.example/page"))
        Device.openWindow(activity)
        assertFalse("the game's host loads in place", link("https://wordgame.example/game/next"))
        assertNull("and closes the pop-up", Device.popup(activity))

        // The pop-up goes in three ways: a link on the game's host, closePopup from the page, or
        // the chrome client's onCloseWindow, and only the last of these is checked to destroy the
        // WebView.
        Device.openWindow(activity)
        Device.fromPage { bridge.closePopup() }
        assertNull(Device.popup(activity))

        Device.openWindow(activity)
        val popup = Device.popup(activity)!!
        shadowOf(page).webChromeClient.onCloseWindow(popup)
        assertTrue(shadowOf(popup).wasDestroyCalled())
        assertNull("and leaves the layout", Device.popup(activity))
    }

    @Test
    fun backButtonTellsTheGame() {
        Device.takeLoadedUrl(activity)
        activity.onBackPressed()
        assertEquals("javascript:webViewAndroidGameInterface.onBackBtn()", Device.takeLoadedUrl(activity))
        // The press goes to the game as onBackBtn instead of closing the activity.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun closeAppFinishes() {
        Device.fromPage { bridge.closeApp() }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun analyticsEventReachesFirebaseAndMalformedJsonIsIgnored() {
        // This JSON is cut short. fromPage rethrows what the bridge throws, so getting past this
        // line shows the input is dropped, and single() below shows it logged no event.
        Device.fromPage { bridge.sendAnalyticEvent("""{"eventName":"broken","eventData":""") }
        Device.fromPage { bridge.sendAnalyticEvent("""{"eventName":"level_up","eventData":{"level":"3","mode":"daily challenge"}}""") }
        // Firebase Analytics logs on its own thread, so this waits up to 10 s for the event.
        val event = Device.takeAnalyticsEvents(10_000).single()
        assertTrue(event, event.contains("name=level_up") && event.contains("mode=daily challenge") && event.contains("level=3"))
    }

    @Test
    fun pushTokenGoesToWonderPushAndMessagesAreShown() {
        // The service is looked up by the manifest's MESSAGING_EVENT filter, so the test also
        // checks that it is declared there.
        val declared = activity.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.packageName), 0).single()
        val service = Robolectric.buildService(Class.forName(declared.serviceInfo.name) as Class<MyFireBaseMessaging>).create().get()
        service.onNewToken("fcm-token-1")
        assertEquals("fcm-token-1", WonderPush.pushToken)
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com")
            .addData("title", "Your turn").addData("body", "Ann played").build())
        // A data message with a title and a body is shown as exactly one notification carrying
        // both.
        val shown = Device.notifications().single()
        assertEquals("Your turn", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ann played", shown.extras.getString(Notification.EXTRA_TEXT))
    }
}
