/*
 * Immutable state with a default for every field, so SimpleIdentityState() starts with an empty
 * name, no files, progress 0, uploadPhase "upload", empty form and challenge objects and a null
 * request.
 */
package com.garvevan.services.feature.identity.simple

import java.io.File

import org.json.JSONObject

data class SimpleIdentityState(
    val name: String = "", val photo: File? = null, val video: File? = null,
    val preparing: Boolean = false, val sending: Boolean = false, val progress: Int = 0,
    val uploadPhase: String = "upload",
    val error: String = "", val refreshing: Boolean = false, val form: JSONObject = JSONObject(),
    val request: JSONObject? = null, val verified: Boolean = false, val challenge: JSONObject = JSONObject()
)
