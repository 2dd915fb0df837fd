/*
 * Transport protocol of a flow as used in FlowDest, where Unknown is the default.
 */
package com.cisco.secureclient.zta.api

import com.google.gson.annotations.SerializedName

enum class L4Protocol {
    @SerializedName("unknown")
    Unknown,
    @SerializedName("tcp")
    TCP,
    @SerializedName("udp")
    UDP,
    @SerializedName("icmp")
    ICMP,
}
