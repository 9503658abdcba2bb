/*
 * Stand-ins for the Google and Facebook sign-in screens, which need Google Play services and the
 * Facebook app. Each answers the request that the app started, with an account made from the
 * values given, or cancelled (or, for Facebook, failed).
 */
package host

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookSdk
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import org.robolectric.shadows.ShadowActivity

object GoogleSignInScreen {
    fun signIn(activity: Activity, screen: ShadowActivity.IntentForResult, id: String, idToken: String, photoUrl: String, name: String) {
        val expiry = System.currentTimeMillis() / 1000 + 3600
        val account = GoogleSignInAccount.zaa(id, idToken, null, name, null, null, Uri.parse(photoUrl), expiry, id, emptySet())
        val data = Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        Device.answer(activity, screen.intent, Activity.RESULT_OK, data)
    }

    fun cancel(activity: Activity, screen: ShadowActivity.IntentForResult) =
        Device.answer(activity, screen.intent, Activity.RESULT_CANCELED, Intent())
}

object FacebookLoginScreen {
    private fun request(screen: ShadowActivity.IntentForResult): LoginClient.Request =
        screen.intent.getBundleExtra(LoginFragment.REQUEST_KEY)!!.getParcelable(LoginFragment.EXTRA_REQUEST)!!

    /** Signs the user in; the token is the one the Graph API stand-in is told about. */
    fun signIn(activity: Activity, screen: ShadowActivity.IntentForResult, userId: String, token: String) {
        val request = request(screen)
        val accessToken = AccessToken(token, FacebookSdk.getApplicationId(), userId, request.permissions,
            null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        answer(activity, screen, Activity.RESULT_OK, LoginClient.Result.createTokenResult(request, accessToken))
    }

    fun cancel(activity: Activity, screen: ShadowActivity.IntentForResult) =
        answer(activity, screen, Activity.RESULT_CANCELED, LoginClient.Result.createCancelResult(request(screen), "User canceled log in."))

    fun fail(activity: Activity, screen: ShadowActivity.IntentForResult, message: String) =
        answer(activity, screen, Activity.RESULT_OK, LoginClient.Result.createErrorResult(request(screen), message, null))

    private fun answer(activity: Activity, screen: ShadowActivity.IntentForResult, code: Int, result: LoginClient.Result) =
        Device.answer(activity, screen.intent, code, Intent().putExtra(LoginFragment.RESULT_KEY, result))
}
