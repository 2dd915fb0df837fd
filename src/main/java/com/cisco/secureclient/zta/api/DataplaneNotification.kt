/*
 * Bundles a version string with lists of dataplane alerts and authentication requests.
 */
package com.cisco.secureclient.zta.api

import java.util.ArrayList

data class DataplaneNotification(
    var version : String = "",
    var dataplaneAlerts : ArrayList<DataplaneAlert> = arrayListOf(),
    var dataplaneAuthRequests : ArrayList<DataplaneAuthRequest> = arrayListOf()
) {
    /**
     * Resets in place, keeping the same list objects, so any holder of those lists sees them
     * empty.
     */
    fun clear() {
        version = ""
        dataplaneAlerts.clear()
        dataplaneAuthRequests.clear()
    }
}
