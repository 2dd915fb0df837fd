/*
 * Runs an action on the main thread, immediately if already there, otherwise posted to the main
 * looper.
 */
package com.cisco.common.utility

import android.os.Handler
import android.os.Looper

object FragmentHelper {
    private val handler = Handler(Looper.getMainLooper())

    fun dispatchOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post {
                action()
            }
        } else {
            action()
        }
    }
}
