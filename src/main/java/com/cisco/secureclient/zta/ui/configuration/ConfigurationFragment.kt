/*
 * Shows the cached ZTNA configuration for one enrollment as a flat list of inclusion and exclusion
 * rows. onCreateView inflates the view binding, takes the service from MainActivity when it is
 * bound, reads the enrollment_id argument and calls parseCachedConfig to load that enrollment's
 * JSON file. Domain rules, then CIDR rules, are flattened into Inclusion and Exclusion items that
 * ConfigurationRecyclerAdapter renders. The binding lives from onCreateView until onDestroyView
 * clears it.
 */
package com.cisco.secureclient.zta.ui.configuration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.cisco.common.logging.AppLog
import com.cisco.secureclient.zta.MainActivity
import com.cisco.secureclient.zta.ZtnaFiles
import com.cisco.secureclient.zta.databinding.FragmentConfigurationBinding
import com.cisco.secureclient.zta.service.ZtnaService
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

class ConfigurationFragment : Fragment() {

    private var mService: ZtnaService? = null

    private var _binding: FragmentConfigurationBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentConfigurationBinding.inflate(inflater, container, false)
        val root: View = binding.root

        // Set up bound service
        val act = activity as MainActivity
        // Without a bound service or, below, an enrollment ID, the inflated view is returned with
        // no adapter set, so the list stays empty.
        if (act.mBound) {
            mService = act.mService
        } else {
            AppLog.error(this, "ZtnaService hasn't been bound to MainActivity yet")
            return root
        }

        val strId: String? = arguments?.getString("enrollment_id")

        if (strId == null) {
            AppLog.error(this, "Enrollment ID not passed to Configuration Fragment")
            return root
        }

        // Parse JSON cache
        val config = parseCachedConfig(strId)

        // Store values to display in RecyclerView
        val dataSet: ArrayList<Any> = arrayListOf()
        for (domainRule in config.ztnaConfig.domainRules) {
            dataSet.add(Inclusion(domainRule.domain))
            domainRule.exclude?.forEach { ex ->
                dataSet.add(Exclusion(ex))
            }
        }
        for (cidrRule in config.ztnaConfig.cidrRules) {
            dataSet.add(Inclusion(cidrRule.cidr))
            cidrRule.exclude?.forEach { ex ->
                dataSet.add(Exclusion(ex))
            }
        }

        // Set up the RecyclerView
        val rv = binding.rvConfiguration
        val linearLayoutManager = LinearLayoutManager(rv.context)
        rv.layoutManager = linearLayoutManager
        val adapter = ConfigurationRecyclerAdapter(dataSet)
        rv.adapter = adapter

        return root
    }

    /**
     * Returns the parsed contents of the first file named exactly "<id>.json" in the cached
     * configs directory; a null directory listing, no matching file or a JsonParseException all
     * yield an empty default Configuration.
     */
    private fun parseCachedConfig(strId: String) : Configuration {
        for (file in ZtnaFiles(context).GetCachedConfigsDir().listFiles() ?: arrayOf()) {
            if (file.name == "$strId.json") {
                val content: String = file!!.readText()
                val config : Configuration = try {
                    // The underscore naming policy applies only to fields without @SerializedName.
                    val gson = GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                    gson.fromJson(content, Configuration::class.java)
                } catch (ex: JsonParseException) {
                    AppLog.error("ZtnaApiDefs::serializeToDataClass","Gson Parse exception", ex)
                    Configuration()
                }
                AppLog.info(this, "Cached Config: $config")
                return config
            }
        }

        return Configuration()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view is not kept; binding throws until the next
        // onCreateView.
        _binding = null
    }
}
