package com.normeto.winiwords.login

import android.webkit.WebView

import com.normeto.winiwords.MainActivity
import com.normeto.winiwords.R

import org.json.JSONObject

/**
 * Keeps the game activity for the Facebook callbacks, which are created without it.
 */
class LoginActivityHelper(activity: MainActivity) {

    init {
        LoginActivityHelper.activity = activity
    }

    companion object {
        lateinit var activity: MainActivity

        /** Sends the Facebook sign-in result to the game, the way MainActivity sends Google's. */
        fun sendFbLogin(activity: MainActivity, json: String?) {
            val argument = if (json == null) "null" else JSONObject.quote(json)
            activity.findViewById<WebView>(R.id.webv_home)
                .loadUrl("javascript:webViewAndroidGameInterface.onFbLogin($argument)")
        }
    }
}
