/*
 * Mutable status report holding version, state and substate strings, three status enums and two
 * lists, each defaulting to empty or Unknown.
 */
package com.cisco.secureclient.zta.api

data class StatusNotification(
    var version: String = "",
    var state: String = "",
    var substate: String = "",
    var interceptorConnectivity: InterceptorConnectivity = InterceptorConnectivity.Unknown,
    var postureConnectivity: PostureConnectivity = PostureConnectivity.Unknown,
    var hwKeyStoreAvailability: HwKeyStoreAvailability = HwKeyStoreAvailability.Unknown,
    var enrollmentChoices: ArrayList<EnrollmentChoice> = ArrayList(),
    var enrollments: ArrayList<Enrollment> = ArrayList()
) {
    /**
     * Restores the defaults in place; both lists are emptied, not replaced, so other holders of
     * those list references see them empty too.
     */
    fun clear() {
        version = ""
        state = ""
        substate = ""
        interceptorConnectivity = InterceptorConnectivity.Unknown
        postureConnectivity = PostureConnectivity.Unknown
        hwKeyStoreAvailability = HwKeyStoreAvailability.Unknown
        enrollmentChoices.clear()
        enrollments.clear()
    }
};
