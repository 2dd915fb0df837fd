/*
 * Acts only on ACTION_MY_PACKAGE_REPLACED; a null intent or any other action is logged as an error
 * and ignored. A failure thrown by startForegroundService is logged and not rethrown, so the
 * receiver returns normally.
 */
package com.cisco.secureclient.zta

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cisco.common.logging.AppLog
import com.cisco.secureclient.zta.service.ZtnaService

/*
 * Starts ZtnaService again after the app package has been replaced.
 */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED) {
            AppLog.error(this, "Received unexpected intent $intent")
            return
        }

        val serviceIntent = Intent(context, ZtnaService::class.java)

        try {
            context.startForegroundService(serviceIntent)
        } catch (e: Exception) {
            AppLog.error(this, "Failed to start ZtnaService", e)
        }
    }
}
