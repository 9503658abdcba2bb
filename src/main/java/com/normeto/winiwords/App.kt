package com.normeto.winiwords

import android.app.Application

import com.wonderpush.sdk.WonderPush

import d.d.b.c_2
import d.d.b.q.a

class App : Application() {

    companion object {
        /**
         * Set in onCreate; lateinit throws if read before Application creation.
         */
        lateinit var instance: App
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before the calls below so anything they trigger can read instance.
        instance = this
        c_2.f(this)

        WonderPush.setLogging(false)
        d.d.b.f.b.a.a(a.a)

    }
}
