/*
 * Holds one enrollment's state, identity and nested sync, certificate and dataplane statuses;
 * every field has a default, allowing no-argument construction.
 */
package com.cisco.secureclient.zta.api

data class Enrollment(
        var state: String = "",
        var substate: String = "",
        var id: String = "",
        var type: String = "",
        var label: String = "",
        var configSyncStatus: ConfigSyncStatus = ConfigSyncStatus(),
        var certificateStatus: CertificateStatus = CertificateStatus(),
        var dataplaneStatus: DataplaneStatus = DataplaneStatus()
)
