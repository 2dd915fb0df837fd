package com.cisco.secureclient.zta.ui.home

/**
 * This class holds all the information related to user's enrollment.
 */
class Enrollment constructor(val state: EnrollmentState,
        val titleText: String = "",
        val subText: String = "")
