/*
 * Shows the home screen of the ZTNA client: a one-item enrollment list, an alert card with one
 * action button, and a status picture. It only wires itself up when the hosting MainActivity is
 * already bound to ZtnaService; it then reuses that service for all state. onCreateView reads the
 * alert list synchronously and launches initEnrollmentStatus on Dispatchers.Default. That method
 * registers the service callbacks and waits for the API connection before the first status
 * refresh. After that, service callbacks and alert changes rewrite slot 0 of mEnrollments and ask
 * the adapter to redraw it, with view work routed through FragmentHelper.dispatchOnMainThread.
 */
package com.cisco.secureclient.zta.ui.home

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.cisco.common.logging.AppLog
import com.cisco.common.utility.FragmentHelper
import com.cisco.secureclient.zta.MainActivity
import com.cisco.secureclient.zta.R
import com.cisco.secureclient.zta.ZtaAlert
import com.cisco.secureclient.zta.ZtaAlertOrigin
import com.cisco.secureclient.zta.ZtnaAppConfig
import com.cisco.secureclient.zta.agent.ZtnaAgent
import com.cisco.secureclient.zta.api.EnrollmentAuthRequest
import com.cisco.secureclient.zta.api.EnrollmentStatus
import com.cisco.secureclient.zta.api.EnrollmentStatusNotification
import com.cisco.secureclient.zta.api.EnrollmentSubStatus
import com.cisco.secureclient.zta.api.UnenrollmentStatus
import com.cisco.secureclient.zta.api.UnenrollmentStatusNotification
import com.cisco.secureclient.zta.api.UnenrollmentSubStatus
import com.cisco.secureclient.zta.api.ZtnaServiceCallbacks
import com.cisco.secureclient.zta.databinding.FragmentHomeBinding
import com.cisco.secureclient.zta.databinding.ZtaCardBinding
import com.cisco.secureclient.zta.knox.ZtnaKnoxConfigurator
import com.cisco.secureclient.zta.service.ZtnaService
import com.cisco.secureclient.zta.ui.WebViewActivity
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicatorSpec
import com.google.android.material.progressindicator.IndeterminateDrawable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext

class HomeFragment : Fragment(), CoroutineScope {

    /**
     * Coroutines started with launch run on Dispatchers.Default, so work started here must not
     * touch views directly; UI changes below are wrapped in FragmentHelper.dispatchOnMainThread.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Default

    private var _binding: FragmentHomeBinding? = null
    /**
     * Throws if read before onCreateView inflates the layout or after onDestroyView clears it.
     */
    private val binding get() = _binding!!
    /**
     * The adapter holds this same list object, so writes to index 0 followed by
     * notifyItemChanged(0) are what change the card. Every status method assumes
     * initEnrollmentStatus has already put one element here.
     */
    private val mEnrollments = ArrayList<Enrollment>()

    private lateinit var mEnrollmentAdapter: EnrollmentsRecyclerAdapter
    private var mBound: Boolean = false

    /**
     * Only assigned when the activity is bound; if onCreateView returns early, any access throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mService: ZtnaService

    private lateinit var mZtaAlertCard : ZtaCardBinding
    private lateinit var mAlertCard : MaterialCardView

    /**
     * Replaced wholesale, first from getAlertList in onCreateView and later by the mAlertsChanged
     * callback; never mutated in place here.
     */
    private var mZtaAlerts : ArrayList<ZtaAlert> = arrayListOf()

    /**
     * Registered when the fragment is constructed, as the Activity Result API requires. On return
     * from the notification settings screen, the status card is only recomputed if
     * POST_NOTIFICATIONS is now granted.
     */
    internal val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
        if(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            setEnrollmentStatus()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        val root: View = binding.root
        val activity = requireActivity() as MainActivity
        // Without a bound service, the fragment shows the bare layout with no adapter, listeners
        // or status loading.
        if (activity.mBound) {
            mBound = true
            mService = activity.mService
        } else {
            return root
        }
        binding.rvEnrollment.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL,false)

        mEnrollmentAdapter = EnrollmentsRecyclerAdapter(mEnrollments)
        binding.rvEnrollment.adapter = mEnrollmentAdapter

        // Builds an extra-small indeterminate spinner drawable that is placed on an action button
        // as its icon while a click is being handled.
        val loadingSpinnerSpec = CircularProgressIndicatorSpec(
            requireContext(),
            null,
            0,
            com.google.android.material.R.style.Widget_Material3_CircularProgressIndicator_ExtraSmall
        )
        loadingSpinnerSpec.indicatorColors = intArrayOf(
                ContextCompat.getColor(requireContext(), R.color.background))
        val loadingSpinner = IndeterminateDrawable.createCircularDrawable(requireContext(), loadingSpinnerSpec)

        mZtaAlertCard = binding.ztaAlertCard
        mAlertCard = mZtaAlertCard.mcvZta
        mAlertCard.isClickable = false
        mZtaAlertCard.vZtaAlertRec.visibility = View.VISIBLE
        mZtaAlertCard.ivZtaArrow.visibility = View.GONE

        // Handles one alert per click, in fixed priority: Orphan, then Auth, then Vpn, then Knox.
        // For example, with alerts [Orphan, Vpn] while an enrollment is Started, the Orphan branch
        // is skipped, Auth is absent, and the Vpn event is sent.
        mZtaAlertCard.bZta.setOnClickListener {
            mZtaAlertCard.bZta.icon = loadingSpinner

            if (mZtaAlerts.any {it.origin == ZtaAlertOrigin.Orphan}) {
                // Re-enrollment is not started while an enrollment is already running; in that
                // case control falls through to the lower-priority checks.
                if (mService.lastEnrollmentStatus.status != EnrollmentStatus.Started) {
                    if (mService.lastStatus.enrollments.isNotEmpty()) {
                        // Re-enrolls the first enrollment in the service's last status. The
                        // spinner is left on the button here; setEnrolledValues clears it when a
                        // non-success substatus arrives.
                        mService.initiateReEnrollment(mService.lastStatus.enrollments[0].id)
                    } else {
                        AppLog.error(this, "Attempted re-enrollment, but no enrollments exist")
                        mZtaAlertCard.bZta.icon = null
                    }

                    return@setOnClickListener

                }
            }

            if (mZtaAlerts.any {it.origin == ZtaAlertOrigin.Auth}) {
                if (mService.lastDataplaneNotification.dataplaneAuthRequests.isNotEmpty()) {
                    // Opens the web view in dataplane mode for the pending step-up auth.
                    // FLAG_ACTIVITY_NEW_TASK is set on the intent.
                    val webViewIntent = Intent(activity, WebViewActivity::class.java)
                    webViewIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    webViewIntent.putExtra("dataplane", true)
                    startActivity(webViewIntent)
                    mZtaAlertCard.bZta.icon = null
                } else {
                    AppLog.error(this, "Attempted step-up auth, but no auth requests exist")
                    mZtaAlertCard.bZta.icon = null
                }

                return@setOnClickListener
            }

            if (mZtaAlerts.any {it.origin == ZtaAlertOrigin.Vpn }) {
                mService.notifyAgentEvent(ZtnaAgent.Event.VpnInterceptorEnabled)
                mZtaAlertCard.bZta.icon = null
                return@setOnClickListener
            }

            if (mZtaAlerts.any {it.origin == ZtaAlertOrigin.Knox }) {
                mService.notifyAgentEvent(ZtnaAgent.Event.KnoxInterceptorEnabled)
                mZtaAlertCard.bZta.icon = null
                return@setOnClickListener
            }

            // nothing to handle
            AppLog.error(this, "Attempted to handle button click, but no actions available")
            mZtaAlertCard.bZta.icon = null
        }

        // Reads the alerts synchronously so the card is right before the first mAlertsChanged
        // callback arrives, and before initEnrollmentStatus maps them.
        mZtaAlerts = mService.getAlertList()
        showOrHideAlertCard()
        setAlertCardText()

        // Runs off the main thread because initEnrollmentStatus blocks while waiting for the API
        // connection.
        launch { initEnrollmentStatus() }

        // Opens the enrollment screen for the first enrollment id. Afterwards it asks the activity
        // for the alert sheet only when more than one alert exists and no dataplane auth request
        // is pending.
        mEnrollmentAdapter.onCardClick = setOnCardClick@{
            val bundle = Bundle()

            if (mService.lastStatus.enrollments.isEmpty()) {
                AppLog.error(this, "Attempted to navigate to enrollment, but no enrollments exist")
                return@setOnCardClick
            }

            bundle.putString("enrollment_id", mService.lastStatus.enrollments[0].id)
            findNavController().navigate(R.id.navigation_enrollment, bundle)

            val dataplaneNotification = mService.lastDataplaneNotification
            // Reads a fresh alert list from the service rather than mZtaAlerts. For example, 2
            // alerts and 0 auth requests shows the sheet, while 1 alert or any pending auth
            // request does not.
            val shouldShowSheet = mService.getAlertList().size > 1 && dataplaneNotification.dataplaneAuthRequests.isEmpty()

            if (shouldShowSheet) {
                activity.showAlertSheet()
            }
        }

        mEnrollmentAdapter.onButtonClick = setOnButtonClick@{ enrollment, actionButton ->
            actionButton.icon = loadingSpinner

            // In the Unenrolled state with no enrollment running, enrollment needs either generic
            // Android support or Knox. When neither is available, a dialog is shown instead and
            // its dismiss listener removes the spinner.
            if (enrollment.state == EnrollmentState.Unenrolled) {
                if (mService.lastEnrollmentStatus.status != EnrollmentStatus.Started) {
                    if (!ZtnaAppConfig.isGenericAndroidSupported()) {
                        if (!ZtnaKnoxConfigurator.isAvailable(requireContext())) {
                            MaterialAlertDialogBuilder(requireContext())
                                .setTitle(getString(R.string.device_configuration_error_title))
                                .setMessage(getString(R.string.device_configuration_error_desc))
                                .setOnDismissListener(DialogInterface.OnDismissListener {
                                    actionButton.icon = null
                                })
                                .setPositiveButton(getString(R.string.ok)) { dialogInterface, _ ->
                                    dialogInterface.dismiss()
                                }
                                .show()
                            return@setOnButtonClick
                        }
                    }
                    mService.initiateEnrollment()
                    return@setOnButtonClick
                }
            }
            // The Notifications state sends the user to this app's notification settings;
            // resultLauncher refreshes the status on return.
            if (enrollment.state == EnrollmentState.Notifications) {
                val intent = Intent(
                    Settings.ACTION_APP_NOTIFICATION_SETTINGS
                ).putExtra(
                    Settings.EXTRA_APP_PACKAGE,
                    requireActivity().packageName
                )

                resultLauncher.launch(intent)
            }
        }

        val iv = binding.ivStatusPic
        iv.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.girl_on_phone))
        // Posted so the measurement runs after layout, when width and height are known. For
        // example, a 400x800 view (ratio 0.5) with a 600x600 image (ratio 1.0) shows the picture,
        // while a 800x400 view (ratio 2.0) hides it.
        iv.post(Runnable {
            val viewWidth = iv.width
            val viewHeight = iv.height
            val imgWidth = iv.drawable.intrinsicWidth
            val imgHeight = iv.drawable.intrinsicHeight
            val viewRatio = viewWidth.toFloat() / viewHeight.toFloat()
            val imgRatio = imgWidth.toFloat() / imgHeight.toFloat()
            Log.d("Aspect Ratios", "ImageView: $viewRatio, Image: $imgRatio")
            // Only show the picture when the view is relatively narrower than the image
            if (viewRatio < imgRatio) {
                iv.setVisibility(View.VISIBLE)
            } else {
                iv.setVisibility(View.GONE)
            }
        })

        return root
    }

    /**
     * Must run on the main thread; initEnrollmentStatus dispatches it there. Each enrollment
     * callback is ignored once the fragment is no longer added, because those handlers use
     * resources, dialogs or activities.
     */
    private fun addServiceCallbacks() {
        mService.setCallbacks(object : ZtnaServiceCallbacks {
            override fun onEnrollmentStatusNotificationCB(enrollmentStatus: EnrollmentStatusNotification) {
                if(isAdded) {
                    setEnrolledValues()
                }
            }

            override fun onUnenrollmentStatusNotificationCB(unenrollmentStatus: UnenrollmentStatusNotification) {
                if(isAdded) {
                    setUnenrolledValues()
                }
            }

            // Opens the web view without the dataplane extra when the auth request carries a start
            // URL; an empty URL is only logged.
            override fun onEnrollmentAuthRequestCB(enrollmentAuthRequest: EnrollmentAuthRequest) {
                if(!isAdded) {
                    return
                } else if(enrollmentAuthRequest.startUrl.isNotEmpty()) {
                    val webViewIntent = Intent(activity, WebViewActivity::class.java)
                    startActivity(webViewIntent)
                } else {
                    AppLog.error(this, "The start URL doesn't exist in the auth request")
                }
            }
        })

        // Stores the new list before anything else, so setEnrollmentStatus and the card updates
        // all see the same alerts.
        mService.mAlertsChanged = {
            alerts -> mZtaAlerts = alerts

            if(isAdded) {
                setEnrollmentStatus()
            }

            showOrHideAlertCard()
            FragmentHelper.dispatchOnMainThread { setAlertCardText() }
        }
    }

    /**
     * The card is shown when at least one alert has one of the four origins the button can handle.
     * Any other alert alone, or an empty list, hides it.
     */
    private fun showOrHideAlertCard() {
        if (mZtaAlerts.any {it.origin == ZtaAlertOrigin.Orphan ||
                    it.origin == ZtaAlertOrigin.Auth ||
                    it.origin == ZtaAlertOrigin.Vpn ||
                    it.origin == ZtaAlertOrigin.Knox }) {
            FragmentHelper.dispatchOnMainThread {
                mAlertCard.visibility = View.VISIBLE
            }
        } else {
            FragmentHelper.dispatchOnMainThread {
                mAlertCard.visibility = View.GONE
            }
        }
    }

    private fun setAlertCardText() {
        if (!isAdded) {
            return
        }

        // Auth and Orphan alerts share the orphaned texts and take priority over Vpn, then Knox.
        // When none of these are present, the card keeps whatever text it had before.
        if (mZtaAlerts.any {it.origin == ZtaAlertOrigin.Auth || it.origin == ZtaAlertOrigin.Orphan}) {
            mZtaAlertCard.tvZtaTitle.text = ContextCompat.getString(requireContext(), R.string.orphaned_title)
            mZtaAlertCard.tvZtaDesc.text = ContextCompat.getString(requireContext(), R.string.orphaned_desc)
            mZtaAlertCard.bZta.text = ContextCompat.getString(requireContext(), R.string.orphaned_button_text)
        } else if (mZtaAlerts.any {it.origin == ZtaAlertOrigin.Vpn }) {
            mZtaAlertCard.tvZtaTitle.text = ContextCompat.getString(requireContext(), R.string.vpn_interceptor_error_title)
            mZtaAlertCard.tvZtaDesc.text = ContextCompat.getString(requireContext(), R.string.vpn_interceptor_error_desc)
            mZtaAlertCard.bZta.text = ContextCompat.getString(requireContext(), R.string.vpn_interceptor_button)
        } else if (mZtaAlerts.any {it.origin == ZtaAlertOrigin.Knox }) {
            mZtaAlertCard.tvZtaTitle.text = ContextCompat.getString(requireContext(), R.string.knox_unmanaged_interceptor_error_title)
            mZtaAlertCard.tvZtaDesc.text = ContextCompat.getString(requireContext(), R.string.knox_unmanaged_interceptor_error_desc)
            mZtaAlertCard.bZta.text = ContextCompat.getString(requireContext(), R.string.knox_unmanaged_interceptor_button)
        }
    }

    /**
     * Slot 0 is set to Initializing first. On a fresh list the placeholder is added and announced
     * as an insertion. When the fragment's view is recreated and the list already holds an item,
     * that item is replaced instead.
     */
    private suspend fun initEnrollmentStatus() {
        if(mEnrollments.isEmpty()) {
            mEnrollments.add(Enrollment(EnrollmentState.Initializing, "", ""))
            if(mEnrollmentAdapter.itemCount == 0) {
                FragmentHelper.dispatchOnMainThread {
                    mEnrollmentAdapter.notifyItemInserted(0)
                }
            }
        } else {
            mEnrollments[0] = Enrollment(EnrollmentState.Initializing, "", "")
            FragmentHelper.dispatchOnMainThread {
                mEnrollmentAdapter.notifyItemChanged(0)
            }
        }

        // Callbacks are registered before the wait, so notifications that arrive while waiting are
        // not lost.
        FragmentHelper.dispatchOnMainThread {
            addServiceCallbacks()
        }

        // Blocks this Default-dispatcher thread in waitForApiStatus with the arguments 10000 and
        // 100. A false result leaves the card in the Initializing state, and nothing here retries.
        val connected: Boolean = runBlocking {  mService.waitForApiStatus(10000, 100) }
        if (!connected) {
            AppLog.error(this, "Waited too long for Api/Agent Connection")
            return
        }

        setEnrollmentStatus()
    }

    /**
     * Chooses the card state in this priority: a running enrollment, then a running unenrollment,
     * then the stored result. A running enrollment also hides the alert card, so its button cannot
     * start another action at the same time.
     */
    private fun setEnrollmentStatus() {
        if (mService.lastEnrollmentStatus.status == EnrollmentStatus.Started) {
            mEnrollments[0] = Enrollment(EnrollmentState.Enrolling, "", "")
            FragmentHelper.dispatchOnMainThread {
                mEnrollmentAdapter.notifyItemChanged(0)
                mAlertCard.visibility = View.GONE
            }
        } else if (mService.lastUnenrollmentStatus.status == UnenrollmentStatus.Started) {
            // With an unenrollment still Started, setUnenrolledValues falls into its final branch
            // and shows Enrolled.
            setUnenrolledValues()
        } else {
            // Treated as unenrolled unless both the local list and the service's last status have enrollments
            if (mEnrollments.isNotEmpty() && mService.lastStatus.enrollments.isNotEmpty()) {
                // For example, one enrollment in the service with alerts [Vpn] gives
                // AlertsAvailable; the same enrollment with no alerts gives Enrolled. No
                // enrollments in the service gives Unenrolled regardless of alerts.
                if(mZtaAlerts.isNotEmpty()) {
                    mEnrollments[0] = Enrollment(EnrollmentState.AlertsAvailable, "", "")
                } else {
                    mEnrollments[0] = Enrollment(EnrollmentState.Enrolled, "", "")
                }
            } else {
                mEnrollments[0] = Enrollment(EnrollmentState.Unenrolled, "", "")
            }
            FragmentHelper.dispatchOnMainThread {
                mEnrollmentAdapter.notifyItemChanged(0)
            }
        }
    }

    /**
     * Called from the enrollment status callback. It maps the service's last enrollment status
     * onto slot 0 and shows an error dialog for known failure substatuses.
     */
    private fun setEnrolledValues() {
        val lastEnrollmentStatus = mService.lastEnrollmentStatus
        var title = ""
        var desc = ""
        if (lastEnrollmentStatus.status == EnrollmentStatus.Started) {
            mEnrollments[0] = Enrollment(EnrollmentState.Enrolling, "", "")
        } else if (lastEnrollmentStatus.status == EnrollmentStatus.Complete
                && lastEnrollmentStatus.substatus == EnrollmentSubStatus.Success) {
            mEnrollments[0] = Enrollment(EnrollmentState.Enrolled, "", "")
        } else if (lastEnrollmentStatus.substatus != EnrollmentSubStatus.Success) {
            // Clears the spinner that an Orphan re-enrollment click left on the alert button.
            mZtaAlertCard.bZta.icon = null
            when(lastEnrollmentStatus.substatus) {
                EnrollmentSubStatus.ServerCertificateError -> {
                    title = getString(R.string.server_cert_error_title)
                    desc =  getString(R.string.server_cert_error_desc)
                }
                EnrollmentSubStatus.DeviceRegistrationError -> {
                    title = getString(R.string.device_reg_error_title)
                    desc =  getString(R.string.device_reg_error_desc)
                }
                EnrollmentSubStatus.PostureRegistrationError -> {
                    title = getString(R.string.posture_reg_error_title)
                    desc =  getString(R.string.posture_reg_error_desc)
                }
                EnrollmentSubStatus.CertificateEnrollmentError -> {
                    title = getString(R.string.cert_reg_error_title)
                    desc =  getString(R.string.cert_reg_error_desc)
                }
                EnrollmentSubStatus.ServerCommunicationError -> {
                    title = getString(R.string.server_comm_error_title)
                    desc =  getString(R.string.server_comm_error_desc)
                }
                EnrollmentSubStatus.InternalError,
                EnrollmentSubStatus.InvalidEnrollmentId,
                EnrollmentSubStatus.InvalidChoiceId -> {
                    title = getString(R.string.internal_error_title)
                    desc =  getString(R.string.internal_error_desc)
                }
                EnrollmentSubStatus.InitializationError -> {
                    title = getString(R.string.init_error_title)
                    desc =  getString(R.string.init_error_desc)
                }
                EnrollmentSubStatus.UserAuthenticationError -> {
                    title = getString(R.string.auth_error_title)
                    desc =  getString(R.string.auth_error_desc)
                }
                else -> {
                }
            }
            if (title.isNotEmpty() && desc.isNotEmpty()) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(title)
                    .setMessage(desc)
                    .setPositiveButton(getString(R.string.ok)) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }
                    .show()
                // An existing enrollment with an invalid certificate still has alerts to show
                if (mService.lastStatus.enrollments.isNotEmpty()) {
                    val certStatus = mService.lastStatus.enrollments[0].certificateStatus.certificateState
                    if (mService.isCertInvalid(certStatus)) {
                        mEnrollments[0] = Enrollment(EnrollmentState.AlertsAvailable, "", "")
                        showOrHideAlertCard()
                    } else {
                        mEnrollments[0] = Enrollment(EnrollmentState.Unenrolled, "", "")
                    }
                } else {
                    mEnrollments[0] = Enrollment(EnrollmentState.Unenrolled, "", "")
                }
            }
        } else {
            // Substatus is Success but the enrollment is not complete
            if (mService.lastStatus.enrollments.isNotEmpty()) {
                val certStatus = mService.lastStatus.enrollments[0].certificateStatus.certificateState
                if (mService.isCertInvalid(certStatus)) {
                    mEnrollments[0] = Enrollment(EnrollmentState.AlertsAvailable, "", "")
                    showOrHideAlertCard()
                } else {
                    mEnrollments[0] = Enrollment(EnrollmentState.Unenrolled, "", "")
                }
            } else {
                mEnrollments[0] = Enrollment(EnrollmentState.Unenrolled, "", "")
            }
        }

        FragmentHelper.dispatchOnMainThread {
            mEnrollmentAdapter.notifyItemChanged(0)
        }
    }


    /**
     * Maps the service's last unenrollment status onto slot 0. Only a completed successful
     * unenrollment leaves the device shown as Unenrolled.
     */
    private fun setUnenrolledValues() {
        val lastUnenrollmentStatus = mService.lastUnenrollmentStatus
        var title = ""
        var desc = ""
        if (lastUnenrollmentStatus.status == UnenrollmentStatus.Complete
            && lastUnenrollmentStatus.substatus == UnenrollmentSubStatus.Success) {
            mEnrollments[0] = Enrollment(EnrollmentState.Unenrolled, "", "")
        } else if (lastUnenrollmentStatus.status == UnenrollmentStatus.Error) {
            // Only InternalError and InvalidEnrollmentId fill title and desc. These act as a gate;
            // the dialog itself uses the generic unenroll strings rather than them.
            when(lastUnenrollmentStatus.substatus) {
                UnenrollmentSubStatus.InternalError,
                UnenrollmentSubStatus.InvalidEnrollmentId -> {
                    title = getString(R.string.internal_error_title)
                    desc =  getString(R.string.internal_error_desc)
                }
                else -> {}
            }
            if (title.isNotEmpty() && desc.isNotEmpty()) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(getString(R.string.unenroll_title))
                    .setMessage(getString(R.string.unenroll_dialog))
                    .setPositiveButton(getString(R.string.ok)) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }
                    .show()
                mEnrollments[0] = Enrollment(EnrollmentState.Enrolled, "", "")
            }
        } else {
            // Any non-Error, non-successful state, such as a Started unenrollment, shows the
            // device as still Enrolled.
            mEnrollments[0] = Enrollment(EnrollmentState.Enrolled, "", "")
        }

        FragmentHelper.dispatchOnMainThread {
            mEnrollmentAdapter.notifyItemChanged(0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view binding so binding throws if read later. The service callbacks registered
        // above are not removed here; their enrollment handlers check isAdded.
        _binding = null
    }
}
