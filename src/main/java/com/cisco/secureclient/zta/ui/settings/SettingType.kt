/*
 * Kinds of settings rows; the fragment picks each row's click action by these.
 */
package com.cisco.secureclient.zta.ui.settings

enum class SettingType {
    SendLogs,
    DebugTools,
    Version
}
