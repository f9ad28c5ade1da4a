package com.garvevan.services.data.remote

/**
 * Per-flow configuration for the S7SH UID check.
 */
data class S7SHUidCheckConfig(
    /** Key for the user identifier value. */
    val idField: String,
    /** Whether a zone value is required. */
    val requiresZone: Boolean = false,
    /** Key for the zone value, if one is set. */
    val zoneField: String? = null
)
