/*
 * Request to enroll using an enrollment choice id, with version and context strings.
 */
package com.cisco.secureclient.zta.api

data class InitiateEnrollment(
    var version: String = "",
    var enrollmentChoiceId: String = "",
    var enrollmentContext: String = "",
)
