/*
 * Stand-in for the WonderPush SDK, which no registry here serves: only the members the app calls,
 * doing a plain version of their work (a logging switch and the push token handed to WonderPush).
 */
package com.wonderpush.sdk

import android.util.Log

object WonderPush {
    var logging = true
        private set

    /** The last FCM token handed to WonderPush. */
    var pushToken: String? = null
        internal set

    @JvmStatic
    fun setLogging(enable: Boolean) {
        logging = enable
    }

    internal fun log(message: String) {
        if (logging) Log.d("WonderPush", message)
    }
}
