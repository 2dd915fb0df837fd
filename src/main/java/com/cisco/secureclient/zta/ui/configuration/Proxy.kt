/*
 * Holds a proxy address, mapped by Gson from the JSON key "address".
 */
package com.cisco.secureclient.zta.ui.configuration

import com.google.gson.annotations.SerializedName

data class Proxy(

    @SerializedName("address")
    var address: String = ""

)
