/*
 * Lists unenrollment progress states; Gson maps each to the lowercase name given, such as started.
 */
package com.cisco.secureclient.zta.api

import com.google.gson.annotations.SerializedName

enum class UnenrollmentStatus {
    @SerializedName("unknown")
    Unknown,
    @SerializedName("error")
    Error,
    @SerializedName("started")
    Started,
    @SerializedName("complete")
    Complete
}
