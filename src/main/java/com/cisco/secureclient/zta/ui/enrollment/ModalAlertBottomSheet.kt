/*
 * Bottom-sheet fragment that lists the bound service's alerts and acts on taps. On creation it
 * expands the sheet and, only if the hosting MainActivity reports a bound service, copies that
 * service's alert list into an AlertsRecyclerAdapter. It then registers itself as the service's
 * alert-change listener, so later updates replace the copy on the main thread. A tap is dispatched
 * by alert origin: re-enrollment, dataplane step-up web view, interceptor agent events, or opening
 * the alert URL in a custom tab.
 */
package com.cisco.secureclient.zta.ui.enrollment

import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cisco.common.logging.AppLog
import com.cisco.common.utility.FragmentHelper
import com.cisco.common.utility.CustomTabsUtility
import com.cisco.secureclient.zta.MainActivity
import com.cisco.secureclient.zta.R
import com.cisco.secureclient.zta.ZtaAlert
import com.cisco.secureclient.zta.ZtaAlertOrigin
import com.cisco.secureclient.zta.agent.ZtnaAgent
import com.cisco.secureclient.zta.api.EnrollmentStatus
import com.cisco.secureclient.zta.service.ZtnaService
import com.cisco.secureclient.zta.ui.WebViewActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.divider.MaterialDividerItemDecoration

/**
 * ModalAlertBottomSheet lists all current UI-related agent alerts,
 * and allows users to access alert-specific content and views (e.g.
 * re-enrollment, step-up auth, alert links)
 */
class ModalAlertBottomSheet: BottomSheetDialogFragment() {

    private lateinit var mService: ZtnaService
    private var mBound: Boolean = true

    companion object {
        const val TAG = "ModalAlertBottomSheet"
    }

    /**
     * Converts dp to pixels with the system display density; at density 2.75, for example, 16.px
     * is 44.
     */
    val Int.px get() = (this * Resources.getSystem().displayMetrics.density).toInt()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.modal_alert_bottom_sheet_content, container, false)

        // Safe cast: if dialog is null or is not a BottomSheetDialog, the expand step is skipped.
        val d = dialog as? BottomSheetDialog
        d?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED

        // Hard cast, so the sheet must be hosted by MainActivity or this throws
        // ClassCastException.
        val mainActivity = activity as MainActivity
        if (mainActivity.mBound) {
            mBound = true
            mService = mainActivity.mService

            val recyclerView: RecyclerView = view.findViewById(R.id.rv_alert_list)
            recyclerView.layoutManager =
                LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)

            // A private copy that the adapter reads by reference; only the alert-change listener
            // below mutates it.
            val localAlertList: ArrayList<ZtaAlert> = ArrayList(mService.getAlertList())
            val alertListAdapter = AlertsRecyclerAdapter(localAlertList)

            recyclerView.adapter = alertListAdapter

            // Assignment replaces any earlier listener, so only the most recently created sheet is
            // notified; each change redraws every row, on the main thread (dataplane notifications
            // call the listener on the API's thread).
            mService.mAlertsChanged = { alerts ->
                FragmentHelper.dispatchOnMainThread {
                    // Replaced in place, not reassigned, because the adapter holds this exact list
                    // object.
                    localAlertList.clear()
                    localAlertList.addAll(alerts)
                    alertListAdapter.notifyDataSetChanged()
                }
            }

            alertListAdapter.onItemClick = {
                if (it.origin == ZtaAlertOrigin.Orphan) {
                    // Re-enrolls the first enrollment only when one exists and the last enrollment
                    // status is not Started; otherwise it only logs.
                    if (mService.lastStatus.enrollments.isNotEmpty() && mService.lastEnrollmentStatus.status != EnrollmentStatus.Started) {
                        mService.initiateReEnrollment(mService.lastStatus.enrollments[0].id)
                    } else {
                        AppLog.error(this,"Attempted re-enrollment, but no enrollments exist")
                    }
                } else if (it.origin == ZtaAlertOrigin.Auth) {
                    // The adapter makes Auth rows tappable only when they carry a URL, but such a
                    // tap opens the web view in dataplane mode rather than that URL.
                    if (mService.lastDataplaneNotification.dataplaneAuthRequests.isNotEmpty()) {
                        val intent = Intent(activity, WebViewActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.putExtra("dataplane", true)
                        startActivity(intent)
                    } else {
                        AppLog.error(this, "Attempted step-up auth, but no auth requests exist")
                    }
                } else if (it.origin == ZtaAlertOrigin.Vpn) {
                    // Vpn and Knox rows are always tappable and only raise the matching
                    // interceptor-enabled event on the service.
                    mService.notifyAgentEvent(ZtnaAgent.Event.VpnInterceptorEnabled)
                } else if (it.origin == ZtaAlertOrigin.Knox) {
                    mService.notifyAgentEvent(ZtnaAgent.Event.KnoxInterceptorEnabled)
                } else {
                    // Every other origin reaches here only with a non-empty URL, because the
                    // adapter leaves URL-less rows unclickable.
                    CustomTabsUtility.launchUrl(it.url, activity as MainActivity)
                }
            }

            // Dividers are inset 16dp on each side and are not drawn after the last row.
            val dividerItemDecoration = MaterialDividerItemDecoration(recyclerView.context, LinearLayoutManager.VERTICAL)
            dividerItemDecoration.dividerInsetStart = 16.px
            dividerItemDecoration.dividerInsetEnd = 16.px
            dividerItemDecoration.isLastItemDecorated = false
            recyclerView.addItemDecoration(dividerItemDecoration)
        }

        // Returned even when the service is unbound, in which case the list has no adapter or
        // layout manager.
        return view
    }

}
