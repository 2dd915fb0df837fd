/*
 * Starts ZtnaService as a foreground service once the device finishes booting, but only when
 * EnrollmentHelper finds a stored enrollment. Any other intent action, including a null intent, is
 * logged as an error and ignored.
 */
package com.cisco.secureclient.zta.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cisco.common.logging.AppLog
import com.cisco.secureclient.zta.service.ZtnaService
import com.cisco.secureclient.zta.utility.EnrollmentHelper

class ZtnaVpnBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) {
            AppLog.error(this, "Received unexpected intent $intent")
            return
        }
        if (EnrollmentHelper.isEnrolled(context)) {
            AppLog.info(this, "Device is enrolled, starting ZtnaService")
            val serviceIntent = Intent(context, ZtnaService::class.java)
            try {
                // A failure to start is logged and swallowed, so the receiver returns normally.
                context.startForegroundService(serviceIntent)
            } catch (e: Exception) {
                AppLog.error(this, "Failed to start ZtnaService", e)
            }
            AppLog.info(this, "ZtnaService started from ZtnaVpnBootReceiver")
        } else {
            AppLog.info(this, "Device is not enrolled")
        }
    }
}
