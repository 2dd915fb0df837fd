/*
 * Mutable request body identifying the enrollment to cancel, along with a version string.
 */
package com.cisco.secureclient.zta.api

data class CancelEnrollment(
    var version: String = "",
    var enrollmentId: String = ""
)
