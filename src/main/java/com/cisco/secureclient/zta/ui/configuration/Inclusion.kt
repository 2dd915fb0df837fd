/*
 * One domain or CIDR value, shown as an inclusion row in the list.
 */
package com.cisco.secureclient.zta.ui.configuration

data class Inclusion(
    val value: String = ""
)
