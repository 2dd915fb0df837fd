/*
 * Reports whether a hardware key store can be used, with a Gson name for each state.
 */
package com.cisco.secureclient.zta.api

import com.google.gson.annotations.SerializedName

enum class HwKeyStoreAvailability {
    @SerializedName("unknown")
    Unknown,
    @SerializedName("ok")
    Ok,
    @SerializedName("not_supported")
    NotSupported,
    @SerializedName("internal_error")
    InternalError,
}
