/*
 * Stand-in for the WonderPush SDK's FCM service (the SDK is not served here): it keeps the token
 * handed to it and shows a received message as a notification.
 */
package com.wonderpush.sdk.push.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.wonderpush.sdk.WonderPush

/**
 * Stores and logs a new push token without registering it anywhere, unlike the WonderPush SDK,
 * which sends the token to WonderPush's servers for delivery.
 */
open class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {

    companion object {
        const val CHANNEL_ID = "wonderpush"

        @JvmStatic
        fun onNewToken(context: Context, token: String) {
            WonderPush.pushToken = token
            WonderPush.log("new push token for ${context.packageName}: $token")
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val title = remoteMessage.notification?.title ?: remoteMessage.data["title"]
        val body = remoteMessage.notification?.body ?: remoteMessage.data["body"] ?: remoteMessage.data["text"]
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT))
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .build()
        manager.notify((remoteMessage.messageId ?: "$title$body").hashCode(), notification)
        WonderPush.log("message shown: $title")
    }
}
