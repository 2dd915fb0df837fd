/*
 * Receives typed status and dataplane notifications; both methods default to doing nothing.
 */
package com.cisco.secureclient.zta.api

interface ZtnaAlertCallbacks {
    fun onStatusNotificationCB( statusNotification: StatusNotification) {
    }

    fun onDataplaneNotificationCB( dataplaneNotification: DataplaneNotification) {
    }
}
