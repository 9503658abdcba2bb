package com.normeto.winiwords.login

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.normeto.winiwords.MainActivity

/**
 * The Facebook login button's callback: a signed-in user's profile is asked for, anything else
 * tells the game that there is no login.
 */
class LoginResultCallback : FacebookCallback<LoginResult> {

    override fun onSuccess(result: LoginResult) {
        MainActivity.requestFacebookProfile(LoginActivityHelper.activity, result.accessToken)
    }

    override fun onCancel() {
        LoginActivityHelper.sendFbLogin(LoginActivityHelper.activity, null)
    }

    override fun onError(error: FacebookException) {
        LoginActivityHelper.sendFbLogin(LoginActivityHelper.activity, null)
    }
}
