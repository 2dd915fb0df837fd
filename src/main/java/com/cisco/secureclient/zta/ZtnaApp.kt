/*
 * Application subclass whose onCreate prepares the app before any other component runs. It
 * initializes AndroidNetworkEnv, calls the base onCreate, exports device and platform values as
 * process environment variables, and then installs the logger. The device ID comes from managed
 * app restrictions when they supply one. The Chrome OS version is parsed from Build.ID.
 */
package com.cisco.secureclient.zta

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.provider.Settings
import android.content.RestrictionsManager
import android.system.Os

import androidx.multidex.MultiDexApplication

import com.cisco.common.logging.AndroidLogger
import com.cisco.common.logging.AppLog
import com.cisco.common.network.AndroidNetworkEnv
import com.cisco.common.utility.DeviceInfoManager

import java.util.regex.Pattern

class ZtnaApp : MultiDexApplication() {

    private val DEVICE_ID_KEY = "device_id"

    /**
     * The order is deliberate: the network environment is set up before super.onCreate, and the
     * environment variables are exported before the logger is installed.
     */
    override fun onCreate() {
        AndroidNetworkEnv.init(this)
        super.onCreate()
        setEnv()
        initLogger()
    }

    /**
     * The regex is anchored at the start of Build.ID and needs "R", one to four digits, then a
     * hyphen; for "R96-14268" it returns "96", and when nothing matches it logs and returns "".
     */
    private fun getChromebookVersion(): String {
        val versionRegex = "^R([0-9]{1,4})-"
        val versionPattern = Pattern.compile(versionRegex)

        val versionMatcher = versionPattern.matcher(Build.ID)
        if (versionMatcher.find()) {
            return versionMatcher.group(1)
        } else {
            AppLog.error(this, "Unable to parse Chrome OS version from Build.ID ${Build.ID}")
            return ""
        }
    }

    private fun setEnv() {
        val restrictionsManager = getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        // These are the managed configuration values that a device policy pushes to this app.
        val restrictions = restrictionsManager.applicationRestrictions

        // A device_id entry in the restrictions takes precedence over DeviceInfoManager; the
        // string template turns the Bundle value, which may be null, into a String that Os.setenv
        // accepts.
        val deviceID = if (restrictions.containsKey(DEVICE_ID_KEY))
                        "${restrictions.getString(DEVICE_ID_KEY)}"
                        else
                        DeviceInfoManager(this).GetDeviceID()

        val deviceName = Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)
        // If this system feature is present, ZTNA_IS_CHROMEBOOK is exported as "1".
        val isChromeBook = packageManager.hasSystemFeature("org.chromium.arc.device_management")

        // Each call overwrites any existing value; if one call throws, the later variables are
        // never set, and the exception is only logged, so startup continues.
        try {
            Os.setenv("ZTNA_PROG_DATA_PATH", ZtnaFiles(this).GetProgDataDir().absolutePath, true)
            Os.setenv("ZTNA_DEVICE_ID", deviceID, true)
            Os.setenv("ZTNA_DEVICE_NAME", deviceName ?: "", true)
            Os.setenv("ZTNA_IS_CHROMEBOOK", if (isChromeBook) "1" else "0", true)
            // The version is computed even when isChromeBook is false, so a Build.ID without the
            // pattern yields an empty value plus an error log.
            Os.setenv("ZTNA_CHROMEOS_VERSION", getChromebookVersion(), true)
        } catch (ex: Exception) {
            AppLog.error(this, "Os.setenv exception", ex)
        }
    }

    private fun initLogger() {
        AppLog.setLogger(AndroidLogger("ZTNA", "csc_zta_app"))
        // Enable debug logging for debuggable builds
        if ((0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))) {
            // Turns on debug output only when the FLAG_DEBUGGABLE bit is set.
            AppLog.SetDebugMode(true)
        }
    }
}
