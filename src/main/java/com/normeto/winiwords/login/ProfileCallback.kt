package com.normeto.winiwords.login

import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.google.gson.Gson
import com.normeto.winiwords.AuthModel
import com.normeto.winiwords.FbModel
import com.normeto.winiwords.MainActivity
import com.normeto.winiwords.ProfileModel

import org.json.JSONObject

/**
 * Turns the Graph API's answer to the me request (first_name, last_name, email, id) into the
 * game's FbModel and sends it; no answer sends null.
 */
class ProfileCallback(private val activity: MainActivity, private val accessToken: AccessToken) :
    GraphRequest.GraphJSONObjectCallback {

    override fun onCompleted(obj: JSONObject?, response: GraphResponse?) {
        if (obj == null) {
            LoginActivityHelper.sendFbLogin(activity, null)
            return
        }
        val name = listOf(obj.optString("first_name"), obj.optString("last_name"))
            .filter { it.isNotEmpty() }.joinToString(" ")
        val profile = ProfileModel(obj.optString("id", accessToken.userId), name, null)
        val fbModel = FbModel(AuthModel(accessToken.token, null, profile))
        LoginActivityHelper.sendFbLogin(activity, Gson().toJson(fbModel))
    }
}
