/*
 * Builds the settings screen as a vertical list that mixes Setting rows and one SettingToggle row,
 * shown through SettingsRecyclerAdapter. onCreateView fills the list and wires the adapter's click
 * and check callbacks. It also keeps the toggle in step with the stored verbose-logging
 * preference. Row clicks go by SettingType to MainActivity or ZtnaActivity. Flipping the toggle
 * waits for MainActivity's bound service, then updates the service and the preference.
 */
package com.cisco.secureclient.zta.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cisco.common.logging.AppLog
import com.cisco.secureclient.zta.BuildConfig
import com.cisco.secureclient.zta.MainActivity
import com.cisco.secureclient.zta.R
import com.cisco.secureclient.zta.UserPreferencesManager2
import com.cisco.secureclient.zta.ZtnaActivity
import com.cisco.secureclient.zta.databinding.FragmentSettingsBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext

class SettingsFragment : Fragment(), CoroutineScope {

    lateinit var mSettingsAdapter: SettingsRecyclerAdapter
    /**
     * Typed Any because it holds both Setting and SettingToggle rows, and later code finds rows by
     * index, so the add order below matters.
     */
    lateinit var mSettingsList: ArrayList<Any>

    private lateinit var mUserPreferencesManager: UserPreferencesManager2

    /**
     * Coroutines started with this fragment's own launch, as in the toggle callback, run on the
     * Default dispatcher rather than the main thread.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Default

    private var _binding: FragmentSettingsBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        val view: View = binding.root


        val rvSettings: RecyclerView = binding.rvSettings
        rvSettings.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        mSettingsList = ArrayList()

        var sendLogsSetting = Setting(
            SettingType.SendLogs,
            getString(R.string.logs_title),
            getString(R.string.logs_desc),
            getString(R.string.logs_title),
            ContextCompat.getDrawable(requireContext(), R.drawable.send)!!
        )

        mSettingsList.add(sendLogsSetting)

        //Add "Open debug tools" Settings Item
        var debugToolsSetting = Setting(
            SettingType.DebugTools,
            "Open debug tools",
            "Click here to open debug tools for the Agent",
            "Open debug tools",
            ContextCompat.getDrawable(requireContext(), R.drawable.refresh)!!
        )
        mSettingsList.add(debugToolsSetting)

        //Verbose Logging setting, with Toggle
        var settingVerbose = SettingToggle("Verbose Logging", "Enable this to turn on verbose logging within the app", false)
        mSettingsList.add(settingVerbose)

        var versionSetting = Setting(
            SettingType.Version,
            getString(R.string.zta_version),
            BuildConfig.VERSION_NAME,
            "",
            ContextCompat.getDrawable(requireContext(), R.drawable.info)!!
        )
        mSettingsList.add(versionSetting)

        // The upload build does not offer the debug tools item
        val isUpload = BuildConfig.BUILD_TYPE.contentEquals("upload")
        if (isUpload) {
            // Index 1 is the debug tools row only because of the add order above; removing it
            // moves the toggle from index 2 to index 1.
            mSettingsList.removeAt(1)
        }

        mSettingsAdapter = SettingsRecyclerAdapter(mSettingsList)
        rvSettings.adapter = mSettingsAdapter

        mUserPreferencesManager = UserPreferencesManager2(
            requireContext())

        // Collected on the main thread, in the view's scope: it ends when this view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            // Each value replaces the toggle with a new SettingToggle. size - 2 finds the toggle
            // either way: 4 - 2 = 2 normally, and 3 - 2 = 1 in the upload build.
            mUserPreferencesManager.verboseLoggingFlow.collect { value ->
                mSettingsList.set(mSettingsList.size - 2, SettingToggle("Verbose Logging", "Enable this to turn on verbose logging within the app", value))
                mSettingsAdapter.notifyItemChanged(mSettingsList.size - 2)
            }
        }


        // Only SendLogs and DebugTools rows act on a click; the Version row falls to the empty
        // else branch.
        mSettingsAdapter.onItemClick = ({ setting ->

            when (setting.type) {
                SettingType.SendLogs -> {

                    // Requires the host activity to be MainActivity; the cast throws otherwise.
                    val mainActivity = (activity as MainActivity)
                    mainActivity.showLogsSheet()
                }

                SettingType.DebugTools -> {
                    //Open Agent Debug tools
                    var debugToolsIntent = Intent(activity, ZtnaActivity::class.java)
                    startActivity(debugToolsIntent)
                }

                else -> {

                }
            }
        })

        //Responds to toggle on/off
        mSettingsAdapter.onItemChecked = ({ isChecked ->

            launch {
                // Runs on the Default dispatcher, so the blocking wait below stays off the main
                // thread.
                setVerboseLoggingData(isChecked)
            }

        })

        return view
    }


    /**
     * Does nothing unless MainActivity's service is bound and the API status wait returns true;
     * only then are both the service and the stored preference updated.
     */
    suspend fun setVerboseLoggingData(isChecked: Boolean) {

        val mainActivity = (activity as MainActivity)
        if (!mainActivity.mBound)
            return

        //Check for Api Connected
        val log = "Waited too long for Api/Agent Connection"

        // runBlocking holds the calling thread until waitForApiStatus returns.
        val statusReached = runBlocking {
           mainActivity.mService.waitForApiStatus(10000, 100)
        }

        // A false or null result is logged as an error and nothing is changed.
        if( (statusReached != true)) {
            AppLog.error(this, log)
            return
        }


        mainActivity.mService.setVerboseLogging(isChecked)
        // Written only after the service call has returned.
        mUserPreferencesManager.setVerboseLogging(isChecked)
    }



    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view binding; reading binding throws after this until onCreateView runs
        // again.
        _binding = null
    }
}
