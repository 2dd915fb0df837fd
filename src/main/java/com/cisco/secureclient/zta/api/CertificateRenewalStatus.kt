/*
 * Renewal outcome; Gson maps each constant from its annotated lowercase name, and
 * CertificateStatus defaults this to Unknown.
 */
package com.cisco.secureclient.zta.api

import com.google.gson.annotations.SerializedName

enum class CertificateRenewalStatus {
    @SerializedName("unknown") Unknown,
    @SerializedName("ok") Ok,
    @SerializedName("waiting") Waiting,
    @SerializedName("internal_error") InternalError
}
