/*
 * Handles Knox network-filter status broadcasts and forwards successful registration or
 * unregistration to ZtnaService as a start-service intent. The action is compared
 * case-insensitively and any other action is ignored. Status and error code come from intent
 * extras, defaulting to -1 when absent, and both are logged by name through KnoxNwfCode. Only a
 * zero error code sends the service intent; nonzero error codes and unlisted statuses are only
 * logged.
 */
package com.cisco.secureclient.zta.knox

import android.app.BackgroundServiceStartNotAllowedException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cisco.common.logging.AppLog
import com.cisco.secureclient.zta.service.ZtnaService

/**
 * Receiver to report registration/unregistration to Knox Network filter.
 */
class KnoxNetworkFilterStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val isStatus =
            "com.samsung.android.knox.intent.action.NOTIFY_STATUS".equals(intent.action, ignoreCase = true)
        if (isStatus) {
            // A missing status extra yields -1, which logs as UNKNOWN_ERROR and matches no branch
            // below, so nothing is started.
            val status = intent.getIntExtra(
                "com.samsung.android.knox.intent.extra.STATUS",
                -1
            )
            AppLog.info(this, "apiStatus: ${KnoxNwfCode.fromCode(status)}")
            val errorCode = intent.getIntExtra(
                "com.samsung.android.knox.intent.extra.ERROR_CODE",
                -1
            )
            AppLog.info(this, "errorCode: ${KnoxNwfCode.fromCode(errorCode)}")
            // Registered (1) and authorized (7) share one path; for example, status 7 with error
            // code 0 starts ZtnaService with KNOX_PACKAGE_REGISTERED_ACTION.
            when (status) {
                KnoxNwfCode.STATUS_PACKAGE_REGISTERED.code,  // happens once registered to the network filter
                KnoxNwfCode.STATUS_PACKAGE_AUTHORIZED.code -> {
                    if (errorCode == 0) {
                        AppLog.info(this, "successfully registered with Knox network filter")
                        try {
                            // The outcome travels only in the action string; the data URI is null
                            // and the component is set explicitly to ZtnaService.
                            context.startService(Intent(
                                ZtnaService.KNOX_PACKAGE_REGISTERED_ACTION,
                                null,
                                context,
                                ZtnaService::class.java
                            ))
                        } catch (e: BackgroundServiceStartNotAllowedException) {
                            // Background start restrictions can reject the call; the exception is
                            // only logged, so the registration event is not delivered and not
                            // retried here.
                            AppLog.error(this, "Cannot start service: ", e)
                        }
                    } else {
                        AppLog.info(this, "error registering with Knox network filter: "
                            + "${KnoxNwfCode.fromCode(errorCode)}")
                    }
                }
                // Unregistration (2) follows the same pattern but sends
                // KNOX_PACKAGE_UNREGISTERED_ACTION.
                KnoxNwfCode.STATUS_PACKAGE_UNREGISTERED.code -> {
                    if (errorCode == 0) {
                        AppLog.info(this, "successfully unregistered with Knox network filter")
                        try {
                            context.startService(Intent(
                                ZtnaService.KNOX_PACKAGE_UNREGISTERED_ACTION,
                                null,
                                context,
                                ZtnaService::class.java
                            ))
                        } catch (e: BackgroundServiceStartNotAllowedException) {
                            AppLog.error(this, "Cannot start service: ", e)
                        }
                    } else {
                        AppLog.info(this, "error unregistering with Knox network filter: "
                            + "${KnoxNwfCode.fromCode(errorCode)}")
                    }
                }
            }
        }
    }
}
