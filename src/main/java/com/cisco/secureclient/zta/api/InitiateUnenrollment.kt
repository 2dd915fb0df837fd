/*
 * Request to remove an existing enrollment, identified by enrollmentId.
 */
package com.cisco.secureclient.zta.api

data class InitiateUnenrollment(
    var version: String = "",
    var enrollmentId: String = "",
    var enrollmentContext: String = "",
)
