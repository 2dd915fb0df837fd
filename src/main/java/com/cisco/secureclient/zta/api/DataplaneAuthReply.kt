/*
 * Holds a reply's version, context id and authorization cookie as strings.
 */
package com.cisco.secureclient.zta.api

data class DataplaneAuthReply(var version: String = "",
                              var contextId: String = "",
                              var authorizationCookie: String = "")
