/*
 * Certificate lifecycle state. Gson reads it from the annotated lowercase names such as
 * "internal_error", and CertificateStatus uses Unknown as its default.
 */
package com.cisco.secureclient.zta.api

import com.google.gson.annotations.SerializedName

enum class CertificateState {
    @SerializedName("unknown") Unknown,
    @SerializedName("ok") Ok,
    @SerializedName("expired") Expired,
    @SerializedName("revoked") Revoked,
    @SerializedName("rejected") Rejected,
    @SerializedName("internal_error") InternalError
}
