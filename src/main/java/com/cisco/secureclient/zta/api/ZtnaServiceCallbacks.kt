/*
 * Declares listener hooks for status, enrollment, unenrollment, dataplane and enrollment-auth
 * events; every method has an empty default body, so an implementer overrides only the events it
 * needs.
 */
package com.cisco.secureclient.zta.api

interface ZtnaServiceCallbacks {
    fun onStatusNotificationCB(statusNotification: StatusNotification) {}
    fun onEnrollmentStatusNotificationCB(enrollmentStatus: EnrollmentStatusNotification) {}
    fun onUnenrollmentStatusNotificationCB(unenrollmentStatus: UnenrollmentStatusNotification) {}
    fun onDataplaneNotificationCB(dataplaneNotification: DataplaneNotification) {}
    fun onEnrollmentAuthRequestCB(enrollmentAuthRequest: EnrollmentAuthRequest) {}
}
