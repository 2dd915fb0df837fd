/*
 * Mutable enrollment status report; every field defaults to an empty string or Unknown.
 */
package com.cisco.secureclient.zta.api

//
// Data classes
//

data class EnrollmentStatusNotification(
    var version: String = "",
    var status: EnrollmentStatus = EnrollmentStatus.Unknown,
    var substatus: EnrollmentSubStatus = EnrollmentSubStatus.Unknown,
    var enrollmentId: String = "",
    var enrollmentContext: String = "",

) {
    /**
     * Restores the constructor defaults in place, so the instance then equals
     * EnrollmentStatusNotification().
     */
    fun clear() {
        version = ""
        status = EnrollmentStatus.Unknown
        substatus = EnrollmentSubStatus.Unknown
        enrollmentId = ""
        enrollmentContext = ""
    }
}
