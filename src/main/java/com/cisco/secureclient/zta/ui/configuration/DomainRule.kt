/*
 * Holds one domain rule and its exclusion strings, filled by Gson from cached config JSON.
 */
package com.cisco.secureclient.zta.ui.configuration

import com.google.gson.annotations.SerializedName

data class DomainRule(

    @SerializedName("domain")
    var domain: String = "",

    @SerializedName("exclude")
    var exclude: MutableList<String>? = mutableListOf()

)
