/*
 * Names the alert categories, each mapped by Gson's SerializedName to a lowercase snake_case JSON
 * string.
 */
package com.cisco.secureclient.zta.api

import com.google.gson.annotations.SerializedName

enum class DataplaneAlertCategory {
    @SerializedName("unknown")
    Unknown,
    @SerializedName("posture_error")
    PostureError,
    @SerializedName("policy_error")
    PolicyError,
    @SerializedName("connectivity_error")
    ConnectivityError
}
