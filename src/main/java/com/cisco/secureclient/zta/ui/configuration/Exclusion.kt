/*
 * One exclusion value, shown as an exclusion row in the configuration list.
 */
package com.cisco.secureclient.zta.ui.configuration

data class Exclusion(
    val value: String = ""
)
