/*
 * Turns a flat string map into JSON object text and back. decode returns an empty map for blank or
 * unparsable input, and optString turns non-string values into strings.
 */
package com.garvevan.services.feature.orders

import org.json.JSONObject

object OrderPayloadCodec {
    fun encode(values: Map<String, String>): String = JSONObject().apply {
        values.forEach { (key, value) -> put(key, value) }
    }.toString()

    fun decode(raw: String): Map<String, String> {
        if (raw.isBlank()) return emptyMap()
        return runCatching {
            val json = JSONObject(raw)
            buildMap {
                json.keys().forEach { key -> put(key, json.optString(key, "")) }
            }
        }.getOrDefault(emptyMap())
    }
}
