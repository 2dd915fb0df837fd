/*
 * Bundles an alert's category, numeric code and timestamp with a title, several message texts, a
 * link with its label, and FlowDest destinations.
 */
package com.cisco.secureclient.zta.api

import java.util.ArrayList

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor; category starts
 * as Unknown.
 */
data class DataplaneAlert(var category: DataplaneAlertCategory = DataplaneAlertCategory.Unknown,
                          var code: Int = 0,
                          var timestamp: Long = 0,
                          var title: String = "",
                          var shortMessage: String = "",
                          var longMessage: String = "",
                          var tileMessage: String = "",
                          var toastMessage: String = "",
                          var url: String = "",
                          var urlLabel: String = "",
                          var destinations: ArrayList<FlowDest> = ArrayList())
