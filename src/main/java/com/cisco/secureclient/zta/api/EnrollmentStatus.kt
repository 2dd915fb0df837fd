/*
 * Lists enrollment progress states; Gson reads and writes each as its lowercase name.
 */
package com.cisco.secureclient.zta.api

import com.google.gson.annotations.SerializedName

enum class EnrollmentStatus {
    @SerializedName("unknown")
    Unknown,
    @SerializedName("error")
    Error,
    @SerializedName("started")
    Started,
    @SerializedName("complete")
    Complete
}
