/*
 * Carries the sync interval in minutes, the last-success value, failures since then, and server
 * connectivity.
 */
package com.cisco.secureclient.zta.api

data class ConfigSyncStatus(var configSyncIntervalMin: Int = 0,
                            var lastConfigSyncSuccess: Long = 0,
                            var failCntSinceLastSyncSuccess: Int = 0,
                            var serverConnectivity: ServerConnectivity = ServerConnectivity.Unknown)
