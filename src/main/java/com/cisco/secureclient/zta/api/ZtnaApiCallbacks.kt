/*
 * Receives five kinds of notification as raw JSON strings; unlike the alert callbacks, every
 * method is abstract, so implementers must handle all five.
 */
package com.cisco.secureclient.zta.api

interface ZtnaApiCallbacks {
    fun onStatusNotificationCB(
        strStatusJson: String
    )

    fun onDataplaneNotificationCB(
        strDataplaneNotificationJson: String
    )

    fun onEnrollmentStatusNotificationCB(
        strEnrollmentStatusJson: String
    )

    fun onUnenrollmentStatusNotificationCB(
        strUnenrollmentStatusJson: String
    )

    fun onEnrollmentAuthRequestCB(
        strEnrollmentAuthRequestJson: String
    )
}
