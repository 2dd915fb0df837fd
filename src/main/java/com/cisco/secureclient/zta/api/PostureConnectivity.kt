/*
 * Lists posture connectivity outcomes; Gson reads and writes each constant by its snake_case name,
 * such as bad_response.
 */
package com.cisco.secureclient.zta.api

import com.google.gson.annotations.SerializedName

enum class PostureConnectivity {
    @SerializedName("unknown")
    Unknown,
    @SerializedName("ok")
    Ok,
    @SerializedName("unreachable")
    Unreachable,
    @SerializedName("bad_response")
    BadResponse,
    @SerializedName("internal_error")
    InternalError
}
