/*
 * Sets up the process at startup: stores itself in a static instance, initializes Firebase,
 * disables WonderPush logging and gets Firebase Analytics.
 */
package com.normeto.winiwords

import android.app.Application

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.wonderpush.sdk.WonderPush

class App : Application() {

    companion object {
        lateinit var instance: App
    }

    override fun onCreate() {
        super.onCreate()
        // Reading instance before this assignment throws, since it is lateinit.
        instance = this
        FirebaseApp.initializeApp(this)

        WonderPush.setLogging(false)
        FirebaseAnalytics.getInstance(this)

    }
}
