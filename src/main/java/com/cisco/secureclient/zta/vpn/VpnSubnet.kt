/*
 * An address with its prefix length, defaulting to empty and zero.
 */
package com.cisco.secureclient.zta.vpn

data class VpnSubnet(
    var address: String = "",
    var prefixLen: Int = 0
)
