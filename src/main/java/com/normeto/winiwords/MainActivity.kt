/*
 * Hosts a web word game in a WebView and connects it to native Google and Facebook sign-in, text
 * sharing, Firebase Analytics and pop-up windows. The page calls JsBridge methods through the
 * global webViewAndroidGameInterface, and native results go back as "javascript:" URLs that call
 * onGoogleLogin, onShareGame or onBackBtn on that same object. Google sign-in and sharing use
 * startActivityForResult with request codes 1000 and 1001, which onActivityResult handles;
 * Facebook results reach callbackManager first. Windows the page opens are shown in a second
 * WebView held in popupWebView, which the chrome client, the web view client and the bridge all
 * share; addPopupUrl supplies the URL and timer that decide when it closes.
 */
package com.normeto.winiwords

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.GraphRequest
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.normeto.model.AddPopUpResponseModel
import com.normeto.model.EventsModel

import com.normeto.winiwords.login.LoginActivityHelper
import com.normeto.winiwords.login.LoginResultCallback
import com.normeto.winiwords.login.ProfileCallback

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Built at the end of onCreate; JsBridge.googleLogin reads it to get the sign-in intent.
     */
    lateinit var  mGoogleSignInClient: GoogleSignInClient
    /**
     * Created in onCreate before the LoginButton registers with it; every activity result passes
     * through it so LoginResultCallback gets Facebook's login result.
     */
    lateinit var callbackManager: CallbackManager
    /**
     * Null until the page opens a window; onCloseWindow sets it back to null after destroying the
     * view.
     */
    private var popupWebView: WebView? = null
    /**
     * Filled by addPopupUrl; its url marks navigations that belong to the pop-up, and its
     * closeTimer is the delay in milliseconds passed to postDelayed before the pop-up is removed.
     */
    private  var addPopUpResponse: AddPopUpResponseModel?=null
    private  val emailPermission= "email"
    private  val profilePermission= "public_profile"
    /**
     * Sent to the game in the query string, so with 2 the URL ends in "appVersion=2".
     */
    private val appVersion = 2
    private val gameUrl="https://wordgame.example/game/?platform=android&isWebView=true&appVersion=$appVersion"

    lateinit var webViewClient: MainWebViewClient
    lateinit var webChromeClient: MainWebChromeClient

    companion object {

        /**
         * Asks the Graph API "me" endpoint for first_name, last_name, email and id; the reply
         * arrives asynchronously in ProfileCallback, which is given the activity and the token.
         */
        @JvmStatic
        fun requestFacebookProfile(activity: MainActivity,accessToken: AccessToken) {
            val profileCallback = ProfileCallback (activity, accessToken)
            val request = GraphRequest.newMeRequest(accessToken, profileCallback)
            val parameters = Bundle()
            parameters.putString("fields", "first_name,last_name,email,id")
            request.parameters = parameters
            request.executeAsync()
        }



         /**
          * Opens the system chooser for plain text; request code 1001 makes onActivityResult call
          * the page's onShareGame once the chooser returns, whatever the result code.
          */
         @JvmStatic
         fun shareText(activity: MainActivity,message: String) {
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_TEXT, message)
            shareIntent.type = "text/plain"
            activity.startActivityForResult(Intent.createChooser(shareIntent, null),1001)
        }
    }

    /**
     * Facebook's callback manager sees each result first, then the request code picks Google
     * sign-in (1000) or share (1001); other codes get no further handling here.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1000 -> {
                // getResult throws ApiException when sign-in failed or was cancelled, and the
                // catch block then passes null to the page.
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    val account:GoogleSignInAccount?= task.getResult(ApiException::class.java)

                    // Values are quoted so that quotes in profile data cannot break the JSON or the JavaScript call
                    val authData= "{\"authData\": {\"id_token\": ${JSONObject.quote(account?.idToken.toString())}}," +
                            "\"loginPlatformFriendsList\": [{\"id\": \"\",\"name\": \"\",\"pictureUrl\": \"\"}]," +
                            "\"loginPlatformProfile\": {\"id\": ${JSONObject.quote(account?.id.toString())},\"name\": ${JSONObject.quote(account?.displayName.toString())},\"pictureUrl\": ${JSONObject.quote(account?.photoUrl.toString())}}}"

                    // The finished JSON is quoted once more, so the page receives it as a single
                    // JavaScript string argument and has to parse it itself.
                    findViewById<WebView>(R.id.webv_home)
                        .loadUrl("javascript:webViewAndroidGameInterface.onGoogleLogin(${JSONObject.quote(authData)})")

                } catch (e: ApiException) {
                    findViewById<WebView>(R.id.webv_home).loadUrl("javascript:webViewAndroidGameInterface.onGoogleLogin(null)")

                }
            }
            1001 ->{
                findViewById<WebView>(R.id.webv_home).loadUrl("javascript:webViewAndroidGameInterface.onShareGame()")
            }
        }
    }

    /**
     * Back does not close the activity; the page decides what to do in onBackBtn and can call
     * closeApp to finish.
     */
    override fun onBackPressed() {
        findViewById<WebView>(R.id.webv_home)
            .loadUrl("javascript:webViewAndroidGameInterface.onBackBtn()")
    }

    /**
     * The WebView is set up in full, given the bridge and both clients, and only then loaded, so
     * the page can see webViewAndroidGameInterface and its navigations go through
     * MainWebViewClient from the first load.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

      val webview = findViewById<WebView>(R.id.webv_home)
        webview.setBackgroundColor(Color.parseColor("#171717"))
        val settings = webview.settings
        settings.javaScriptEnabled = true
        settings.setAppCacheEnabled(true)
        settings.javaScriptCanOpenWindowsAutomatically = true
        // Together with javaScriptCanOpenWindowsAutomatically, this routes window.open to
        // MainWebChromeClient.onCreateWindow instead of loading in the same view.
        settings.setSupportMultipleWindows(true)
        settings.domStorageEnabled = true
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.setAppCacheEnabled(true)
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS)
        settings.useWideViewPort = true
        settings.saveFormData = true
        settings.allowFileAccess = true
        settings.setEnableSmoothTransition(true)
        // Replaces the entire user-agent string rather than appending to the default one.
        settings.userAgentString = "Chrome/81.0.0.0 Mobile"
        val cookieManager: CookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webview,true)
        // Kotlin evaluates the infix "and" before "!=", so remote debugging is on only when
        // FLAG_DEBUGGABLE is set in the application flags.
        WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)

        settings.javaScriptEnabled = true
        // The same name is used in every "javascript:" URL, so one page object handles calls in
        // both directions.
        webview.addJavascriptInterface(JsBridge(), "webViewAndroidGameInterface")


         webViewClient = MainWebViewClient()
         webChromeClient = MainWebChromeClient()



        findViewById<WebView>(R.id.webv_home).webViewClient = webViewClient
        findViewById<WebView>(R.id.webv_home).webChromeClient = webChromeClient
        findViewById<WebView>(R.id.webv_home)
            .loadUrl(gameUrl)


        callbackManager = CallbackManager.Factory.create()


            // The page never shows this button; fbLogin clicks it programmatically and it requests
            // the email and public_profile permissions.
            val button = findViewById<LoginButton>(R.id.login_button)
            button.permissions=listOf(emailPermission,profilePermission)
            button.registerCallback(callbackManager,LoginResultCallback())

        val accessToken = AccessToken.getCurrentAccessToken()

        if(accessToken!=null) {
            accessToken.isExpired
        }


            LoginActivityHelper(this)
            // Google sign-in requesting an ID token for the game server and the e-mail address
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build()
            // Requests an ID token and the e-mail address; onActivityResult puts the token into
            // the authData sent to the page.
            mGoogleSignInClient = GoogleSignIn.getClient(this, gso)


    }

    override fun onStart() {

        GoogleSignIn.getLastSignedInAccount(this)
        super.onStart()
    }


    /**
     * Decides which navigations in the main view load in place and closes the pop-up when the page
     * moves on.
     */
    inner class MainWebViewClient : WebViewClient() {

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    if(Uri.parse(url).host == "wordgame.example" && !url.contains(addPopUpResponse?.url.toString())){
                        if(popupWebView!=null){
                            popupWebView?.visibility = View.GONE
                            findViewById<FrameLayout>(R.id.fl_webView).removeView(popupWebView);
                            popupWebView?.destroy()

                        }
                        // This is my web site, so do not override; let my WebView load the page
                        return false
                    }
            // A URL containing the pop-up url loads normally, and the pop-up is removed closeTimer
            // milliseconds later; with closeTimer 3000 it goes after three seconds.
            if(url.contains(addPopUpResponse?.url.toString())){
                Handler().postDelayed({
                    if(popupWebView!=null){
                        popupWebView?.visibility = View.GONE
                        findViewById<FrameLayout>(R.id.fl_webView).removeView(popupWebView);
                        popupWebView?.destroy()
                    }
                },addPopUpResponse?.closeTimer!!)
                    return false
                }

            // Returning true cancels the load, so any other URL is dropped without being opened
            // anywhere.
            return true
        }


        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
        }
    }

    /**
     * Logs page console output and creates the WebView that holds windows the page opens.
     */
    inner class MainWebChromeClient : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {

            Log.d("------consoleMessage",consoleMessage.message())
            return super.onConsoleMessage(consoleMessage)
        }
        @SuppressLint("SetJavaScriptEnabled")
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {

            // A previous pop-up is removed and destroyed first, so popupWebView only ever holds
            // one window.
            popupWebView?.let { findViewById<FrameLayout>(R.id.fl_webView).removeView(it); it.destroy() }
            popupWebView = WebView(this@MainActivity)
            popupWebView?.apply {
                this.isVerticalScrollBarEnabled = false
                this.isHorizontalScrollBarEnabled=false
                // A plain WebViewClient lets every navigation inside the pop-up load in it,
                // outside the rules of MainWebViewClient.
                webViewClient = WebViewClient()
                settings.javaScriptEnabled=true
                settings.savePassword=true
                settings.saveFormData=true
                settings.allowFileAccess=true
                settings.setAppCacheEnabled(true)
                settings.javaScriptCanOpenWindowsAutomatically = true
                settings.setSupportMultipleWindows(true)
                settings.domStorageEnabled = true
                settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                settings.setAppCacheEnabled(true)
                settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS)
                settings.useWideViewPort = true
                settings.setEnableSmoothTransition(true)
                settings.userAgentString = "Chrome/81.0.0.0 Mobile"
                CookieManager.getInstance().setAcceptCookie(true)

                layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
            }



              // The view is added before it goes back to the page, so the window's content renders
              // in fl_webView.
              findViewById<FrameLayout>(R.id.fl_webView).addView(popupWebView)

            val cookieManager: CookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(popupWebView,true)
            cookieManager.setAcceptThirdPartyCookies( findViewById<WebView>(R.id.webv_home),true)

            // The transport gives the new WebView to the page's window.open; it has to be set
            // before sendToTarget, and returning true tells WebView a window was created.
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = popupWebView
            resultMsg.sendToTarget()
            return true
        }

        /**
         * Called when the pop-up's page closes itself; a failure while destroying is only logged,
         * and the field is cleared either way.
         */
        override fun onCloseWindow(window: WebView) {
            Log.d("-------onCloseWindow","called")
            findViewById<FrameLayout>(R.id.fl_webView).removeView(popupWebView)
            try {
                popupWebView?.destroy()
            } catch (e: Exception) {
                Log.d("Webview Destroy Error: ", e.getStackTrace().toString())
            }
            popupWebView = null
        }
    }

    /**
     * WebView calls these methods on its own background thread, not the UI thread, so fbLogin and
     * closePopup post their view work with runOnUiThread.
     */
    inner class JsBridge {
        @JavascriptInterface
        fun googleLogin() {
            val signInIntent = mGoogleSignInClient.signInIntent
            startActivityForResult(signInIntent, 1000)

        }

        @JavascriptInterface
        fun fbLogin() {
            runOnUiThread { findViewById<LoginButton>(R.id.login_button).callOnClick() }
        }

        @JavascriptInterface
        fun shareGame(message:String) {
            shareText(this@MainActivity,message)
        }

        /**
         * Parses the page's JSON with Gson; the url and closeTimer fields it sets are read by
         * MainWebViewClient on later navigations.
         */
        @JavascriptInterface
        fun addPopupUrl(data:String){
            val gson=Gson()
             addPopUpResponse = gson.fromJson(data, AddPopUpResponseModel::class.java)

        }
        @JavascriptInterface
        fun closeApp(){
            finish()
        }

        @JavascriptInterface
        fun closePopup(){
            runOnUiThread {
                if(popupWebView!=null){
                    findViewById<FrameLayout>(R.id.fl_webView).removeView(popupWebView)
                    popupWebView?.destroy()
                }
            }
        }
        /**
         * Expects JSON with eventName and eventData; eventData is turned back into a JSONObject so
         * each key becomes a string parameter, e.g.
         * {"eventName":"win","eventData":{"mode":"easy"}} logs "win" with mode="easy". Any parse
         * failure returns and logs nothing.
         */
        @JavascriptInterface
        fun sendAnalyticEvent(event:String){
            val params = Bundle()
try {
    val gson=Gson()
   val response = gson.fromJson(event, EventsModel::class.java)
   val eventData=JSONObject(gson.toJson(response.eventData))
   eventData.keys().forEach {name->
               params.putString(name,eventData.get(name).toString())
   }

   val firebaseAnalytics= FirebaseAnalytics.getInstance(App.instance.applicationContext)
   firebaseAnalytics.logEvent(response.eventName, params)

}catch (e: Exception){
    return
}
        }



    }
}
