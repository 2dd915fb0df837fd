/*
 * Shows the detail screen for one enrollment: an alert card, a config sync card, an unenroll card,
 * a configuration card and four statistics tables, all filled from the bound ZtnaService's latest
 * status snapshot. onCreateView takes the service from MainActivity and the enrollment id from the
 * fragment arguments, builds every card, then fills the tables. It also registers service
 * callbacks and an alert-change listener, which feed later updates back into the same views. The
 * cached last sync success time, the fail count and the button-pressed flag are shared between the
 * sync button handler and checkConfigSync, which compares them with each status notification to
 * decide which toast to show. Every read of enrollment data goes through getEnrollmentForId, which
 * falls back to a default Enrollment when the id is not found.
 */
package com.cisco.secureclient.zta.ui.enrollment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cisco.common.logging.AppLog
import com.cisco.common.utility.CustomTabsUtility
import com.cisco.common.utility.DateTimeUtility
import com.cisco.common.utility.FragmentHelper
import com.cisco.secureclient.zta.MainActivity
import com.cisco.secureclient.zta.R
import com.cisco.secureclient.zta.ZtaAlert
import com.cisco.secureclient.zta.ZtaAlertOrigin
import com.cisco.secureclient.zta.agent.ZtnaAgent
import com.cisco.secureclient.zta.api.DataplaneNotification
import com.cisco.secureclient.zta.api.Enrollment
import com.cisco.secureclient.zta.api.EnrollmentAuthRequest
import com.cisco.secureclient.zta.api.EnrollmentStatus
import com.cisco.secureclient.zta.api.StatusNotification
import com.cisco.secureclient.zta.api.UnenrollmentStatus
import com.cisco.secureclient.zta.api.UnenrollmentStatusNotification
import com.cisco.secureclient.zta.api.UnenrollmentSubStatus
import com.cisco.secureclient.zta.api.ZtnaServiceCallbacks
import com.cisco.secureclient.zta.databinding.FragmentEnrollmentBinding
import com.cisco.secureclient.zta.service.ZtnaService
import com.cisco.secureclient.zta.ui.WebViewActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicatorSpec
import com.google.android.material.progressindicator.IndeterminateDrawable

/**
 * The screen is rebuilt from the service snapshot on creation and on swipe-to-refresh; between
 * those, only the alert card and config sync card change, through service callbacks.
 */
class EnrollmentFragment : Fragment() {
    /**
     * Set in onCreateView; the non-null getter below is the only way the rest of the class reads
     * it.
     */
    private var _binding: FragmentEnrollmentBinding? = null
    private lateinit var mService: ZtnaService
    /**
     * Replaced as a whole, first from getAlertList and later by the service's alert-change lambda;
     * setAlertCardValues reads only this list.
     */
    private var mZtaAlerts: ArrayList<ZtaAlert> = arrayListOf()
    private lateinit var mTlGeneralStats: TableLayout
    private lateinit var mTlConfigSyncStats: TableLayout
    private lateinit var mTlCumulativeStats: TableLayout
    private lateinit var mTlCertificateStats: TableLayout
    private lateinit var alertTitleView: TextView
    private lateinit var alertDescView: TextView
    private lateinit var alertButton: MaterialButton
    private lateinit var configSyncDescView: TextView
    private lateinit var configSyncButton: MaterialButton
    private lateinit var unenrollButton: MaterialButton
    /**
     * A value of 0 means no successful sync has been seen yet; checkConfigSync treats that case
     * specially.
     */
    private var mLastConfigSyncSuccessTime: Long = 0
    /**
     * Baseline for spotting a new failure: only a reported count above this value produces a
     * failure toast.
     */
    private var mLastConfigSyncFailCnt: Int = 0
    /**
     * Set only by the sync button, so syncs the user did not request never produce a toast.
     */
    private var mConfigSyncButtonPressed = false

    /**
     * Throws a NullPointerException if used before onCreateView has inflated the layout.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        _binding = FragmentEnrollmentBinding.inflate(inflater, container, false)
        val root: View = binding.root

        // The fragment expects to be hosted by MainActivity; the cast throws otherwise.
        val activity = activity as MainActivity
        // If the service is not bound yet, the bare inflated layout is returned with no text,
        // listeners or statistics set.
        if (activity.mBound) {
            mService = activity.mService
        } else {
            AppLog.error(this, "ZtnaService hasn't been bound to MainActivity yet")
            return root
        }

        // Retrieve the enrollment ID passed into this fragment
        val strId = arguments?.getString("enrollment_id")
        // Without an id there is no enrollment to show, so setup stops here and the layout stays
        // unfilled.
        if (strId == null) {
            AppLog.error(this, "Enrollment ID not passed to Enrollment Fragment")
            return root
        }

        // Set up the ZTA alert component
        alertTitleView = binding.alertCard.tvZtaTitle
        alertDescView = binding.alertCard.tvZtaDesc
        val alertIconView = binding.alertCard.ivZtaIcon
        alertButton = binding.alertCard.bZta
        // The arrow is hidden and the card made non-clickable so that only the card's button
        // responds to taps; the same is done for every card below.
        binding.alertCard.ivZtaArrow.visibility = View.GONE
        binding.alertCard.mcvZta.isClickable = false

        // Registering here lets the callbacks capture strId, so every later notification is
        // checked against this fragment's enrollment.
        addServiceCallbacks(strId)

        alertTitleView.text = getString(R.string.alert_card_title)
        alertDescView.text = getString(R.string.alert_card_desc)
        alertButton.text = getString(R.string.alert_card_button)

        // The !! throws if the drawable resource cannot be loaded.
        alertIconView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.error)!!)

        // Takes a one-time snapshot of the alerts; later changes come through mAlertsChanged set
        // in addServiceCallbacks.
        mZtaAlerts = mService.getAlertList()
        setAlertCardValues()

        // Set up the config sync card
        val loadingSpinnerSpec = CircularProgressIndicatorSpec(requireContext(), null, 0,
            com.google.android.material.R.style.Widget_Material3_CircularProgressIndicator_ExtraSmall)
        // This single spinner drawable is shared by the config sync and unenroll buttons.
        loadingSpinnerSpec.indicatorColors = intArrayOf(ContextCompat.getColor(requireContext(), R.color.blue_4))
        val loadingSpinner = IndeterminateDrawable.createCircularDrawable(requireContext(), loadingSpinnerSpec)

        val configSyncTitleView = binding.configSyncCard.tvZtaTitle
        configSyncDescView = binding.configSyncCard.tvZtaDesc
        val configSyncIconView = binding.configSyncCard.ivZtaIcon
        configSyncButton = binding.configSyncCard.bZta
        binding.configSyncCard.ivZtaArrow.visibility = View.GONE
        binding.configSyncCard.mcvZta.isClickable = false

        configSyncTitleView.text = getString(R.string.config_sync_title)
        configSyncDescView.text = getString(R.string.config_sync_desc)
        configSyncButton.text = getString(R.string.config_sync_button)

        configSyncIconView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.refresh)!!)

        // Seeds the cache from the current snapshot, so the first status notification is compared
        // with what is already shown rather than with zero. An unknown id yields default
        // Enrollment values here.
        val enrollmentById = getEnrollmentForId(strId)
        mLastConfigSyncSuccessTime = enrollmentById.configSyncStatus.lastConfigSyncSuccess
        mLastConfigSyncFailCnt = enrollmentById.configSyncStatus.failCntSinceLastSyncSuccess
        // Also clears the button icon, so the card starts without a spinner.
        setConfigSyncSuccessTime(mLastConfigSyncSuccessTime)

        configSyncButton.setOnClickListener {
            // The flag is set before the request so the notification that reports the result can
            // toast. The spinner is cleared by setConfigSyncSuccessTime on success or by
            // checkConfigSync on a new failure.
            mConfigSyncButtonPressed = true
            configSyncButton.icon = loadingSpinner

            mService.performConfigSync(strId)
        }

        // Is the certificate in an invalid state?
        if (mService.isCertInvalid(enrollmentById.certificateStatus.certificateState)) {
            // Disabling the button and dropping its icon stops manual syncs while the certificate
            // state counts as invalid; the alert-change listener repeats this check later.
            configSyncButton.isEnabled = false
            configSyncButton.icon = null
        }

        // Set up the unenroll card
        val unenrollTitleView = binding.unenrollCard.tvZtaTitle
        val unenrollDescView = binding.unenrollCard.tvZtaDesc
        val unenrollIconView = binding.unenrollCard.ivZtaIcon
        unenrollButton = binding.unenrollCard.bZta
        binding.unenrollCard.ivZtaArrow.visibility = View.GONE
        binding.unenrollCard.mcvZta.isClickable = false

        unenrollTitleView.text = getString(R.string.unenroll_title)
        unenrollDescView.text = getString(R.string.unenroll_desc)
        unenrollButton.text = getString(R.string.unenroll_title)
        unenrollIconView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.unenroll)!!)

        unenrollButton.setOnClickListener {
            // The spinner shows while the confirmation dialog is open.
            unenrollButton.icon = loadingSpinner

            // Display a notification dialog before initiating the unenrollment
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.unenroll_title))
                .setOnDismissListener {
                    // The dismiss listener runs however the dialog closes, so the spinner is
                    // cleared on confirm, cancel or back press. After a confirm, the unenroll
                    // status callback clears it again.
                    unenrollButton.icon = null
                }
                .setMessage(getString(R.string.unenroll_dialog))
                .setPositiveButton(getString(R.string.unenroll_title)) { _, _ ->
                    mService.initiateUnenrollment(strId)
                }
                .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                    dialog.dismiss()
                    unenrollButton.icon = null
                }
                .show()
        }

        // Set up the configuration card
        val configurationTitleView = binding.configurationCard.tvZtaTitle
        val configurationDescView = binding.configurationCard.tvZtaDesc
        val configurationIconView = binding.configurationCard.ivZtaIcon
        val configurationButton = binding.configurationCard.bZta
        binding.configurationCard.ivZtaArrow.visibility = View.GONE
        binding.configurationCard.mcvZta.isClickable = false

        configurationTitleView.text = getString(R.string.configuration_title)
        configurationDescView.text = getString(R.string.configuration_desc)
        configurationButton.text = getString(R.string.configuration_button)

        configurationIconView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.list_checks)!!)

        configurationButton.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("enrollment_id", strId)
            // The configuration screen receives the same id under the same argument key this
            // fragment reads.
            findNavController().navigate(R.id.navigation_configuration, bundle)
        }

        // Define the statistics table layouts
        mTlCertificateStats = binding.tlCertificateStats
        mTlConfigSyncStats = binding.tlConfigSyncStats
        mTlCumulativeStats = binding.tlCumulativeStats
        mTlGeneralStats = binding.tlGeneralStats

        setStatistics(strId, inflater)

        // Allow swipe-to-refresh
        val swipeRefreshLayout: SwipeRefreshLayout = binding.enrollmentRefresh
        swipeRefreshLayout.setOnRefreshListener {
            // The tables are cleared first because setStatistics only appends; without this, every
            // refresh would duplicate all the rows.
            mTlCertificateStats.removeAllViews()
            mTlCumulativeStats.removeAllViews()
            mTlGeneralStats.removeAllViews()
            mTlConfigSyncStats.removeAllViews()
            setStatistics(strId, inflater)
            // The sync description is redrawn from the cached time, not re-read from the service,
            // so only checkConfigSync moves that time forward.
            setConfigSyncSuccessTime(mLastConfigSyncSuccessTime)
            // Stops the pull-down indicator; the rebuild above runs synchronously, so it is
            // already done at this point.
            swipeRefreshLayout.setRefreshing(false)
        }

        return root
    }

    /**
     * Registers one callback object and the alert-change lambda with the service. Every branch
     * that touches views or navigation checks isAdded first, because notifications can arrive
     * after the fragment has left the screen.
     */
    private fun addServiceCallbacks(strId: String) {
        // Set service callbacks
        mService.setCallbacks(object : ZtnaServiceCallbacks {
            override fun onStatusNotificationCB(statusNotification: StatusNotification) {
                if (isAdded) {
                    // Every status notification triggers a config sync comparison, whether or not
                    // a sync was requested.
                    checkConfigSync(strId)
                }
            }

            override fun onUnenrollmentStatusNotificationCB(unenrollmentStatus: UnenrollmentStatusNotification) {
                // Started with Success is an intermediate step, so it returns without resetting
                // the button icon.
                if (unenrollmentStatus.status == UnenrollmentStatus.Started &&
                    unenrollmentStatus.substatus === UnenrollmentSubStatus.Success)
                {
                    return
                } else if (isAdded &&
                    unenrollmentStatus.status == UnenrollmentStatus.Complete &&
                    unenrollmentStatus.substatus === UnenrollmentSubStatus.Success)
                {
                    // Navigation happens before the toast; requireContext still works because the
                    // fragment is added at this point.
                    findNavController().navigate(R.id.navigation_home)
                    Toast.makeText(requireContext(), "Unenrolled", Toast.LENGTH_SHORT).show()
                } else {
                    // Any other combination, including a completion that arrives while the
                    // fragment is not added, is logged.
                    AppLog.error(this,"Unenroll failed with error: " + unenrollmentStatus.substatus)
                }

                // Reset the unenroll button icon
                unenrollButton.icon = null
            }

            override fun onEnrollmentAuthRequestCB(enrollmentAuthRequest: EnrollmentAuthRequest) {
                // The start URL is only checked for being non-empty; the intent carries no URL or
                // extras. After launching, this fragment navigates home. The launch and navigation
                // need an attached fragment, so a request after the user left is not acted on.
                if (!isAdded) {
                    return
                } else if (enrollmentAuthRequest.startUrl.isNotEmpty()) {
                    val webviewIntent = Intent(activity, WebViewActivity::class.java)
                    startActivity(webviewIntent)
                    findNavController().navigate(R.id.navigation_home)
                } else {
                    AppLog.error(this,"The start URL doesn't exist in the auth request")
                    return
                }
            }

            override fun onDataplaneNotificationCB(dataplaneNotification: DataplaneNotification) {
                if (isAdded) {
                    // A dataplane notification only redraws the card from the cached mZtaAlerts;
                    // the list itself is replaced by mAlertsChanged.
                    setAlertCardValues()
                }
            }
        })

        // The alert card needs to update based on changes in alerts
        mService.mAlertsChanged = { alerts ->
            mZtaAlerts = alerts
            FragmentHelper.dispatchOnMainThread {
                // isAdded is checked when the posted block runs, not when the alert change
                // arrives.
                if (isAdded) {
                    setAlertCardValues()

                    // Disable the config sync button while the certificate is invalid
                    val enrollmentById = getEnrollmentForId(strId)
                    // The enrollment is looked up again so the check uses the latest certificate
                    // state in the service snapshot.
                    if (mService.isCertInvalid(enrollmentById.certificateStatus.certificateState)) {
                        configSyncButton.isEnabled = false
                        configSyncButton.icon = null
                    }
                }
            }
        }
    }

    /**
     * Builds four lists of value and label pairs from the enrollment and the service's last
     * status, then inflates one row per pair into each table. It only adds rows, so callers must
     * clear the tables before calling it again.
     */
    private fun setStatistics(strId: String, inflater: LayoutInflater) {
        val enrollmentById = getEnrollmentForId(strId)

        // Ten fixed rows, with UDP and TCP alternating for each kind of flow count.
        val cumulativeStatsList = arrayListOf(
            EnrollmentInfo(enrollmentById.dataplaneStatus.activeFlowCntUdp.toString(), getString(R.string.active_udp)),
            EnrollmentInfo(enrollmentById.dataplaneStatus.activeFlowCntTcp.toString(), getString(R.string.active_tcp)),
            EnrollmentInfo(enrollmentById.dataplaneStatus.flowCntUdp.toString(), getString(R.string.udp_flows)),
            EnrollmentInfo(enrollmentById.dataplaneStatus.flowCntTcp.toString(), getString(R.string.tcp_flows)),
            EnrollmentInfo(enrollmentById.dataplaneStatus.allowedFlowCntUdp.toString(), getString(R.string.allowed_udp)),
            EnrollmentInfo(enrollmentById.dataplaneStatus.allowedFlowCntTcp.toString(), getString(R.string.allowed_tcp)),
            EnrollmentInfo(enrollmentById.dataplaneStatus.blockedFlowCntUdp.toString(), getString(R.string.blocked_udp)),
            EnrollmentInfo(enrollmentById.dataplaneStatus.blockedFlowCntTcp.toString(), getString(R.string.blocked_tcp)),
            EnrollmentInfo(enrollmentById.dataplaneStatus.authenticatedFlowCntUdp.toString(), getString(R.string.auth_udp)),
            EnrollmentInfo(enrollmentById.dataplaneStatus.authenticatedFlowCntTcp.toString(), getString(R.string.auth_tcp)))

        // Initialize the certificate statistics list with the required values, then
        // add any non-required values
        val certificateStatsList = arrayListOf(
            EnrollmentInfo(enrollmentById.certificateStatus.certificateState.toString(), getString(R.string.cert_state)),
            EnrollmentInfo(enrollmentById.certificateStatus.certificateRenewalStatus.toString() , getString(R.string.cert_renewal_status)),
            EnrollmentInfo(DateTimeUtility.getEpochTime(enrollmentById.certificateStatus.certificateExpirationTime) , getString(R.string.cert_expiration_time)),
            EnrollmentInfo(enrollmentById.certificateStatus.certificateUrns.orgId, getString(R.string.cert_urn_org_id)),
            EnrollmentInfo(enrollmentById.certificateStatus.certificateUrns.userId, getString(R.string.cert_urn_user_id)),
            EnrollmentInfo(enrollmentById.certificateStatus.certificateUrns.ztnaDeviceId, getString(R.string.cert_urn_ztna_device_id)),
            EnrollmentInfo(enrollmentById.certificateStatus.certificateUrns.userName, getString(R.string.cert_urn_user_name)))

        // Optional rows: the last renewal time appears only when it is nonzero and the failed
        // count only when it is positive, so this table has 7 to 9 rows.
        if (enrollmentById.certificateStatus.lastRenewalAttemptTime != 0L) {
            val stat = EnrollmentInfo(DateTimeUtility.getEpochTime(enrollmentById.certificateStatus.lastRenewalAttemptTime), getString(R.string.cert_last_renewal))
            certificateStatsList.add(stat)
        }
        if (enrollmentById.certificateStatus.failedRenewalAttemptCnt > 0) {
            val stat = EnrollmentInfo(
                enrollmentById.certificateStatus.failedRenewalAttemptCnt.toString(), getString(
                R.string.cert_failed_attempts))
            certificateStatsList.add(stat)
        }

        // General connectivity statistics
        val ztaInfoList = arrayListOf(
            EnrollmentInfo(enrollmentById.dataplaneStatus.serverConnectivity.toString(), getString(R.string.server_connectivity)),
            EnrollmentInfo(mService.lastStatus.interceptorConnectivity.toString(), getString(R.string.interceptor_status)))

        val configSyncStatsList = arrayListOf(
            EnrollmentInfo(enrollmentById.configSyncStatus.serverConnectivity.toString(), getString(R.string.server_connectivity)),
            EnrollmentInfo(enrollmentById.configSyncStatus.configSyncIntervalMin.toString(), getString(R.string.sync_interval)),
            EnrollmentInfo(DateTimeUtility.getEpochTime(enrollmentById.configSyncStatus.lastConfigSyncSuccess), getString(R.string.last_successful_sync))
            )

        // A zero fail count adds no row, so the table has 3 rows after a clean sync and 4
        // otherwise.
        if (enrollmentById.configSyncStatus.failCntSinceLastSyncSuccess != 0) {
            val stat = EnrollmentInfo(enrollmentById.configSyncStatus.failCntSinceLastSyncSuccess.toString(), getString(
                R.string.sync_failed_attempts))
            configSyncStatsList.add(stat)
        }

        // Postfix increment tests the old value: the rows at index 0, 1 and 2 test 0, 1 and 2, so
        // only the second row is shaded, and with 4 rows the second and fourth are shaded.
        var statCount = 0
        for (stat in configSyncStatsList) {
            // With a null parent the layout parameters from the row's root are not applied; the
            // table supplies its own defaults on addView.
            val enrollmentInfoItem = inflater.inflate(R.layout.enrollment_info_item, null)
            val statLabel = enrollmentInfoItem.findViewById<TextView>(R.id.tv_info_label)
            val statValue = enrollmentInfoItem.findViewById<TextView>(R.id.tv_info_value)
            statLabel.text = stat.label
            statValue.text = stat.value
            // Values and labels wrap to at most two lines.
            statValue.maxLines = 2
            statLabel.maxLines = 2

            // Shade every other entry
            if (statCount++ % 2 != 0) {
                enrollmentInfoItem.setBackgroundResource(R.color.backgroundAltVariant)
            }

            // Add the stats to the table
            mTlConfigSyncStats.addView(enrollmentInfoItem)
        }

        // Resetting the counter means the first row of every table is unshaded.
        statCount = 0
        for (stat in certificateStatsList) {
            val enrollmentInfoItem = inflater.inflate(R.layout.enrollment_info_item, null)
            val statLabel = enrollmentInfoItem.findViewById<TextView>(R.id.tv_info_label)
            val statValue = enrollmentInfoItem.findViewById<TextView>(R.id.tv_info_value)
            statLabel.text = stat.label
            statValue.text = stat.value
            statValue.maxLines = 2
            statLabel.maxLines = 2

            // Shade every other entry
            if (statCount++ % 2 != 0) {
                enrollmentInfoItem.setBackgroundResource(R.color.backgroundAltVariant)
            }

            // Add the stats to the table
            mTlCertificateStats.addView(enrollmentInfoItem)
        }

        statCount = 0
        for (stat in cumulativeStatsList) {
            val enrollmentInfoItem = inflater.inflate(R.layout.enrollment_info_item, null)
            val statLabel = enrollmentInfoItem.findViewById<TextView>(R.id.tv_info_label)
            val statValue = enrollmentInfoItem.findViewById<TextView>(R.id.tv_info_value)
            statLabel.text = stat.label
            statValue.text = stat.value
            statValue.maxLines = 2
            statLabel.maxLines = 2
            // Only the cumulative table's labels get an end ellipsis when they overflow two lines.
            statLabel.ellipsize = TextUtils.TruncateAt.END

            // Shade every other entry
            if (statCount++ % 2 != 0) {
                enrollmentInfoItem.setBackgroundResource(R.color.backgroundAltVariant)
            }

            // Add the stats to the table
            mTlCumulativeStats.addView(enrollmentInfoItem)
        }

        statCount = 0
        for (stat in ztaInfoList) {
            val enrollmentInfoItem = inflater.inflate(R.layout.enrollment_info_item, null)
            val statLabel = enrollmentInfoItem.findViewById<TextView>(R.id.tv_info_label)
            val statValue = enrollmentInfoItem.findViewById<TextView>(R.id.tv_info_value)
            statLabel.text = stat.label
            statValue.text = stat.value
            statValue.maxLines = 2
            statLabel.maxLines = 2

            // Shade every other entry
            if (statCount++ % 2 != 0) {
                enrollmentInfoItem.setBackgroundResource(R.color.backgroundAltVariant)
            }

            // Add the stats to the table
            mTlGeneralStats.addView(enrollmentInfoItem)
        }
    }

    /**
     * Handles three cases from mZtaAlerts: empty hides the card; one alert gets its own text and
     * action; several show generic text with a button that opens the alert sheet. It is also
     * called from the dataplane and alert-change callbacks.
     */
    fun setAlertCardValues() {
        val alertCard = binding.alertCard

        if (mZtaAlerts.isNotEmpty()) {
            alertCard.mcvZta.visibility = View.VISIBLE
        } else {
            alertCard.mcvZta.visibility = View.GONE
        }

        if (mZtaAlerts.size == 1) {
            // Auth and Orphan alerts show fixed orphaned-state strings instead of the alert's own
            // title and description.
            if (mZtaAlerts[0].origin == ZtaAlertOrigin.Auth || mZtaAlerts[0].origin == ZtaAlertOrigin.Orphan) {
                alertTitleView.text = getString(R.string.orphaned_title)
                alertDescView.text = getString(R.string.orphaned_desc)
            } else {
                alertTitleView.text = mZtaAlerts[0].title
                alertDescView.text = mZtaAlerts[0].description
            }

            // An empty label leaves the button with whatever text it already had.
            if (mZtaAlerts[0].buttonLabel.isNotEmpty()) {
                alertButton.text = mZtaAlerts[0].buttonLabel
            }

            // The listener reads mZtaAlerts[0] when tapped, not when set, so it acts on the list
            // current at tap time.
            alertButton.setOnClickListener {
                // If we're in an orphaned state, the alert button attempts re-enrollment
                if (mZtaAlerts[0].origin == ZtaAlertOrigin.Orphan) {
                    // Re-enrollment uses the first enrollment in the last status, not this
                    // fragment's id, and is skipped while an enrollment is already in the Started
                    // state.
                    if (mService.lastStatus.enrollments.isNotEmpty() &&
                        mService.lastEnrollmentStatus.status != EnrollmentStatus.Started)
                    {
                        mService.initiateReEnrollment(mService.lastStatus.enrollments[0].id)
                    } else {
                        AppLog.error(this,"Attempted re-enrollment, but no enrollments exist")
                    }
                } else if (mZtaAlerts[0].origin == ZtaAlertOrigin.Auth) {
                    if (mService.lastDataplaneNotification.dataplaneAuthRequests.isNotEmpty()) {
                        // Unlike the enrollment auth launch in the callbacks, this launch adds the
                        // new-task flag and a dataplane extra set to true.
                        val webviewIntent = Intent(activity, WebViewActivity::class.java)
                        webviewIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        webviewIntent.putExtra("dataplane", true)
                        startActivity(webviewIntent)
                    } else {
                        AppLog.error(this,"Attempted step-up auth, but no auth requests exist")
                    }
                } else if (mZtaAlerts[0].origin == ZtaAlertOrigin.Vpn) {
                    // Vpn and Knox alerts need no URL; the tap only reports the matching
                    // interceptor event to the agent.
                    mService.notifyAgentEvent(ZtnaAgent.Event.VpnInterceptorEnabled)
                } else if (mZtaAlerts[0].origin == ZtaAlertOrigin.Knox) {
                    mService.notifyAgentEvent(ZtnaAgent.Event.KnoxInterceptorEnabled)
                } else {
                    // Every other origin opens the alert's URL in a custom tab.
                    CustomTabsUtility.launchUrl(mZtaAlerts[0].url, activity as MainActivity)
                }
            }

            // If the alert does not have any action, don't display the alert button
            if (mZtaAlerts[0].url.isEmpty() && mZtaAlerts[0].origin != ZtaAlertOrigin.Orphan && mZtaAlerts[0].origin != ZtaAlertOrigin.Vpn
                    && mZtaAlerts[0].origin != ZtaAlertOrigin.Knox) {
                // Auth alerts with an empty url also lose the button, since the step-up page
                // opens at that same url.
                alertButton.visibility = View.GONE
            } else {
                alertButton.visibility = View.VISIBLE
            }
        } else if (mZtaAlerts.isNotEmpty()) {
            // If there are multiple alerts, display them in a bottom sheet
            alertTitleView.text = getString(R.string.alert_card_title)
            alertDescView.text = getString(R.string.alert_card_desc)
            alertButton.text = getString(R.string.alert_card_button)

            alertButton.setOnClickListener(View.OnClickListener {
                (activity as MainActivity).showAlertSheet()
            })

            alertButton.visibility = View.VISIBLE
        }
    }

    /**
     * Puts the base description and a formatted last-sync line on two lines, and clears the button
     * spinner so a finished sync stops the loading indicator.
     */
    private fun setConfigSyncSuccessTime(epochTime: Long) {
        configSyncDescView.text = getString(R.string.config_sync_desc) + "\n" +
                getString(R.string.last_config_sync_time, DateTimeUtility.getEpochTime(epochTime, true))
        configSyncButton.icon = null
    }

    /**
     * Value comes first and label second; every positional construction in this class passes them
     * in that order.
     */
    data class EnrollmentInfo (
        val value: String = "",
        val label: String = "",
    )

    /**
     * Compares the service's latest values with the cached ones, and a new success wins over a
     * failure in the same notification. Example: cached success time 100, reported 160, so the
     * time is shown and, if the button was pressed, a success toast appears. Cached fail count 2,
     * reported 3, so the failure toast appears once; a second report of 3 shows nothing.
     * A newer success also takes the reported fail count, which the agent restarts at 0.
     */
    private fun checkConfigSync(strId: String) {
        val enrollmentById = getEnrollmentForId(strId)

        // Update the displayed time when a newer successful sync is reported, or when the
        // first successful sync time becomes available
        if (enrollmentById.configSyncStatus.lastConfigSyncSuccess > mLastConfigSyncSuccessTime ||
            (mLastConfigSyncSuccessTime.toInt() == 0 && enrollmentById.configSyncStatus.lastConfigSyncSuccess.toInt() != 0))
        {
            // Set the last success sync time
            mLastConfigSyncSuccessTime = enrollmentById.configSyncStatus.lastConfigSyncSuccess
            // Taking the reported count here resets the failure baseline, so only failures after
            // this success can trigger the failure toast.
            mLastConfigSyncFailCnt = enrollmentById.configSyncStatus.failCntSinceLastSyncSuccess
            setConfigSyncSuccessTime(mLastConfigSyncSuccessTime)

            if (mConfigSyncButtonPressed) {
                Toast.makeText(requireContext(), getString(R.string.config_sync_success),
                    Toast.LENGTH_SHORT).show()
                mConfigSyncButtonPressed = false
            }
        } else if (enrollmentById.configSyncStatus.failCntSinceLastSyncSuccess > mLastConfigSyncFailCnt) {
            // Set the new value for the fail count so we don't repeatedly report the same failure
            mLastConfigSyncFailCnt = enrollmentById.configSyncStatus.failCntSinceLastSyncSuccess

            if (mConfigSyncButtonPressed) {
                Toast.makeText(requireContext(), getString(R.string.config_sync_unsuccessful),
                    Toast.LENGTH_SHORT).show()
                // Only the failure path clears the spinner here; on success
                // setConfigSyncSuccessTime above does it.
                configSyncButton.icon = null
                mConfigSyncButtonPressed = false
            }
        }
    }

    /**
     * Scans the service's latest enrollments on every call, so each caller sees the current
     * snapshot. If nothing matches, it logs and returns a default Enrollment, and callers show its
     * default fields instead of failing.
     */
    private fun getEnrollmentForId(strId: String) : Enrollment {
        for (enrollment in mService.lastStatus.enrollments) {
            if (enrollment.id == strId) {
                return enrollment
            }
        }

        AppLog.error(this, "Enrollment ID passed to EnrollmentFragment not found in current enrollments.")
        return Enrollment()
    }
}
