/*
 * Request to re-enroll an existing enrollment, identified by enrollmentId.
 */
package com.cisco.secureclient.zta.api

data class InitiateReEnrollment(
    var version: String = "",
    var enrollmentId: String = "",
    var enrollmentContext: String = "",
)
