package com.cisco.common.data

import com.cisco.common.logging.AppLog
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

/*Return data class from Json string
* data: response string in Json format
* T: data class
*/
inline fun <reified T> serializeToDataClass(data: String, creator: () -> T): T {
    try {
        // The naming policy maps camelCase properties to snake_case JSON keys, e.g. userName <->
        // user_name.
        val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
        return gson.fromJson(data, T::class.java)
    } catch (e: JsonParseException) {
        AppLog.error("ZtnaApiDefs::serializeToDataClass", "Gson Parse exception", e)
    }
    // Reached only after a JsonParseException; creator supplies the fallback object.
    return creator()
}

/*Return Json string from data class
* data: data class object
* T: data class
*/
inline fun <reified T> serializeToJsonString(data: T): String {
    try {
        val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
        return gson.toJson(data)
    } catch (e: JsonParseException) {
        AppLog.error("ZtnaApiDefs::serializeToJsonString", "Gson Parse exception", e)
    }
    // An empty string means serialization threw a JsonParseException.
    return ""
}
