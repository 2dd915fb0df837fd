/*
 * Root object Gson builds from a cached config file, wrapping only the ztnaConfig section.
 */
package com.cisco.secureclient.zta.ui.configuration

import com.google.gson.annotations.SerializedName

data class Configuration(

    @SerializedName("ztnaConfig")
    var ztnaConfig : ZtnaConfig = ZtnaConfig()

)
