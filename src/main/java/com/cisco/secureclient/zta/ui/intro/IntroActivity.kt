/*
 * Runs a two-slide onboarding pager that holds the user back from MainActivity until the
 * notification permission is settled and, where unmanaged Knox mode is available, the Knox license
 * is active. onCreate builds one CustomIntroAlertFragment per slide and records in
 * mPermissionsToShow whether each slide is already satisfied. Button clicks request the
 * permission, open system notification settings, or ask the bound ZtnaService to activate the
 * license. The result callbacks restyle the slide, update the flags and call updateOnChange.
 * updateOnChange either launches MainActivity once every flag is true or pages to the first
 * unsatisfied slide.
 */
package com.cisco.secureclient.zta.ui.intro

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.View
import android.view.WindowInsets

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.cisco.common.logging.AppLog
import com.cisco.common.utility.FragmentHelper
import com.cisco.secureclient.zta.MainActivity
import com.cisco.secureclient.zta.R
import com.cisco.secureclient.zta.knox.ZtnaKnoxConfigurator
import com.cisco.secureclient.zta.service.ZtnaService
import com.cisco.secureclient.zta.ui.logging.ModalLogBottomSheet
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.samsung.android.knox.license.ActivationInfo
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Slide indices double as positions in fragments and mPermissionsToShow, so they must match the
 * order in which onCreate adds entries to both lists.
 */
internal const val NOTIFICATION_SLIDE = 0
internal const val KNOX_EULA_SLIDE = 1

class IntroActivity : AppCompatActivity(), View.OnClickListener, CoroutineScope {

    /**
     * The scope runs on Dispatchers.Default, a background pool, not the main thread.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Default

    /**
     * Tracks whether the service connection is live, so onDestroy only unbinds a connection that
     * exists.
     */
    private var mBound: Boolean = false
    /**
     * Assigned only in onServiceConnected, from the service's binder.
     */
    private lateinit var mService: ZtnaService
    private val mLogSheet = ModalLogBottomSheet()

    /**
     * Registered in onCreate only when the permission is not yet granted; onClick launches it only
     * after confirming the permission is still missing.
     */
    private lateinit var mRequestPermissionLauncher: ActivityResultLauncher<String>
    private val fragments: MutableList<Fragment> = ArrayList()

    internal lateinit var knoxEulaFragment: CustomIntroAlertFragment
    /**
     * Becomes true after a denial, so the next click opens app notification settings instead of
     * the runtime prompt.
     */
    private var mbDeniedNotification: Boolean = false
    private lateinit var notificationFragment: CustomIntroAlertFragment
    private lateinit var mViewPager: ViewPager2
    private lateinit var mPagerAdapter: IntroPagerAdapter
    /**
     * One flag per slide, true when that slide needs no further action; updateOnChange reads the
     * flags to decide where to go.
     */
    internal val mPermissionsToShow = ArrayList<Boolean>()

    /**
     * Handles the return from the system notification settings screen; it ignores the activity
     * result and re-reads the permission instead.
     */
    private val mResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                AppLog.info(this, "Notification permission granted")
                setNotificationValues(true)
                // Only a grant marks the slide done; a denial leaves the flag unchanged, which
                // keeps the user on this slide.
                mPermissionsToShow[NOTIFICATION_SLIDE] = true
                updateOnChange()
            } else {
                AppLog.info(this, "Notification permission denied")
                setNotificationValues(false)
            }
        }

    /**
     * Asks the Knox license manager for activation info and reports true only for state ACTIVE;
     * null info yields false through the safe call.
     */
    private fun isLicenseAlreadyActivated(): Boolean {
        try {
            val info = KnoxEnterpriseLicenseManager.getInstance(applicationContext)
                .licenseActivationInfo
            return info?.state == ActivationInfo.State.ACTIVE
        } catch (e: Exception) {
            // If we get an exception, assume license is not activated
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        // On API 30 and above, the window insets supply the system bar height as top padding, so
        // content sits below the bars; the sides and bottom stay at zero.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                val systemBars = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(0, systemBars.top, 0, 0)
                insets
            }
        }


        val permission = Manifest.permission.POST_NOTIFICATIONS

        val appIconResId: Int
        val appStatusResId: Int

        // Chooses the initial slide art: accepted icons when the permission is already held,
        // neutral status icons otherwise.
        if (ContextCompat.checkSelfPermission(
                this, permission
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            mbDeniedNotification = false

            AppLog.info(this, "Notification permission already granted")
            appIconResId = R.drawable.notif_accepted
            appStatusResId = R.drawable.check
        } else {
            // The permission prompt callback restyles the slide, records the outcome at
            // NOTIFICATION_SLIDE and then re-evaluates navigation.
            mRequestPermissionLauncher =
                registerForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { isGranted: Boolean ->
                    AppLog.info(
                        this,
                        "Notification permission " + if (isGranted) "granted" else "denied"
                    )
                    setNotificationValues(isGranted)
                    mPermissionsToShow[NOTIFICATION_SLIDE] = isGranted
                    updateOnChange()
                }
            appIconResId = R.drawable.notif_status
            appStatusResId = R.drawable.status
        }
        notificationFragment = CustomIntroAlertFragment.newInstance(
            getString(R.string.allow_notifications),
            getText(R.string.allow_description),
            appIconResId,
            getString(R.string.notification_button_text),
            appStatusResId
        )
        fragments.add(notificationFragment)
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so the app-level
        // notification switch decides instead.
        val notificationsEnabled: Boolean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationsEnabled = ContextCompat.checkSelfPermission(this, permission) ==
                    PackageManager.PERMISSION_GRANTED
        } else {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationsEnabled = manager.areNotificationsEnabled()
        }
        // The button is disabled when there is nothing left to grant.
        notificationFragment.setButtonEnabled(!notificationsEnabled)

        // Appended first, so this flag lands at index NOTIFICATION_SLIDE.
        mPermissionsToShow.add(notificationsEnabled)

        // Check if Knox EULA needs to be accepted (only for Unmanaged Mode)
        knoxEulaFragment = CustomIntroAlertFragment.newInstance(
            getString(R.string.accept_knox_eula_title),
            getText(R.string.accept_knox_eula_desc),
            R.drawable.notif_status,
            getString(R.string.accept_license),
            R.drawable.status,
            false
        )
        
        // The Knox flag starts false at index KNOX_EULA_SLIDE and is settled just below, in the
        // same order as its fragment.
        mPermissionsToShow.add(false)
        fragments.add(knoxEulaFragment)

        // Without unmanaged Knox availability the slide counts as done and is skipped; with it, an
        // already active license also skips it. Example: availability true, no active license and
        // notifications granted give [true, false], so updateOnChange stops on slide 1.
        if (ZtnaKnoxConfigurator.isUnmanagedAvailable(this)) {
            if (isLicenseAlreadyActivated()) {
                AppLog.info(this, "Knox EULA already accepted")
                mPermissionsToShow[1] = true
            } else {
                AppLog.info(this, "Adding Knox EULA slide")
                mPermissionsToShow[1] = false
            }
        } else {
            mPermissionsToShow[1] = true
        }

        mViewPager = findViewById(R.id.viewPager)
        mPagerAdapter = IntroPagerAdapter(this, fragments)
        mViewPager.adapter = mPagerAdapter
        // Swiping is off, so slides change only through updateOnChange.
        mViewPager.isUserInputEnabled = false
        // If both flags are already true, this immediately opens MainActivity and finishes.
        updateOnChange()
    }

    /**
     * Restyles the notification slide; a denial also swaps the description and button label to
     * point at settings, and records the denial for onClick.
     */
    private fun setNotificationValues(isGranted: Boolean) {
        if (isGranted) {
            mbDeniedNotification = false
            notificationFragment.setAlertDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.check
                )
            )
            notificationFragment.setIntroDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.notif_accepted
                )
            )
            notificationFragment.setButtonEnabled(false)
        } else {
            mbDeniedNotification = true
            notificationFragment.setAlertDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.error
                )
            )
            notificationFragment.setIntroDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.notif_failed
                )
            )
            notificationFragment.setDescription(getText(R.string.deny_notification))
            notificationFragment.setButtonText(getString(R.string.go_to_settings))
            notificationFragment.setButtonEnabled(true)
        }
    }

    /**
     * Restyles the Knox slide with success or failure icons; unlike the notification slide, it
     * leaves the text unchanged.
     */
    internal fun setKnoxEulaValues(isGranted: Boolean) {
        if (isGranted) {
            knoxEulaFragment.setAlertDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.check
                )
            )
            knoxEulaFragment.setIntroDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.notif_accepted
                )
            )
            knoxEulaFragment.setButtonEnabled(false)
        } else {
            knoxEulaFragment.setAlertDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.error
                )
            )
            knoxEulaFragment.setIntroDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.notif_failed
                )
            )
            knoxEulaFragment.setButtonEnabled(true)
        }
    }

    /**
     * Example: [true, false] skips index 0 and smooth-scrolls to slide 1; [true, true] starts
     * MainActivity and finishes this activity.
     */
    internal fun updateOnChange() {
        if (mPermissionsToShow.all { it }) {
            AppLog.info(this, "All permissions granted, starting main activity")
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        // The scan stops at the lowest-index false flag, so open slides are visited in order.
        for (i in mPermissionsToShow.indices) {
            if (!mPermissionsToShow[i]) {
                mViewPager.setCurrentItem(i, true)
                AppLog.info(this, "Moving to slide: '$i'")
                break
            }
        }
    }

    /**
     * Dispatches by view id: the action button acts on whichever slide is showing, and the
     * maybe-later button marks the current slide done whatever its outcome.
     */
    override fun onClick(v: View?) {
        if (v == null) {
            return
        }
        if (v.id == R.id.action_button) {
            if (mViewPager.currentItem == NOTIFICATION_SLIDE) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The first click on API 33 and above shows the runtime prompt; after a
                    // denial, or below API 33, the user goes to app notification settings and the
                    // outcome returns through mResultLauncher.
                    if (!mbDeniedNotification && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        AppLog.info(
                            this,
                            "User selected allow notifications for slide: '" + mViewPager.currentItem + "'"
                        )
                        mRequestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {

                        AppLog.info(
                            this,
                            "User selected go to settings for slide: '" + mViewPager.currentItem + "'"
                        )

                        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        mResultLauncher.launch(intent)
                    }
                }
            } else if (mViewPager.currentItem == 1) {
                // Handle Knox EULA acceptance
                mService.activateLicense()
                // Shows progress until the service reports back through mKnoxEulaChanged.
                knoxEulaFragment.inProgress(true)
            }
        } else if (v.id == R.id.b_maybe_later) {
            AppLog.info(
                this,
                "User selected maybe later for slide: '" + mViewPager.currentItem + "'"
            )
            // Skipping counts as satisfied, so updateOnChange moves on, or opens MainActivity if
            // this was the last open slide.
            mPermissionsToShow[mViewPager.currentItem] = true
            updateOnChange()
        }
    }

    /**
     * On connection, stores the service and installs its Knox result callback; UI work inside that
     * callback is posted to the main thread with runOnUiThread or
     * FragmentHelper.dispatchOnMainThread.
     */
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as ZtnaService.ZtnaBinder
            mService = binder.getService()
            mBound = true

            mService.mKnoxEulaChanged = { result ->
                runOnUiThread { knoxEulaFragment.inProgress(false) }
                when (result.errorCode) {
                    // Result 601 marks the slide as failed and unsatisfied, and 0 marks success
                    // and advances. Any other code leaves the flag alone and shows an error dialog
                    // with a shortcut to the log sheet.
                    601 -> {
                        FragmentHelper.dispatchOnMainThread { setKnoxEulaValues(false) }
                        mPermissionsToShow[1] = false
                    }

                    0 -> {
                        FragmentHelper.dispatchOnMainThread {
                            setKnoxEulaValues(true)
                        }
                        mPermissionsToShow[1] = true
                        FragmentHelper.dispatchOnMainThread { updateOnChange() }
                    }

                    else -> {
                        FragmentHelper.dispatchOnMainThread {
                            MaterialAlertDialogBuilder(this@IntroActivity)
                                .setTitle(getString(R.string.license_activation_error_title))
                                .setMessage(getString(R.string.license_activation_error_desc))
                                .setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
                                .setNeutralButton(getString(R.string.logs_title)) { dialog, _ ->
                                    showLogsSheet()
                                    dialog.dismiss()
                                }
                                .show()
                        }
                    }
                }
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if it is not already running.
     */
    override fun onStart() {
        super.onStart()
        val mIntent = Intent(this, ZtnaService::class.java)
        bindService(mIntent, connection, BIND_AUTO_CREATE)
    }

    /**
     * The isAdded check keeps the same sheet instance from being shown twice.
     */
    fun showLogsSheet() {
        if (!mLogSheet.isAdded) {
            mLogSheet.show(supportFragmentManager, "ModalLogBottomSheet")
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Unbinds only while bound, then clears the flag.
        if (mBound) unbindService(connection)
        mBound = false
    }
}
