/*
 * Holds four mutable identifier strings and a user name, each defaulting to empty.
 */
package com.cisco.secureclient.zta.api

data class CertificateUrns(var orgId: String = "",
                           var userId: String = "",
                           var dhaId: String = "",
                           var ztnaDeviceId: String = "",
                           var userName: String = "")
