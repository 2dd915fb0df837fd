/*
 * Identifies one enrollment by state, id, type and label, without nested statuses.
 */
package com.cisco.secureclient.zta.api

data class EnrollmentChoice(
        var state: String = "",
        var id: String = "",
        var type: String = "",
        var label: String = ""
)
