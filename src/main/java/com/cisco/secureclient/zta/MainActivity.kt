/*
 * Activity that starts ZtnaService as a foreground service and binds to it on every onStart, then
 * unbinds on every onStop. The connection callback stores the service and pushes the bound state
 * into a LiveData. Its observer inflates the layout and wires bottom navigation and the top app
 * bar the first time the state becomes true. When the activity was opened with a true "dataplane"
 * extra, the connection callback also surfaces the service's alerts. A single alert with a URL
 * opens in a custom tab, and several alerts open a bottom sheet.
 */
package com.cisco.secureclient.zta

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.WindowInsets
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.navigation.NavGraph
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.cisco.common.logging.AppLog
import com.cisco.common.utility.CustomTabsUtility
import com.cisco.secureclient.zta.databinding.ActivityMainBinding
import com.cisco.secureclient.zta.service.ZtnaService
import com.cisco.secureclient.zta.ui.enrollment.ModalAlertBottomSheet
import com.cisco.secureclient.zta.ui.logging.ModalLogBottomSheet
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Main user interface with bottom navigation. The views are created once the activity
 * has bound to ZtnaService.
 */
class MainActivity : AppCompatActivity(), CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    private val mAlertSheet: ModalAlertBottomSheet = ModalAlertBottomSheet()
    /**
     * Assigned only in onServiceConnected, so reading it before the first connection throws
     * UninitializedPropertyAccessException; check mBound first.
     */
    lateinit var mService: ZtnaService
    var mBound: Boolean = false
    /**
     * Carries the bound state from the connection callback to an observer tied to this activity's
     * lifecycle.
     */
    private val isServiceBound = MutableLiveData<Boolean>()
    /**
     * Each onStart binds again and sets the LiveData to true again, so this guard keeps the layout
     * from being inflated twice.
     */
    private var mViewsCreated = false

    /**
     * One sheet instance is reused; showLogsSheet shows it only when it is not already added.
     */
    val mLogSheet = ModalLogBottomSheet()

    override fun onCreate(savedInstanceState: Bundle?) {
        AppLog.info(this, "onCreate called in MainActivity")
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later the decor view is padded by the system bar's bottom inset, for
            // example 48 px, so content sits above the navigation bar. The insets are returned so
            // child views still receive them.
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars())

                view.setPadding(0, 0, 0, bars.bottom)
                insets
            }
        }

        isServiceBound.observe(this, Observer { value ->
            if (value && !mViewsCreated) {
                val binding: ActivityMainBinding = ActivityMainBinding.inflate(layoutInflater)
                setContentView(binding.root)
                initViews(binding)

                mViewsCreated = true
            }
        })
    }

    private fun initViews(binding: ActivityMainBinding) {
        val navView: BottomNavigationView = binding.navView
        val navController = findNavController(R.id.nav_host_fragment_activity_main)

        navView.setupWithNavController(navController)
        navController.addOnDestinationChangedListener { _, destination, _ ->
            if (destination.id == R.id.navigation_settings || destination.id == R.id.navigation_home) {
                navView.visibility = View.VISIBLE
            } else {
                navView.visibility = View.GONE
            }
        }

        val graph: NavGraph = navController.graph

        val appBarConfiguration: AppBarConfiguration =
            AppBarConfiguration.Builder(graph).setOpenableLayout(null).setFallbackOnNavigateUpListener { false }.build()

        val topAppBar = binding.topAppBar
        topAppBar.setupWithNavController(navController, appBarConfiguration)
    }

    fun showAlertSheet() {
        if (!mAlertSheet.isAdded) {
            mAlertSheet.show(supportFragmentManager, "ModalAlertBottomSheet")
        }
    }

    fun showLogsSheet() {
        if (!mLogSheet.isAdded) {
            mLogSheet.show(supportFragmentManager, "ModalLogBottomSheet")
        }
    }

    /** Defines callbacks for service binding, passed to bindService()  */
    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            AppLog.info(this, "onServiceConnected to MainActivity")
            // We've bound to ZtnaService, cast the IBinder and get ZtnaService instance
            val binder: ZtnaService.ZtnaBinder = service as ZtnaService.ZtnaBinder
            mService = binder.getService()
            mBound = true
            isServiceBound.value = mBound

            // With exactly one alert its URL opens directly and the flag is cleared, so a later
            // rebind does not reopen it. With two or more alerts the sheet is shown and the flag
            // stays set, so each later bind shows the sheet again. With zero alerts nothing
            // happens.
            if (intent.getBooleanExtra("dataplane", false)) {
                if (mService.getAlertList().size == 1) {
                    val item: ZtaAlert = mService.getAlertList()[0]
                    val url: String = item.url

                    // An alert with an empty URL opens nothing, but the flag is still cleared
                    // below.
                    if (url.isNotEmpty()) {
                        CustomTabsUtility.launchUrl(url, this@MainActivity)
                    }
                    intent.putExtra("dataplane", false)
                } else if (mService.getAlertList().isNotEmpty()) {
                    showAlertSheet()
                }
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
            // The framework calls this only when the service is lost unexpectedly, not after
            // unbindService, which is why onStop resets mBound itself.
            isServiceBound.value = mBound
        }
    }

    override fun onStart() {
        super.onStart()

        // Bind to the service
        val intent = Intent(this@MainActivity, ZtnaService::class.java)
        // The service is started as well as bound, so it keeps running after onStop unbinds.
        // BIND_AUTO_CREATE creates it if it is not already running.
        startForegroundService(intent)
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()

        // onStart always binds, connected yet or not, so the binding is always released.
        unbindService(connection)
        mBound = false
    }
}
