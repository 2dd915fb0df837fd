/*
 * Holds one CIDR rule and its exclusion strings, filled by Gson from cached config JSON.
 */
package com.cisco.secureclient.zta.ui.configuration

import com.google.gson.annotations.SerializedName

data class CidrRule(

    @SerializedName("cidr")
    var cidr: String = "",

    @SerializedName("exclude")
    var exclude: MutableList<String>? = mutableListOf()

)
