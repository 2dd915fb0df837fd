/*
 * Holds dataplane flow counters as five UDP/TCP pairs, plus the server connectivity state.
 */
package com.cisco.secureclient.zta.api

/**
 * All counters start at zero and connectivity at Unknown, so a no-argument instance reports zero
 * flows.
 */
data class DataplaneStatus(
    var flowCntUdp : Int = 0,
    var flowCntTcp : Int = 0,
    var activeFlowCntUdp : Int = 0,
    var activeFlowCntTcp : Int = 0,
    var allowedFlowCntUdp : Int = 0,
    var allowedFlowCntTcp : Int = 0,
    var blockedFlowCntUdp : Int = 0,
    var blockedFlowCntTcp : Int = 0,
    var authenticatedFlowCntUdp : Int = 0,
    var authenticatedFlowCntTcp : Int = 0,
    var serverConnectivity : ServerConnectivity = ServerConnectivity.Unknown
)
