package com.cisco.secureclient.zta.ui.intro

/**
 * Slide identifiers. Each value must stay distinct.
 */
internal const val NOTIFICATION_SLIDE = 0
internal const val KNOX_EULA_SLIDE = 1
