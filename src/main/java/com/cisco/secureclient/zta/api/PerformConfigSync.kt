/*
 * Holds a version and enrollment ID, both empty by default.
 */
package com.cisco.secureclient.zta.api

data class PerformConfigSync(
    var version: String = "",
    var enrollmentId: String = ""
)
