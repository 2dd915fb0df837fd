/*
 * Runs the zero-trust network agent and its command API inside an Android service, and turns their
 * status into alerts and system notifications. At creation it picks one interceptor path: Knox,
 * which may need a license activation first, or generic VPN. Either path then calls
 * handleStartAgent and handleStartApi. Status and dataplane callbacks from the API run
 * sendNotificationsAndUpdateAlerts. That method rebuilds the alert list in updateAlertList,
 * compares it with the previous list to post or cancel notifications, and decides whether the
 * service stays in the foreground. Bound clients reach the instance through ZtnaBinder and issue
 * enrollment commands, which run as coroutines on Dispatchers.Default.
 */
package com.cisco.secureclient.zta.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.system.Os

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import com.cisco.common.logging.AppLog
import com.cisco.common.network.PublicNetworkMonitor
import com.cisco.common.utility.FragmentHelper
import com.cisco.secureclient.zta.IZtnaInterceptorNotifyCB
import com.cisco.secureclient.zta.MainActivity
import com.cisco.secureclient.zta.R
import com.cisco.secureclient.zta.UserPreferencesManager2
import com.cisco.secureclient.zta.ZtaAlert
import com.cisco.secureclient.zta.ZtaAlertOrigin
import com.cisco.secureclient.zta.ZtaStatus
import com.cisco.secureclient.zta.ZtnaAppConfig
import com.cisco.secureclient.zta.ZtnaFiles
import com.cisco.secureclient.zta.agent.ZtnaAgent
import com.cisco.secureclient.zta.api.CertificateState
import com.cisco.secureclient.zta.api.DataplaneAlertCategory
import com.cisco.secureclient.zta.api.DataplaneNotification
import com.cisco.secureclient.zta.api.EnrollmentAuthRequest
import com.cisco.secureclient.zta.api.EnrollmentStatusNotification
import com.cisco.secureclient.zta.api.InitiateEnrollment
import com.cisco.secureclient.zta.api.InitiateReEnrollment
import com.cisco.secureclient.zta.api.InitiateUnenrollment
import com.cisco.secureclient.zta.api.InterceptorConnectivity
import com.cisco.secureclient.zta.api.PerformConfigSync
import com.cisco.secureclient.zta.api.ServerConnectivity
import com.cisco.secureclient.zta.api.StatusNotification
import com.cisco.secureclient.zta.api.UnenrollmentStatusNotification
import com.cisco.secureclient.zta.api.ZtnaAlertCallbacks
import com.cisco.secureclient.zta.api.ZtnaApi
import com.cisco.secureclient.zta.api.ZtnaApiResult
import com.cisco.secureclient.zta.api.ZtnaServiceCallbacks
import com.cisco.secureclient.zta.api.DataplaneAuthReply
import com.cisco.secureclient.zta.api.EnrollmentAuthReply
import com.cisco.secureclient.zta.knox.KnoxLicenseCode
import com.cisco.secureclient.zta.knox.ZtnaKnoxConfigurator
import com.cisco.secureclient.zta.ui.WebViewActivity
import com.cisco.secureclient.zta.vpn.ZtnaVpnConfigurator
import com.samsung.android.knox.license.ActivationInfo
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager
import com.samsung.android.knox.license.LicenseResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

/**
 * Also acts as its own coroutine scope, and is passed to the Knox configurator as the receiver of
 * the interceptor start and stop callbacks.
 */
class ZtnaService : Service(), CoroutineScope, IZtnaInterceptorNotifyCB {

    /**
     * Channel IDs, not display names; the notification builders below must use the same strings
     * that onCreate registers.
     */
    private val DEFAULT_NOTIFICATION_CHANNEL_NAME = "default"
    private val ALERT_NOTIFICATION_CHANNEL_NAME = "alert"

    /**
     * Version field placed in every command sent through mApi.
     */
    private val DEFAULT_VERSION_NUM = "1"

    // Number of failed config syncs before an Alert is generated
    private val ZTA_CONFIG_SYNC_ALERT_THRESHOLD = 5

    /**
     * Compared with lastStatus.state and substate in updateAlertList to choose the service-error
     * alert text.
     */
    private val ZTNA_STATUS_STATE_ERROR = "error"
    private val ZTNA_STATUS_SUBSTATE_IPC_FAILURE = "ipc_failure"
    private val ZTNA_STATUS_SUBSTATE_NO_CHOICE = "no_choice"
    private val ZTNA_STATUS_SUBSTATE_NOT_SINGLE_USER = "not_single_user"

    /**
     * The same binder instance is handed to every client in onBind.
     */
    private val mZtnaBinder: ZtnaBinder = ZtnaBinder()
    val mAgent: ZtnaAgent = ZtnaAgent()
    private val mApi: ZtnaApi = ZtnaApi()
    /**
     * Set only when mAgent.Start returns true, and cleared by stopAgent; it guards
     * handleStartAgent and every event forwarded to the agent.
     */
    private var mIsAgentStarted = false
    /**
     * Holds the coroutine that pushes the verbose-logging preference to the agent, so a restart
     * can cancel the previous collector.
     */
    private var mVerboseLogCollector: Job? = null

    /**
     * The last computed alert list and the baseline for the next diff; it is replaced, never
     * modified in place.
     */
    private var mZtaAlerts = arrayListOf<ZtaAlert>()

    /**
     * Invoked with every Knox license activation result, whatever the outcome, before the result
     * is checked.
     */
    var mKnoxEulaChanged: ((LicenseResult) -> Unit)? = null
    /**
     * Invoked with the new list only when a recomputed alert list differs from the previous one.
     */
    var mAlertsChanged: ((ArrayList<ZtaAlert>) -> Unit)? = null
    /**
     * Tracks whether startForeground is in effect, so the status callback and the idle runnable
     * can enter or leave the foreground only once.
     */
    private var mInForeground = false
    /**
     * When true, updateAlertList reports an interceptor error even if the status says the
     * interceptor is fine.
     */
    var mIsVpnRevoked = false
    /**
     * Read from the agent in onCreate and passed unchanged to the Knox license manager.
     */
    private var mKnoxApiKey = ""
    /**
     * Only ever set to true, by the license checks; startAgent requires it on the Knox path.
     */
    var bLicenseActivated = false
    var isVpnRevokedChanged: (() -> Unit)? = null

    /**
     * Main-thread handler, so the idle stop runnable always runs on the main thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * There is no Job in this context, so coroutines launched by this service are never cancelled
     * by it, including those started from onDestroy; only the verbose logging collector is
     * cancelled, by its own Job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    /**
     * Assigned in onCreate before the channels are created; every later notify or cancel relies on
     * that.
     */
    private lateinit var mNotificationManager: NotificationManager

    /**
     * ID of the ongoing foreground notification; reusing it replaces that notification instead of
     * adding another.
     */
    private val DEFAULT_NOTIFICATION_ID = 5555
    /**
     * Intent actions that onStartCommand turns into Knox interceptor enabled or disabled events
     * for the agent.
     */
    companion object {
        val KNOX_PACKAGE_REGISTERED_ACTION = "knox_package_registered"
        val KNOX_PACKAGE_UNREGISTERED_ACTION = "knox_package_unregistered"
    }

    /**
     * Values written to the ZTNA_FRAMEWORK process environment variable to record which
     * interceptor path was chosen.
     */
    private val ACIDEX_KNOX_FRAMEWORK = "knox-android"
    private val ACIDEX_VPN_FRAMEWORK = "vpn-android"
    private val ENV_FRAMEWORK = "ZTNA_FRAMEWORK"

    /**
     * Only one of the two configurators is created in onCreate; the other stays null for the life
     * of the service.
     */
    private var mKnoxConfigurator: ZtnaKnoxConfigurator? = null
    private var mVpnConfigurator: ZtnaVpnConfigurator? = null
    private var mPublicNetworkMonitor: PublicNetworkMonitor? = null

    /**
     * True only on the generic VPN path; updateAlertList uses it to pick the VPN variant of the
     * interceptor alert.
     */
    private fun useVpnConfigurator(): Boolean {
        return mVpnConfigurator != null
    }

    /**
     * mkdirs returns false for an existing directory rather than throwing, so repeat runs are
     * harmless; an exception skips the directories after it.
     */
    private fun createDirs() {
        val dirs = ZtnaFiles(this)

        AppLog.info(this, "create base dirs ${dirs.GetProgDataDir().absolutePath}")
        try {
            dirs.GetEnrollmentsDir().mkdirs()
            dirs.GetCachedConfigsDir().mkdirs()
            dirs.GetEnrollmentChoicesDir().mkdirs()
            dirs.GetLogsDir().mkdirs()
        } catch (e: Exception) {
            AppLog.error(this, "mkdirs exception", e)
        }
    }

    private fun deployAppData() {
        AppLog.info(this, "deploying app data...")
    }

    /**
     * Counts only Wi-Fi, cellular or VPN transports. With no active network the capabilities are
     * null and the result is false, which suppresses the server-connectivity alerts while offline.
     */
    private fun hasInternetConnection(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        return capabilities?.run {
            hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } ?: false
    }

    /**
     * Order matters: the directories and notification channels exist, and the alert callbacks are
     * wired to mApi, before any path can start the agent or API.
     */
    override fun onCreate() {
        super.onCreate()

        AppLog.info(this, "ZtnaService created")
        createDirs()
        deployAppData()

        // The cast is unchecked, but the system service for this name is a NotificationManager.
        mNotificationManager = (getSystemService(NOTIFICATION_SERVICE)) as NotificationManager

        // channel for non alert notifications
        val defaultNotifChannel = NotificationChannel(
            DEFAULT_NOTIFICATION_CHANNEL_NAME,
            getString(R.string.default_notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).also {
            // The default channel uses low importance and shows no badge, so the ongoing
            // foreground notification stays quiet.
            it.description = getString(R.string.default_notification_channel_desc)
            it.setShowBadge(false)
        }

        // channel for alert notifications to heads-up, badge, notification shade
        val alertNotifChannel = NotificationChannel(
            ALERT_NOTIFICATION_CHANNEL_NAME,
            getString(R.string.alert_notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).also {
            // The alert channel uses high importance, so notifications on it can appear as
            // heads-up.
            it.description = getString(R.string.alert_notification_channel_desc)
        }

        // Both channels must exist before startForeground or sendNotification post to them.
        mNotificationManager.createNotificationChannels(
            listOf(
                defaultNotifChannel, alertNotifChannel
            )
        )

        // Status and dataplane notifications both refresh alerts on the main thread.
        mApi.mAlertCallbacks = (object : ZtnaAlertCallbacks {
            // The alert refresh is posted to the main thread, but the foreground decision below
            // runs on whatever thread delivers the callback.
            override fun onStatusNotificationCB(statusNotification: StatusNotification) {
                FragmentHelper.dispatchOnMainThread {
                    sendNotificationsAndUpdateAlerts()
                }
                // Run in the foreground while the user has enrollments,
                // otherwise leave the foreground so Android may put the service to sleep

                if (statusNotification.enrollments.isNotEmpty()) {
                    // Having enrollments keeps the service in the foreground. If it is already
                    // there, a pending idle stop is removed so it cannot drop the service out of
                    // the foreground.
                    if (!mInForeground) {
                        startForeground()
                    } else {
                        unscheduleStopForegroundWhenIdle()
                    }
                } else {
                    if (mInForeground) {
                        // With no enrollments the foreground notification is removed right away,
                        // without waiting for the idle timer.
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        mInForeground = false
                    }
                }
            }

            // Dataplane changes such as auth requests or dataplane alerts only refresh alerts;
            // they never change foreground state.
            override fun onDataplaneNotificationCB(dataplaneNotification: DataplaneNotification) {
                FragmentHelper.dispatchOnMainThread {
                    sendNotificationsAndUpdateAlerts()
                }
            }
        })

        // The key is read on both paths, though only the Knox activation uses it.
        mKnoxApiKey = mAgent.GetApiKey("knox")
        // Local helper for the Knox path with three outcomes. A managed device goes through
        // activateLicense. An already active license starts the agent and API directly. Otherwise
        // nothing starts, and startAgent keeps refusing until bLicenseActivated becomes true.
        fun deployKnoxConfigurator() {
            mKnoxConfigurator = ZtnaKnoxConfigurator(this, this)
            if (ZtnaKnoxConfigurator.isKnoxManaged(this)) {
                activateLicense()
            } else if (isLicenseAlreadyActivated()) {
                handleStartAgent()
                handleStartApi()
            } else {
                AppLog.error(this, "License has not been activated yet!")
            }
            // The third argument overwrites any existing value of the variable.
            Os.setenv(ENV_FRAMEWORK, ACIDEX_KNOX_FRAMEWORK, true)
        }

        // Both checks must pass for the VPN path; if either fails, the Knox path is used.
        if(ZtnaKnoxConfigurator.shouldFallbackToGenericAndroid(this) && ZtnaAppConfig.isGenericAndroidSupported()) {
            AppLog.info(this, "initializing for generic android")
            mVpnConfigurator = ZtnaVpnConfigurator(this)
            // init runs before handleStartAgent because mAgent.Start receives this configurator.
            mVpnConfigurator!!.init()
            handleStartAgent()
            handleStartApi()
            Os.setenv(ENV_FRAMEWORK, ACIDEX_VPN_FRAMEWORK, true)
        } else {
            AppLog.info(this, "device supports knox")
            deployKnoxConfigurator()
        }

        // Runs on both paths, even when the Knox license is not active yet and the agent has not
        // started.
        mAgent.RefreshAcidexData()

        // Lets a change to mIsVpnRevoked made elsewhere be reflected in alerts and notifications
        // at once.
        isVpnRevokedChanged = {
            sendNotificationsAndUpdateAlerts() // update and send notifications
        }
        mPublicNetworkMonitor = PublicNetworkMonitor(this, 3000)
        mPublicNetworkMonitor?.subscribe(object : PublicNetworkMonitor.Callback {
            override fun onNetworkUpdate(hasConnectivity: Boolean) {
                AppLog.info(
                    this@ZtnaService,
                    "onNetworkUpdate: $hasConnectivity"
                )
                // Every connectivity change is forwarded to the agent, whether or not
                // mIsAgentStarted is true.
                mAgent.NotifyNetworkChangeEvent(hasConnectivity)
            }
        })

        // Monitoring begins only after the callback is subscribed, so no update is missed.
        mPublicNetworkMonitor?.start()
    }

    /**
     * Diffs the new alert list against mZtaAlerts. For example, previous [Vpn, A1] and new [A1,
     * A2] give removeList {Vpn}, which cancels the Vpn notification, and new {A2}. That makes
     * all=2 and new=1, so the summary notification is posted.
     */
    private fun sendNotificationsAndUpdateAlerts() {
        val alertList : ArrayList<ZtaAlert> = updateAlertList()
        // Only Alert-origin entries count toward the single-versus-summary decision below; the
        // other origins have their own notifications.
        val listOfAllAlerts = arrayListOf<ZtaAlert>()
        for (alert in alertList) {
            if (alert.origin == ZtaAlertOrigin.Alert) {
                listOfAllAlerts.add(alert)
            }
        }

        // remove ones that no longer exist such as no longer having error
        // This does either of the following:
        // - Removes all notifications, if no alerts exist
        // - Removes notifications that are not longer part of the alert list
        val removeList = mZtaAlerts.subtract(alertList.toSet())

        // Alert-origin entries are skipped here; their shared notification is handled by the
        // summary logic below.
        for (alert in removeList) {
            // An origin's notification stays while another alert of that origin is still listed.
            if(alert.origin != ZtaAlertOrigin.Alert && alertList.none { it.origin == alert.origin }) {
                // Each non-Alert origin has its own notification ID, so at most one notification
                // per origin is visible.
                mNotificationManager.cancel(alert.origin.notificationId)
                AppLog.info(this, "Removing old alert notification: $alert")
            }
        }

        // New Alert-origin entries, used to decide whether the single or the summary notification
        // is refreshed.
        val listOfNewAlerts = arrayListOf<ZtaAlert>()
        // Set difference uses ZtaAlert equality, so an alert that is unchanged from the last pass
        // is not posted again.
        for (alert in alertList.subtract(mZtaAlerts.toSet())) {
            // only add notifications for items that are not already on the list
            AppLog.info(this, "Sending new alert notification: $alert")
            // Auth alerts open WebViewActivity; all other origins open MainActivity.
            when(alert.origin) {
                ZtaAlertOrigin.Auth -> sendNotification(alert.title,
                                                alert.description,
                                                alert.origin.notificationId,
                                                WebViewActivity::class.java)
                ZtaAlertOrigin.Orphan -> sendNotification(alert.title,
                    alert.description,
                    alert.origin.notificationId,
                    MainActivity::class.java)
                ZtaAlertOrigin.Knox -> sendNotification(alert.title,
                    alert.description,
                    alert.origin.notificationId,
                    MainActivity::class.java)
                ZtaAlertOrigin.Alert -> listOfNewAlerts.add(alert)
                ZtaAlertOrigin.Vpn -> sendNotification(alert.title,
                    alert.description,
                    alert.origin.notificationId,
                    MainActivity::class.java)
                else -> {}
            }
        }

        //if there is exactly one alert and it is new, simply set the notification to the alert title and description
        if (listOfAllAlerts.count() == 1 && listOfNewAlerts.count() == 1) {
            // The single alert is posted under the Alert-origin ID, the same ID as the summary, so
            // either one replaces the other.
            sendNotification(listOfNewAlerts[0].title,  listOfNewAlerts[0].description,  listOfNewAlerts[0].origin.notificationId, MainActivity::class.java)
        } else if (listOfAllAlerts.isEmpty()){
            //When no alerts exist then notification should be Removed
            mNotificationManager.cancel(ZtaAlertOrigin.Alert.notificationId)
        }else if (listOfAllAlerts.isNotEmpty() && listOfNewAlerts.isNotEmpty()){
            //Otherwise with new alerts a notification should be displayed that there are alerts pending
            val strTitle = getString(R.string.alert_title)
            val strDesc = getString(R.string.alert_desc)
            // If Alert-origin alerts exist but none is new, the existing notification under this
            // ID is left as it is.
            sendNotification(strTitle, strDesc, ZtaAlertOrigin.Alert.notificationId, MainActivity::class.java)
        }

        // List equality compares the elements in order, so listeners fire only when the contents
        // or order change.
        if (mZtaAlerts != alertList) {
            mZtaAlerts = alertList
            mAlertsChanged?.invoke(mZtaAlerts)
        }
    }

    /**
     * Revoked, Expired and Rejected count as invalid; updateAlertList maps each to its own
     * description.
     */
    fun isCertInvalid(certificateState: CertificateState): Boolean {
        return (certificateState == CertificateState.Revoked ||
                certificateState == CertificateState.Expired ||
                certificateState == CertificateState.Rejected)
    }

    /**
     * Reads each snapshot once into a local, because every getter goes back to mApi. In the
     * service-error state only the service-error alert is built; interceptor and per-enrollment
     * checks are skipped. Auth and dataplane alerts are appended in both cases.
     */
    private fun updateAlertList(): ArrayList<ZtaAlert> {
        val lastStatus = lastStatus
        val lastDataplaneNotification = lastDataplaneNotification
        val list = ArrayList<ZtaAlert>()

        // service state error
        if (lastStatus.state == ZTNA_STATUS_STATE_ERROR) {
            val subState = lastStatus.substate
            // ipc_failure, no_choice and not_single_user get specific texts; any other substate
            // falls back to the unknown-error pair.
            val serviceError: Pair<String, String> = if (subState == ZTNA_STATUS_SUBSTATE_IPC_FAILURE) {
                Pair(getString(R.string.ipc_error_title), getString(R.string.ipc_error_desc))
            } else if (subState == ZTNA_STATUS_SUBSTATE_NO_CHOICE) {
                Pair(getString(R.string.no_choice_error_title), getString(R.string.no_choice_error_desc))
            } else if (subState == ZTNA_STATUS_SUBSTATE_NOT_SINGLE_USER) {
                Pair(getString(R.string.internal_error_title), getString(R.string.internal_error_desc))
            } else {
                Pair(getString(R.string.unknown_error_title), getString(R.string.unknown_error_desc))
            }

            val strTitle = serviceError.first
            val strDesc = serviceError.second
            // An empty title or description string skips the alert entirely.
            if (strTitle.isNotEmpty() && strDesc.isNotEmpty()) {
                list.add(ZtaAlert(strTitle, strDesc, "", "",
                    ZtaStatus.Error, ZtaAlertOrigin.Alert))
            }
        } else {
            // Unknown and Ok do not count as interceptor failures; only other connectivity values,
            // or a revoked VPN, do.
            if (mIsVpnRevoked ||
                (lastStatus.interceptorConnectivity != InterceptorConnectivity.Ok &&
                        lastStatus.interceptorConnectivity != InterceptorConnectivity.Unknown)) {
                // interceptor/vpn error
                if (useVpnConfigurator()) {
                    // On the VPN path the alert carries a button label and has origin Vpn, so it
                    // gets its own notification.
                    val vpnErrorTitle = getString(R.string.vpn_interceptor_error_title)
                    val vpnErrorDesc = getString(R.string.vpn_interceptor_error_desc)
                    val vpnErrorButton = getString(R.string.vpn_interceptor_button)
                    list.add(ZtaAlert(vpnErrorTitle, vpnErrorDesc, vpnErrorButton, "",
                        ZtaStatus.Error, ZtaAlertOrigin.Vpn))
                } else if (mKnoxConfigurator?.mIsUnmanaged!!) {
                    // A Knox configurator flagged as unmanaged gets Knox-specific text and origin
                    // Knox.
                    val knoxErrorTitle = getString(R.string.knox_unmanaged_interceptor_error_title)
                    val knoxErrorDesc = getString(R.string.knox_unmanaged_interceptor_error_desc)
                    val knoxErrorButton = getString(R.string.knox_unmanaged_interceptor_button)
                    list.add(ZtaAlert(knoxErrorTitle, knoxErrorDesc, knoxErrorButton, "",
                        ZtaStatus.Error, ZtaAlertOrigin.Knox))
                } else {
                    // Otherwise a generic interceptor error is added under the shared Alert
                    // origin.
                    val strTitle = getString(R.string.interceptor_error_title)
                    val strDesc = getString(R.string.interceptor_error_desc)
                    list.add(ZtaAlert(strTitle, strDesc, "", "",
                        ZtaStatus.Error, ZtaAlertOrigin.Alert))
                }
            }

            // Each enrollment can add up to three alerts: config sync, dataplane and certificate.
            for (enrollment in lastStatus.enrollments) {
                // config sync error
                if (enrollment.configSyncStatus.serverConnectivity != ServerConnectivity.Ok &&
                    enrollment.configSyncStatus.serverConnectivity != ServerConnectivity.Unknown &&
                    (enrollment.configSyncStatus.failCntSinceLastSyncSuccess >= ZTA_CONFIG_SYNC_ALERT_THRESHOLD ||
                            enrollment.configSyncStatus.lastConfigSyncSuccess == 0L) &&
                    hasInternetConnection() ) {
                    // Requires a bad connectivity value, an online device, and either at least
                    // ZTA_CONFIG_SYNC_ALERT_THRESHOLD failures since the last success or no
                    // success ever (0L). For example, 3 failures with lastConfigSyncSuccess 0
                    // alerts, but 4 failures after an earlier success do not.
                    list.add(ZtaAlert(
                        getString(R.string.config_sync_error_title),
                        getString(R.string.config_sync_error_desc),
                        "",
                        "",
                        ZtaStatus.Error,
                        ZtaAlertOrigin.Alert
                    ))
                }

                // dataplane status error
                if (enrollment.dataplaneStatus.serverConnectivity != ServerConnectivity.Ok &&
                    enrollment.dataplaneStatus.serverConnectivity != ServerConnectivity.Unknown &&
                    hasInternetConnection() ) {
                    // Unlike config sync, there is no failure count here; any bad connectivity
                    // while online adds the alert.
                    list.add(ZtaAlert(
                        getString(R.string.dataplane_status_error_title),
                        getString(R.string.dataplane_status_error_desc),
                        "",
                        "",
                        ZtaStatus.Error,
                        ZtaAlertOrigin.Alert
                    ))
                }

                // An invalid certificate gives an Orphan alert with a button, whose notification
                // opens MainActivity.
                if (isCertInvalid(enrollment.certificateStatus.certificateState)) {
                    //Show alert for orphaned/invalid certificate
                    val strDesc : String = when(enrollment.certificateStatus.certificateState) {
                        CertificateState.Revoked -> {
                            getString(R.string.revoked_alert_desc)
                        }
                        CertificateState.Expired -> {
                            getString(R.string.expired_alert_desc)
                        }
                        CertificateState.Rejected -> {
                            getString(R.string.rejected_alert_desc)
                        }
                        else -> {
                            // should never happen
                            AppLog.error(this, "Unknown invalid certificate state")
                            // Unreachable given isCertInvalid, but keeps the when exhaustive for a
                            // String result.
                            getString(R.string.rejected_alert_desc)
                        }
                    }
                    list.add(ZtaAlert(getString(R.string.orphaned_title),
                        strDesc,
                        getString(R.string.orphaned_button_text),
                        "",
                        ZtaStatus.Error,
                        ZtaAlertOrigin.Orphan))
                }

            }
        }

        //If we have an ongoing auth request
        if (lastDataplaneNotification.dataplaneAuthRequests.isNotEmpty()) {
            // Only the first auth request is shown. dataplaneAuthReply answers the same first
            // request, by its contextId.
            val title = getString(R.string.dataplane_auth_title)
            val desc = getString(R.string.dataplane_auth_desc)
            val buttonDesc = getString(R.string.orphaned_button_text)
            // The URL travels in the alert so the UI can open the first request's start page.
            val url = lastDataplaneNotification.dataplaneAuthRequests[0].startUrl
            list.add(
                ZtaAlert(
                    title,
                    desc,
                    buttonDesc,
                    url,
                    ZtaStatus.Warning,
                    ZtaAlertOrigin.Auth
                )
            )
        }
        //Add dataplane alerts to Alert list
        if (lastDataplaneNotification.dataplaneAlerts.isNotEmpty()) {
            // Each alert is a Warning when it has a URL or is a posture error, and an Error
            // otherwise.
            for (alert in lastDataplaneNotification.dataplaneAlerts) {
                list.add(ZtaAlert(
                    alert.title,
                    alert.longMessage,
                    alert.urlLabel,
                    alert.url,
                    if(alert.url.isNotEmpty() || alert.category == DataplaneAlertCategory.PostureError)
                        ZtaStatus.Warning
                    else
                        ZtaStatus.Error,
                    ZtaAlertOrigin.Alert
                ))
            }
        }

        return list
    }

    /**
     * Initialize Agent and start it
     */
    private fun handleStartAgent() {
        // Returning here keeps a second start from also replacing the logging collector.
        if (mIsAgentStarted) {
            AppLog.warn(this, "agent started already")
            return
        }

        AppLog.info(this, "agent starting")
        // One configurator argument is always null, depending on the path chosen in onCreate.
        val res = mAgent.Start(mKnoxConfigurator, mVpnConfigurator, true)

        AppLog.info(this, "agent start res=$res")

        // On failure the flag stays false, so a later startAgent or license callback tries Start
        // again.
        if(res) {
            mIsAgentStarted = true
        }

        // Each call that gets past the guard replaces the collector, which keeps pushing the
        // verbose logging preference to the agent until the service is destroyed.
        mVerboseLogCollector?.cancel()
        // The collector runs on Dispatchers.Default and forwards each value the preference flow
        // emits to the agent.
        mVerboseLogCollector = launch {
             UserPreferencesManager2(this@ZtnaService).verboseLoggingFlow.collect {
                 mAgent.setVerboseLog(it)
             }
        }

    }

    /**
     * Startup service API (to be able to issue commands like enrollments, unenrollments etc.)
     */
    private fun handleStartApi() {
        // Unlike handleStartAgent, this has no started flag; every call launches mApi.start()
        // again in a new coroutine.
        launch {
            // start cisco-zta api
            val res = mApi.start()
            if (res != ZtnaApiResult.Success) {
                AppLog.error( this, "ZTA Api failed to start: ${res.name}")
            } else {
                AppLog.info(this, "ZTA Api started")
            }
        }
    }

    /**
     * The agent is stopped before it is destroyed. The API shutdown runs in a launched coroutine,
     * so onDestroy returns before mApi.stop and destroy finish.
     */
    override fun onDestroy() {
        super.onDestroy()
        AppLog.info(this, "stopping Agent in onDestroy")
        stopAgent()
        AppLog.info(this, "stopped agent")
        mAgent.Destroy()
        mVerboseLogCollector?.cancel()
        launch {
            mApi.stop()
            mApi.destroy()
        }
        mVpnConfigurator?.destroy()
        mPublicNetworkMonitor?.destroy()
    }

    /**
     * The Knox package actions are forwarded only to a started agent. The samsung_nwf action does
     * nothing. Any other action, including none, enters the foreground and schedules the idle
     * stop.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        AppLog.info(this, "onStartCommand: ${intent.action}")
        if (KNOX_PACKAGE_REGISTERED_ACTION == intent.action) {
            if (mIsAgentStarted) {
                mAgent.NotifyEvent(ZtnaAgent.Event.KnoxInterceptorEnabled)
            }
        } else if (KNOX_PACKAGE_UNREGISTERED_ACTION == intent.action) {
            if (mIsAgentStarted) {
                mAgent.NotifyEvent(ZtnaAgent.Event.KnoxInterceptorDisabled)
            }
        } else if (getString(R.string.samsung_nwf) != intent.action) {
            startForeground()
            scheduleStopForegroundWhenIdle()
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service just
        // to redeliver this command.
        return START_NOT_STICKY
    }

    /** Leave the foreground after an idle delay unless it gets unscheduled */
    private fun scheduleStopForegroundWhenIdle() {
        // Posting the same runnable again adds a second pending stop; startForeground and the
        // status callback remove every pending copy.
        AppLog.info(this, "scheduling stop foreground task")
        // The delay is 8000 ms, so 8 s. A later startForeground call, or a status with enrollments
        // while in the foreground, removes this pending stop.
        mHandler.postDelayed(mStopForegroundRunnable, 8000L)
    }

    /**
     * Removes all queued copies of the stop runnable from the main handler.
     */
    private fun unscheduleStopForegroundWhenIdle() {
        AppLog.info(this, "unscheduling stop foreground task")
        mHandler.removeCallbacks(mStopForegroundRunnable)
    }

    /**
     * Runs on the main looper after the idle delay, unless it was removed first.
     */
    private val mStopForegroundRunnable = Runnable {
        AppLog.info(this, "stopping foreground service")
        stopForeground(STOP_FOREGROUND_REMOVE)
        mInForeground = false
    }

    /** Send android notification with a title/desc pair with id */
    private fun sendNotification(
        strTitle: String,
        strDesc: String,
        notificationId: Int,
        classToOpen: Class<*>
    ) {
        // Both notification extras are always true, whatever the alert origin is.
        AppLog.info(this, "Sending notification: \n   Title: $strTitle \n   Desc:  $strDesc")
        val context = this
        val intent = Intent(context, classToOpen)
        // Clearing the task means tapping the notification starts a fresh activity stack rather
        // than resuming the old one.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("dataplane", true)
        intent.putExtra("notification", true)
        // Request code 0 and equal intents for the same class yield one shared PendingIntent,
        // which FLAG_UPDATE_CURRENT refreshes.
        val pendingIntent =
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // Every alert notification uses the high-importance alert channel, whatever its origin.
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, ALERT_NOTIFICATION_CHANNEL_NAME)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_noti)
        builder.setContentText(strDesc)
            .setContentTitle(strTitle)
            .setContentIntent(pendingIntent)
            .setStyle(NotificationCompat.BigTextStyle().bigText(strDesc))
            .setAutoCancel(true)
        // Without the notification permission it returns without posting, and no error is logged.
        if (ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Reusing an ID replaces any notification already shown under it.
        mNotificationManager.notify(notificationId, builder.build())
    }

    // Start the service in the foreground only
    private fun startForeground() {
        AppLog.info(this, "starting foreground")

        // in order to enter foreground and display a notification we must create and show a notification,
        // since our service is running in foreground mode we always show a notification for it

        unscheduleStopForegroundWhenIdle()

        val builder =
            NotificationCompat.Builder(this, DEFAULT_NOTIFICATION_CHANNEL_NAME)
        // Ongoing, so the user cannot swipe away the foreground notification while the service
        // runs in the foreground.
        builder.setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.ic_noti)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.foreground_notification_desc))
            .setChannelId(DEFAULT_NOTIFICATION_CHANNEL_NAME)
            .setOngoing(true)

        val notification: Notification = builder.build()
        // After this call the service counts as a foreground service until stopForeground runs.
        startForeground(DEFAULT_NOTIFICATION_ID, notification)
        mInForeground = true
    }

    /* EULA Activation for KNOX */

    private fun isLicenseAlreadyActivated(): Boolean {
        // As a side effect, sets bLicenseActivated when the license is active. Any exception from
        // the license manager is swallowed and yields false.
        try {
            val licenseActivationInfo =
                KnoxEnterpriseLicenseManager.getInstance(this).licenseActivationInfo
            if (licenseActivationInfo != null) {
                AppLog.info(this, "License state: " + licenseActivationInfo.state)
                if (ActivationInfo.State.ACTIVE == licenseActivationInfo.state) {
                    bLicenseActivated = true
                    return true
                }
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Starts the agent and API right away when the license is already active. Otherwise it
     * requests activation with mKnoxApiKey and starts them from the result callback.
     */
    fun activateLicense() {
        val knoxLicenseManager = KnoxEnterpriseLicenseManager.getInstance(this)
        if (isLicenseAlreadyActivated()) {
            AppLog.info(this, "starting agent/api because license is already activated")
            handleStartAgent()
            handleStartApi()
            return
        }
        AppLog.info(this, "Activating license key")

        knoxLicenseManager.activateLicense(mKnoxApiKey) { result ->
            mKnoxEulaChanged?.invoke(result)

            val errorCode = result.errorCode
            AppLog.info(this, "Received license status: ${if (result.isSuccess) "Success" else "Failure"}")

            // Success is judged by errorCode 0, not by isSuccess, which is only logged.
            if (errorCode == 0) {
                bLicenseActivated = true
                AppLog.info(this, "starting agent/api on license activation")
                handleStartAgent()
                handleStartApi()
            } else {
                // The numeric code is mapped through KnoxLicenseCode only for the log message.
                AppLog.error(this, "License error: " + KnoxLicenseCode.fromCode(errorCode))
            }
        }
    }

    /**
     * Only the Knox path can stop interception here; on the VPN path the configurator is null and
     * this does nothing.
     */
    fun stopIntercept() {
        if(mKnoxConfigurator != null) {
            AppLog.info(this, "stopping intercept via intent")
            mKnoxConfigurator!!.StopIntercept(
                ZtnaKnoxConfigurator.DEFAULT_PROFILE_NAME,
                "user"
            )
        }
    }

    /**
     * The flag is cleared whatever Stop does, so a later startAgent or handleStartAgent passes the
     * guard again.
     */
    fun stopAgent() {
        AppLog.info(this, "stopping Agent via intent")
        mAgent.Stop()
        mIsAgentStarted = false
    }

    /**
     * bLicenseActivated is set only by the Knox license checks; the generic VPN path needs no
     * license.
     */
    fun startAgent() {
        // Starts only the agent; the API is not restarted here.
        if (bLicenseActivated || mVpnConfigurator != null) {
            AppLog.info(this, "starting Agent via intent")
            handleStartAgent()
        } else {
            AppLog.info(this, "Waiting to start Agent until license is activated")
        }
    }

    /**
     * Sets the agent directly; the next value emitted by the preference collector overrides it.
     */
    fun setVerboseLogging(isVerbose : Boolean){
        mAgent.setVerboseLog(isVerbose)
    }

    /**
     * Returns the list object the service holds, not a copy; after the next change mZtaAlerts
     * points to a new list.
     */
    fun getAlertList() : ArrayList<ZtaAlert> {
        return mZtaAlerts
    }

    /**
     * Events sent before the agent has started are dropped, not queued.
     */
    fun notifyAgentEvent(event: ZtnaAgent.Event) {
        if (mIsAgentStarted) {
            mAgent.NotifyEvent(event)
        }
    }

    /**
     * Each read goes straight to the API's last stored notification; nothing is cached here.
     */
    val lastStatus: StatusNotification
        get() = mApi.mLastStatusNotification

    val lastEnrollmentStatus: EnrollmentStatusNotification
        get() = mApi.mLastEnrollmentStatusNotification

    val lastEnrollmentAuth: EnrollmentAuthRequest
        get() = mApi.mLastEnrollmentAuthRequest

    val lastUnenrollmentStatus: UnenrollmentStatusNotification
        get() = mApi.mLastUnenrollmentStatusNotification

    val lastDataplaneNotification: DataplaneNotification
        get() = mApi.mLastDataplaneNotification

    /**
     * Always enrolls with the first offered choice; with no choices the coroutine does nothing.
     */
    fun initiateEnrollment() {
        launch {
            if (mApi.mLastStatusNotification.enrollmentChoices.isNotEmpty()) {
                val command = InitiateEnrollment(
                    DEFAULT_VERSION_NUM,
                    mApi.mLastStatusNotification.enrollmentChoices[0].id,
                    ""
                )
                mApi.initiateEnrollment(command)
            }
        }
    }

    /**
     * The enrollment ID is passed through unchecked; the third command field is always empty.
     */
    fun initiateUnenrollment(strId: String) {
        launch {
            val command = InitiateUnenrollment(DEFAULT_VERSION_NUM, strId, "")
            mApi.initiateUnenrollment(command)
        }
    }

    fun initiateReEnrollment(strId: String) {
        launch {
            val command = InitiateReEnrollment(DEFAULT_VERSION_NUM, strId, "")
            mApi.initiateReEnrollment(command)
        }
    }

    fun performConfigSync(strId: String) {
        launch {
            val command = PerformConfigSync(DEFAULT_VERSION_NUM, strId)
            mApi.performConfigSync(command)
        }
    }

    /**
     * Uses the enrollment ID of the auth request that is latest when the coroutine runs, not when
     * this method is called.
     */
    fun enrollmentAuthReply(strCookie: String) {
        launch {
            val command = EnrollmentAuthReply(
                DEFAULT_VERSION_NUM,
                mApi.mLastEnrollmentAuthRequest.enrollmentId,
                strCookie
            )
            mApi.enrollmentAuthReply(command)
        }
    }

    /**
     * Replies to the first pending dataplane auth request, the same one whose URL updateAlertList
     * shows; with none pending, nothing is sent.
     */
    fun dataplaneAuthReply(strCookie: String) {
        launch {
            if (mApi.mLastDataplaneNotification.dataplaneAuthRequests.isNotEmpty()) {
                val command = DataplaneAuthReply(
                    DEFAULT_VERSION_NUM,
                    mApi.mLastDataplaneNotification.dataplaneAuthRequests[0].contextId,
                    strCookie
                )
                mApi.dataplaneAuthReply(command)
            }
        }
    }

    /**
     * Checks before each wait. For example, maxDelay 1000 and checkPeriod 250 check at remaining
     * 1000, 750, 500, 250 and 0, so up to 5 checks over 1250 ms before it returns false.
     */
    suspend fun waitForApiStatus(maxDelay: Long, checkPeriod: Long): Boolean {
        // poll until the API reports the "active" state or maxDelay runs out
        var currentDelay = maxDelay
        while (currentDelay >= 0) {
            // Only the exact state string "active" counts as ready.
            if (mApi.mLastStatusNotification.state == "active") {
                return true
            }
            delay(checkPeriod)
            currentDelay -= checkPeriod
        }
        return false
    }

    /**
     * Stored on mApi, which presumably delivers service-level events to the bound client; setting
     * it again replaces the earlier callbacks.
     */
    fun setCallbacks(callbacks: ZtnaServiceCallbacks) {
        this.mApi.mServiceCallbacks = callbacks
    }

    /** Called when a client binds to the service */
    override fun onBind(intent: Intent): IBinder {
        // Always the same local binder; it works only for clients in the same process.
        return mZtnaBinder
    }

    /**
     * Interceptor start and stop callbacks only log; they change neither alerts nor foreground
     * state.
     */
    override fun OnInterceptStarted() {
        AppLog.info(this, "intercept started")
    }

    override fun OnInterceptStopped() {
        AppLog.info(this, "intercept stopped")
    }

    /** Local binder giving bound clients access to the Service */
    inner class ZtnaBinder : Binder() {
        /**
         * Gives in-process clients the live service instance, so they call its public methods
         * directly.
         */
        fun getService(): ZtnaService = this@ZtnaService
    }
}
