package com.valvinor.content.network

import com.google.gson.JsonObject

object CommonInterceptor {
    // The caller puts its "uid" into this object; every request carries it under "key_common".
    private val commonParams = JsonObject()

    fun getCommonParams(): JsonObject = commonParams

    /**
     * This throws when no uid has been set, because get returns null for a missing key.
     */
    fun getUid(): String = commonParams.get("uid").asString
}
