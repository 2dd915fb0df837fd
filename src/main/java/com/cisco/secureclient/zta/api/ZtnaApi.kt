/*
 * Bridges Kotlin to a native library: each request object is serialized to snake_case JSON and
 * handed to a native function, and the native side reports events back as JSON strings through the
 * ZtnaApiCallbacks methods. All native requests run on one dedicated thread, and incoming
 * callbacks are queued onto that same thread. As a result, requests and event handling never
 * overlap. Each event is parsed into a data class and stored in an mLast field. It is then
 * forwarded to the alert callbacks on the API thread and to the service callbacks through
 * FragmentHelper.dispatchOnMainThread. Instance construction creates the native object, start and
 * stop drive it, and destroy deletes it and closes the thread.
 */
package com.cisco.secureclient.zta.api

import com.cisco.common.logging.AppLog
import com.cisco.common.utility.FragmentHelper
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext

class ZtnaApi : ZtnaApiCallbacks {

    companion object {

        //
        // We perform initialisation when the class is first loaded.
        //
        init {
            // Runs once when the class is first loaded, so the library is present before the
            // instance init block calls ztna_api_create.
            System.loadLibrary("csc_zta_api")
        }
    }

    //
    // Local Variables
    //
    var mAlertCallbacks: ZtnaAlertCallbacks? = null
    /**
     * Both listener fields are public and nullable. While one is null, its events are still
     * parsed, logged and stored, but not forwarded to it. Only status and dataplane events go to
     * mAlertCallbacks.
     */
    var mServiceCallbacks: ZtnaServiceCallbacks? = null
    /**
     * A single thread serializes every native request and every callback body. Any code that
     * writes the mLast fields or calls native functions relies on running here.
     */
    private val coroutineDispatcherThread: ExecutorCoroutineDispatcher = newSingleThreadContext("ApiThread")

    //
    // Callback data.
    //
    var mLastStatusNotification =
        StatusNotification("", "", "ipc_failure")
    /**
     * Each mLast field holds the most recent parsed event of its kind and is overwritten on the
     * API thread. mLastStatusNotification starts as the "ipc_failure" value until the first status
     * callback replaces it.
     */
    var mLastEnrollmentStatusNotification = EnrollmentStatusNotification()
    var mLastEnrollmentAuthRequest = EnrollmentAuthRequest()
    var mLastUnenrollmentStatusNotification = UnenrollmentStatusNotification()
    var mLastDataplaneNotification = DataplaneNotification()

    /**
     * A false return from ztna_api_create is only logged. The object is still constructed, and
     * later calls still reach native code.
     */
    init {
        if (!ztna_api_create())
            AppLog.error(this, "Failed to create ZTA Api")
    }

    /**
     * Suspends the caller until ztna_api_start finishes on the API thread. If a callback is being
     * handled there, it waits until that callback completes.
     */
    suspend fun start(): ZtnaApiResult {
        return withContext(coroutineDispatcherThread) {
            try {
                // fromInt maps the native integer code onto ZtnaApiResult. Every value other than
                // Success is logged as an error but still returned unchanged.
                val ret = ZtnaApiResult.fromInt(ztna_api_start())
                if (ret != ZtnaApiResult.Success) {
                    AppLog.error(this, "Starting ZTA Api failed with error: $ret")
                } else {
                    AppLog.info(this, "ZTA Api started successfully")
                }
                ret
            } catch (e: Exception) {
                e.printStackTrace()
                AppLog.error(this, "ZTA Api could not be started", e)
                ZtnaApiResult.Unexpected
            }
        }
    }

    /**
     * Mirrors start: runs ztna_api_stop on the API thread, logs any non-Success code and maps
     * exceptions to Unexpected.
     */
    suspend fun stop(): ZtnaApiResult {
        return withContext(coroutineDispatcherThread) {
            try {
                val ret = ZtnaApiResult.fromInt(ztna_api_stop())
                if (ret != ZtnaApiResult.Success) {
                    AppLog.error(this, "Stopping ZTA Api failed with error: $ret")
                } else {
                    AppLog.info(this, "ZTA Api stopped successfully")
                }
                ret
            } catch (e: Exception) {
                e.printStackTrace()
                AppLog.error(this, "ZTA Api could not be stopped", e)
                ZtnaApiResult.Unexpected
            }
        }
    }

    /**
     * The delete runs inside withContext, so it is queued behind any pending request or callback
     * on the API thread.
     */
    suspend fun destroy() {
        withContext(coroutineDispatcherThread) {
            ztna_api_delete()
        }
        // Closing must come after withContext returns, because the delete needs the thread. The
        // instance should not be used after this call.
        coroutineDispatcherThread.close()
    }

    /**
     * Each request method follows the same path. It serializes the argument, passes the JSON to
     * one native function on the API thread, converts the code with fromInt, logs the outcome and
     * maps thrown exceptions to Unexpected.
     */
    suspend fun initiateEnrollment(enrollment: InitiateEnrollment): ZtnaApiResult {
        return withContext(coroutineDispatcherThread) {
            try {
                val json: String
                // Whatever serializeToJSONString returns, including its fallback on a parse
                // exception, is passed to native code unchanged.
                json = enrollment.serializeToJSONString()
                val ret =
                    ZtnaApiResult.fromInt(ztna_api_initiate_enrollment(json))
                if (ret != ZtnaApiResult.Success) {
                    AppLog.error(this, "Initiating ZTA enrollment failed with error: $ret")
                } else {
                    AppLog.info(this, "Initiating ZTA enrollment")
                }
                ret
            } catch (e: Exception) {
                e.printStackTrace()
                AppLog.error(this, "Could not initiate enrollment", e)
                ZtnaApiResult.Unexpected
            }
        }
    }

    /**
     * Sends the reply to an earlier enrollment auth request. That request reaches the service
     * callbacks through onEnrollmentAuthRequestCB.
     */
    suspend fun enrollmentAuthReply(reply: EnrollmentAuthReply): ZtnaApiResult {
        return withContext(coroutineDispatcherThread) {
            try {
                val json: String
                json = reply.serializeToJSONString()
                val ret =
                    ZtnaApiResult.fromInt(ztna_api_enrollment_auth_reply(json))
                if (ret != ZtnaApiResult.Success) {
                    AppLog.error(this, "Sending ZTA enrollment auth reply failed with error: $ret")
                } else {
                    AppLog.info(this, "Sent ZTA enrollment auth reply")
                }
                ret
            } catch (e: Exception) {
                e.printStackTrace()
                AppLog.error(this, "Could not send ZTA enrollment auth reply", e)
                ZtnaApiResult.Unexpected
            }
        }
    }

    /**
     * Same flow as initiateEnrollment, but the JSON goes to ztna_api_initiate_reenrollment.
     */
    suspend fun initiateReEnrollment(enrollment: InitiateReEnrollment): ZtnaApiResult {
        return withContext(coroutineDispatcherThread) {
            try {
                val json: String
                json = enrollment.serializeToJSONString()
                val ret =
                    ZtnaApiResult.fromInt(ztna_api_initiate_reenrollment(json))
                if (ret != ZtnaApiResult.Success) {
                    AppLog.error(this, "Initiating ZTA reenrollment failed with error: $ret")
                } else {
                    AppLog.info(this, "Initiating ZTA reenrollment")
                }
                ret
            } catch (e: Exception) {
                e.printStackTrace()
                AppLog.error(this, "Could not initiate reenrollment", e)
                ZtnaApiResult.Unexpected
            }
        }
    }

    /**
     * Same flow as initiateEnrollment, but the JSON goes to ztna_api_cancel_enrollment.
     */
    suspend fun cancelEnrollment(enrollment: CancelEnrollment): ZtnaApiResult {
        return withContext(coroutineDispatcherThread) {
            try {
                val json: String
                json = enrollment.serializeToJSONString()
                val ret =
                    ZtnaApiResult.fromInt(ztna_api_cancel_enrollment(json))
                if (ret != ZtnaApiResult.Success) {
                    AppLog.error(this, "Cancelling ZTA enrollment failed with error: $ret")
                } else {
                    AppLog.info(this, "Cancelled ZTA enrollment")
                }
                ret
            } catch (e: Exception) {
                e.printStackTrace()
                AppLog.error(this, "Could not cancel enrollment", e)
                ZtnaApiResult.Unexpected
            }
        }
    }

    /**
     * The success log is written as soon as the native call returns Success.
     */
    suspend fun performConfigSync(configSync: PerformConfigSync): ZtnaApiResult {
        return withContext(coroutineDispatcherThread) {
            try {
                val json: String
                json = configSync.serializeToJSONString()
                val ret =
                    ZtnaApiResult.fromInt(ztna_api_perform_config_sync(json))
                if (ret != ZtnaApiResult.Success) {
                    AppLog.error(this, "Config Sync failed with error: $ret")
                } else {
                    AppLog.info(this, "Configuration synced")
                }
                ret
            } catch (e: Exception) {
                e.printStackTrace()
                AppLog.error(this, "Could not perform config sync", e)
                ZtnaApiResult.Unexpected
            }
        }
    }

    /**
     * "Unenrolled" is logged as soon as the native call returns Success. The later progress of
     * unenrollment arrives separately through onUnenrollmentStatusNotificationCB.
     */
    suspend fun initiateUnenrollment(unenrollment: InitiateUnenrollment): ZtnaApiResult {
        return withContext(coroutineDispatcherThread) {
            try {
                val json: String
                json = unenrollment.serializeToJSONString()
                val ret =
                    ZtnaApiResult.fromInt(ztna_api_initiate_unenrollment(json))
                if (ret != ZtnaApiResult.Success) {
                    AppLog.error(this, "Unenrolling from ZTA failed with error: $ret")
                } else {
                    AppLog.info(this, "Unenrolled from ZTA")
                }
                ret
            } catch (e: Exception) {
                e.printStackTrace()
                AppLog.error(this, "Could not unenroll", e)
                ZtnaApiResult.Unexpected
            }
        }
    }

    /**
     * Sends the dataplane auth reply as JSON through ztna_api_dataplane_auth_reply, with the same
     * result mapping as the other requests.
     */
    suspend fun dataplaneAuthReply(reply: DataplaneAuthReply): ZtnaApiResult {
        return withContext(coroutineDispatcherThread) {
            try {
                val json: String
                json = reply.serializeToJSONString()
                val ret =
                    ZtnaApiResult.fromInt(ztna_api_dataplane_auth_reply(json))
                if (ret != ZtnaApiResult.Success) {
                    AppLog.error(this, "Sending dataplane auth reply failed with error: $ret")
                } else {
                    AppLog.info(this, "Sent dataplane auth reply")
                }
                ret
            } catch (e: Exception) {
                e.printStackTrace()
                AppLog.error(this, "Could not send dataplane auth reply", e)
                ZtnaApiResult.Unexpected
            }
        }
    }

    //
    // Gson helpers: snake_case field names, with a fallback on parse errors.
    //
    private fun Any.serializeToJSONString(): String {
        // A new Gson is built on every call. The underscore policy turns a Kotlin field such as
        // authToken into the JSON key auth_token.
        return try {
            val gson = GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
            gson.toJson(this)
        } catch (e: JsonParseException) {
            AppLog.error("ZtnaApiDefs::serializeToJsonString", "Gson Parse exception", e)
            ""
        }
    }

    /**
     * The function is reified, so T::class.java is available to Gson without passing a class
     * argument. The same underscore policy maps the JSON key auth_token back to the field
     * authToken.
     */
    private inline fun <reified T> String.deserializeToDataClass(defaultValue: () -> T): T {
        return try {
            val gson = GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
            // Malformed input throws JsonSyntaxException, a subclass of JsonParseException. That
            // exception falls through to the default value below.
            gson.fromJson(this, T::class.java)
        } catch (e: JsonParseException) {
            // The lambda is evaluated only on failure. For example, a truncated status JSON string
            // yields a freshly constructed StatusNotification().
            AppLog.error("ZtnaApiDefs::serializeToDataClass", "Gson Parse exception", e)
            defaultValue()
        }
    }

    //
    // ZtnaApiCallbacks implementation.
    //
    /**
     * Status notification callback.
     *
     * @param strStatusJson [String]
     */
    override fun onStatusNotificationCB(strStatusJson: String) {
        // Native code calls this method; launch queues the work on the API thread and returns at
        // once. Because the bodies never suspend, each one runs to completion before the next
        // queued one starts.
        CoroutineScope(coroutineDispatcherThread).launch {
            try {
                mLastStatusNotification = strStatusJson.deserializeToDataClass { StatusNotification() }
                AppLog.info(this, "Status Notification: $mLastStatusNotification")
                // Alert callbacks are invoked synchronously on the API thread. An exception they
                // throw is caught below, and in that case the service callbacks are not
                // dispatched.
                mAlertCallbacks?.onStatusNotificationCB(mLastStatusNotification)
                // Unlike the dataplane callback, this lambda reads the mLastStatusNotification
                // field when it runs. It may therefore pass on a newer status if another
                // notification was stored in the meantime.
                FragmentHelper.dispatchOnMainThread {
                    mServiceCallbacks?.onStatusNotificationCB(mLastStatusNotification)
                }
            } catch (e: Exception) {
                AppLog.error(this, "Failed to run StatusNotification callback", e)
            }
        }
    }

    /**
     * Enrollment Status callback.
     *
     * @param strEnrollmentStatusJson [String]
     */
    override fun onEnrollmentStatusNotificationCB(strEnrollmentStatusJson: String) {
        // Enrollment status goes only to the service callbacks. The lambda reads the field when it
        // runs rather than at dispatch.
        CoroutineScope(coroutineDispatcherThread).launch {
            try {
                mLastEnrollmentStatusNotification = strEnrollmentStatusJson.deserializeToDataClass { EnrollmentStatusNotification() }
                AppLog.info(this, "Enrollment Status: $mLastEnrollmentStatusNotification")
                FragmentHelper.dispatchOnMainThread {
                    mServiceCallbacks?.onEnrollmentStatusNotificationCB(mLastEnrollmentStatusNotification)
                }
            } catch (e: Exception) {
                AppLog.error(
                    this,
                    "Failed to run EnrollmentStatusNotification callback",
                    e
                )
            }
        }
    }

    /**
     * Enrollment Auth Request callback.
     *
     * @param strEnrollmentAuthRequestJson [String]
     */
    override fun onEnrollmentAuthRequestCB(strEnrollmentAuthRequestJson: String) {
        // The auth request goes only to the service callbacks. The service side is expected to
        // answer through enrollmentAuthReply.
        CoroutineScope(coroutineDispatcherThread).launch {
            try {
                // Unlike the other callbacks, this one logs the raw JSON before parsing. The input
                // therefore reaches the log even when parsing falls back to the default.
                AppLog.info(
                    this,
                    "Enrollment Auth Request: $strEnrollmentAuthRequestJson"
                )
                mLastEnrollmentAuthRequest = strEnrollmentAuthRequestJson.deserializeToDataClass { EnrollmentAuthRequest() }
                FragmentHelper.dispatchOnMainThread {
                    mServiceCallbacks?.onEnrollmentAuthRequestCB(mLastEnrollmentAuthRequest)
                }
            } catch (e: Exception) {
                AppLog.error(
                    this,
                    "Failed to run EnrollmentAuthRequest callback",
                    e
                )
            }
        }
    }

    /**
     * Unenrollment Status callback.
     *
     * @param strUnenrollmentStatusJson [String]
     */
    override fun onUnenrollmentStatusNotificationCB(strUnenrollmentStatusJson: String) {
        // Unenrollment status is stored and then forwarded only to the service callbacks on the
        // main thread.
        CoroutineScope(coroutineDispatcherThread).launch {
            try {
                mLastUnenrollmentStatusNotification = strUnenrollmentStatusJson.deserializeToDataClass { UnenrollmentStatusNotification() }
                AppLog.info(
                    this,
                    "Unenrollment Status: $mLastUnenrollmentStatusNotification"
                )
                FragmentHelper.dispatchOnMainThread {
                    mServiceCallbacks?.onUnenrollmentStatusNotificationCB(mLastUnenrollmentStatusNotification)
                }
            } catch (e: Exception) {
                AppLog.error(
                    this,
                    "Failed to run UnenrollmentStatusNotification callback",
                    e
                )
            }
        }
    }

    /**
     * Dataplane Notification callback.
     *
     * @param strDataplaneNotificationJson [String]
     */
    override fun onDataplaneNotificationCB(strDataplaneNotificationJson: String) {
        // The only callback that forwards a local value rather than the field. The alert and
        // main-thread listeners therefore both see exactly the notification parsed in this call.
        CoroutineScope(coroutineDispatcherThread).launch {
            try {
                // The explicit type argument fixes the reified T. The default lambda supplies an
                // empty DataplaneNotification when parsing fails.
                val notification = strDataplaneNotificationJson.deserializeToDataClass<DataplaneNotification> { DataplaneNotification() }
                AppLog.info(
                    this,
                    "Dataplane Notification: $notification"
                )
                mLastDataplaneNotification = notification
                // Both callbacks receive the local copy from this call, even when a later
                // notification has replaced the field by the time the main thread runs.
                mAlertCallbacks?.onDataplaneNotificationCB(notification)
                FragmentHelper.dispatchOnMainThread {
                    mServiceCallbacks?.onDataplaneNotificationCB(
                        notification
                    )
                }
            } catch (e: Exception) {
                AppLog.error(
                    this,
                    "Failed to run DataplaneNotification callback",
                    e
                )
            }
        }
    }

    //
    // JNI implementation
    //
    private external fun ztna_api_create(): Boolean

    /**
     * Called only from destroy, and only on the API thread.
     */
    private external fun ztna_api_delete()

    /**
     * These return raw integer codes that start and stop pass through ZtnaApiResult.fromInt.
     */
    private external fun ztna_api_start(): Int
    private external fun ztna_api_stop(): Int

    /**
     * Each of these takes the snake_case JSON produced by serializeToJSONString and returns an
     * integer code for ZtnaApiResult.fromInt.
     */
    private external fun ztna_api_initiate_enrollment(strInitiateEnrollmentJson: String): Int
    private external fun ztna_api_initiate_reenrollment(strInitiateReenrollmentJson: String): Int
    private external fun ztna_api_cancel_enrollment(strCancelEnrollmentJson: String): Int
    private external fun ztna_api_enrollment_auth_reply(strEnrollmentAuthReplyJson: String): Int
    private external fun ztna_api_perform_config_sync(strPerformConfigSyncJson: String): Int
    private external fun ztna_api_initiate_unenrollment(strInitiateUnenrollmentJson: String): Int
    private external fun ztna_api_dataplane_auth_reply(strDataplaneAuthReplyJson: String): Int

}
