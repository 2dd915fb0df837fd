/*
 * Holds enrollment auth request fields: id, start/end URLs, cookie name and context, all
 * defaulting to empty.
 */
package com.cisco.secureclient.zta.api

data class EnrollmentAuthRequest(
    var version: String = "",
    var enrollmentId: String = "",
    var startUrl: String = "",
    var endUrl: String = "",
    var cookieName: String = "",
    var enrollmentContext: String = ""
)
