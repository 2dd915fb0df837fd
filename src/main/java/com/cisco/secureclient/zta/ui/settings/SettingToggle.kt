/*
 * Describes a settings row with an on/off switch whose checked state can change.
 */
package com.cisco.secureclient.zta.ui.settings

class SettingToggle (
    val label: String = "",
    val value: String = "",
    var isChecked: Boolean
)
