/*
 * Maps JSON onto lists of CIDR rules, domain rules and proxies through Gson serialized names, each
 * defaulting to an empty list.
 */
package com.cisco.secureclient.zta.ui.configuration

import com.google.gson.annotations.SerializedName

data class ZtnaConfig(
    @SerializedName("cidr_rules")
    var cidrRules: List<CidrRule> = ArrayList(),

    @SerializedName("domain_rules")
    var domainRules: List<DomainRule> = ArrayList(),

    @SerializedName("proxies")
    var proxies: List<Proxy> = ArrayList()
)
