/*
 * Carries one dataplane authentication request; every field has a default, giving a no-argument
 * constructor.
 */
package com.cisco.secureclient.zta.api

data class DataplaneAuthRequest(
    var timestamp : Long = 0L,
    var contextId : String = "",
    var startUrl : String = "",
    var endUrl : String = "",
    var cookieName : String = "",
    var destination : FlowDest = FlowDest()
)
