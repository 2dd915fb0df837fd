/*
 * Lists server connectivity outcomes under the snake_case names Gson uses; unlike posture
 * connectivity, it tells client certificate failures apart from server certificate failures.
 */
package com.cisco.secureclient.zta.api

import com.google.gson.annotations.SerializedName

enum class ServerConnectivity {
    @SerializedName("unknown")
    Unknown,
    @SerializedName("ok")
    Ok,
    @SerializedName("unreachable")
    Unreachable,
    @SerializedName("bad_client_cert")
    BadClientCert,
    @SerializedName("bad_server_cert")
    BadServerCert,
    @SerializedName("bad_response")
    BadResponse,
    @SerializedName("internal_error")
    InternalError
}
