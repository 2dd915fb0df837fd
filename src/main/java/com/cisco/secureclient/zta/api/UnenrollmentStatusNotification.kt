/*
 * Mutable unenrollment report that pairs a status with a finer substatus for one enrollment ID and
 * context.
 */
package com.cisco.secureclient.zta.api

data class UnenrollmentStatusNotification(
    var version: String = "",
    var status: UnenrollmentStatus = UnenrollmentStatus.Unknown,
    var substatus: UnenrollmentSubStatus = UnenrollmentSubStatus.Unknown,
    var enrollmentId: String = "",
    var enrollmentContext: String = ""
) {
    /**
     * Resets every field to its constructor default so the object can be reused.
     */
    fun clear() {
        version = ""
        status = UnenrollmentStatus.Unknown
        substatus = UnenrollmentSubStatus.Unknown
        enrollmentId = ""
        enrollmentContext = ""
    }
}
