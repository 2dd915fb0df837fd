/*
 * Carries a version, enrollment id and cookie, each defaulting to empty.
 */
package com.cisco.secureclient.zta.api

data class EnrollmentAuthReply(
    var version: String = "",
    var enrollmentId: String = "",
    var enrollmentCookie: String = ""
)
