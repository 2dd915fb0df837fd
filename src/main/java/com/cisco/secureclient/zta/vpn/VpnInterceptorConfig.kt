/*
 * Holds a VPN interface's addresses, DNS servers and routes, all empty by default.
 */
package com.cisco.secureclient.zta.vpn

data class VpnInterceptorConfig(
    var addresses: ArrayList<VpnSubnet> = ArrayList(),
    var dnsServers: ArrayList<String> = ArrayList(),
    var routes: List<VpnSubnet> = emptyList(),
)
