/*
 * Describes one network flow destination: host, port, layer-4 protocol and a timestamp.
 */
package com.cisco.secureclient.zta.api

data class FlowDest(
    var host: String = "",
    var port: Int = 0,
    var proto: L4Protocol = L4Protocol.Unknown,
    var timestamp: Long = 0,
)
