/*
 * Robolectric tests of the Google and Facebook sign-in paths, from the page's call on the bridge
 * to the JSON the game gets back. GoogleSignInScreen and FacebookLoginScreen answer the sign-in
 * screens, and the Facebook profile comes from GraphApi's local server. Because of that, each
 * Facebook sign-in that reaches the profile request waits on another thread before its answer
 * loads.
 */
package com.normeto.winiwords

import com.facebook.login.LoginManager
import host.Device
import host.FacebookLoginScreen
import host.GoogleSignInScreen
import host.GraphApi
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var activity: MainActivity
    private lateinit var bridge: MainActivity.JsBridge

    @Before
    fun start() {
        activity = Device.start()
        LoginManager.getInstance().logOut() // the SDK keeps the last test's user in memory
        // Points the SDK's me request at the local server before any Facebook sign-in.
        GraphApi.start()
        bridge = Device.bridge(activity)
        // Drops the game's start URL, so answer() sees only sign-in calls.
        Device.takeLoadedUrl(activity)
    }

    /** The JSON the game got from a javascript: call to fn, or null. */
    private fun answer(fn: String, timeoutMs: Long = 0): JSONObject? {
        val url = Device.takeLoadedUrl(activity, timeoutMs)!!
        val prefix = "javascript:webViewAndroidGameInterface.$fn("
        assert(url.startsWith(prefix) && url.endsWith(")")) { url }
        // The argument is a JSON literal, as sendFbLogin writes it with JSONObject.quote. null
        // gives JSONObject.NULL, and a quoted string gives the text to parse again, so
        // onFbLogin(null) returns null.
        val argument = JSONTokener(url.removePrefix(prefix).removeSuffix(")")).nextValue()
        return if (argument == JSONObject.NULL) null else JSONObject(argument as String)
    }

    /**
     * Exactly one screen must have been started. The request code is checked only when given, and
     * the Facebook tests pass none.
     */
    private fun screen(requestCode: Int? = null) = Device.takeStartedScreens(activity).single().also {
        if (requestCode != null) assertEquals(requestCode, it.requestCode)
    }

    @Test
    fun googleSignInSendsTheAccountToTheGame() {
        Device.fromPage { bridge.googleLogin() }
        // The quotes in the name check that the escaping survives the trip into the javascript:
        // URL and back.
        GoogleSignInScreen.signIn(activity, screen(1000), "g-42", "id-token-1", "https://pics.example/a.png", "Ann \"Q\" Lee")
        val json = answer("onGoogleLogin")!!
        assertEquals("id-token-1", json.getJSONObject("authData").getString("id_token"))
        val profile = json.getJSONObject("loginPlatformProfile")
        assertEquals("g-42", profile.getString("id"))
        assertEquals("Ann \"Q\" Lee", profile.getString("name"))
        assertEquals("https://pics.example/a.png", profile.getString("pictureUrl"))
    }

    @Test
    fun googleSignInCancelledSendsNull() {
        Device.fromPage { bridge.googleLogin() }
        GoogleSignInScreen.cancel(activity, screen(1000))
        assertEquals(null, answer("onGoogleLogin"))
    }

    @Test
    fun facebookSignInSendsTheGraphProfileToTheGame() {
        Device.fromPage { bridge.fbLogin() }
        // The user is added before sign-in, so the token is known when the me request arrives.
        GraphApi.addUser("fb-token-7", "fb-7", "Bob", "D\"Arcy", "bob@example.com")
        FacebookLoginScreen.signIn(activity, screen(), "fb-7", "fb-token-7")
        // The Graph answer comes on another thread, so this waits up to 10 s.
        val auth = answer("onFbLogin", 10_000)!!.getJSONObject("authData")
        assertEquals("fb-token-7", auth.getString("accessToken"))
        val profile = auth.getJSONObject("loginPlatformProfile")
        assertEquals("fb-7", profile.getString("id"))
        assertEquals("Bob D\"Arcy", profile.getString("name"))
        Device.fromPage { bridge.fbLogin() }
        // Once signed in, a second fbLogin shows a dialog, not a new login screen.
        assertTrue("signed in, the button offers to log out", ShadowAlertDialog.getLatestAlertDialog()!!.isShowing)
    }

    @Test
    fun facebookCancelErrorAndFailedGraphAnswerSendNull() {
        Device.fromPage { bridge.fbLogin() }
        FacebookLoginScreen.cancel(activity, screen())
        assertEquals(null, answer("onFbLogin"))
        Device.fromPage { bridge.fbLogin() }
        FacebookLoginScreen.fail(activity, screen(), "network down")
        assertEquals(null, answer("onFbLogin"))
        Device.fromPage { bridge.fbLogin() }
        // The server answers this token with an OAuth error, so the profile callback gets no
        // object and sends null.
        FacebookLoginScreen.signIn(activity, screen(), "fb-8", "token-the-graph-api-does-not-know")
        assertEquals(null, answer("onFbLogin", 10_000))
    }
}
