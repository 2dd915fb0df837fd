/*
 * Names each alert source, and binds each one to its own fixed notification id.
 */
package com.cisco.secureclient.zta

enum class ZtaAlertOrigin(val notificationId: Int) {
    Alert(5557),
    Auth(5558),
    Orphan(5559),
    Vpn(5560),
    Knox(5561)
}
