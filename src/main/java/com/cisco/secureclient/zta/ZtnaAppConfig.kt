/*
 * Feature switch that reports generic Android support as always enabled.
 */
package com.cisco.secureclient.zta

class ZtnaAppConfig {
    companion object {
        fun isGenericAndroidSupported(): Boolean {
            return true
        }
    }
}
