/*
 * Lists detail codes that refine an unenrollment status, such as invalid_enrollment_id; Gson uses
 * the snake_case names given.
 */
package com.cisco.secureclient.zta.api

import com.google.gson.annotations.SerializedName

enum class UnenrollmentSubStatus {
    @SerializedName("unknown")
    Unknown,
    @SerializedName("none")
    None,
    @SerializedName("success")
    Success,
    @SerializedName("invalid_enrollment_id")
    InvalidEnrollmentId,
    @SerializedName("internal_error")
    InternalError
}
