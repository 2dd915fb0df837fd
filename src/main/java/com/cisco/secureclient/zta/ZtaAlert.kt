/*
 * Immutable alert payload; title, description, button label and url default to empty, while status
 * and origin must be given.
 */
package com.cisco.secureclient.zta

data class ZtaAlert(
    val title: String = "",
    val description: String = "",
    val buttonLabel: String = "",
    val url: String = "",
    val status: ZtaStatus,
    val origin: ZtaAlertOrigin
)
