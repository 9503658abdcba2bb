/*
 * Hands incoming Firebase push messages and new tokens to WonderPush's FCM service, adding no
 * handling of its own.
 */
package com.normeto.winiwords

import com.google.firebase.messaging.RemoteMessage
import com.wonderpush.sdk.push.fcm.FirebaseMessagingService

class MyFireBaseMessaging: FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        applicationContext.packageName
    }

    override fun onNewToken(token: String) {
        FirebaseMessagingService.onNewToken(this, token)
    }


}
