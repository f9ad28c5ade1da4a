package com.garvevan.services.core.device

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

/**
 * Stores a stable, random client instance identifier. This value is not
 * ANDROID_ID, IMEI, MAC address, or a hardware fingerprint.
 */
class S7SHDeviceIdentity(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getOrCreate(): String {
        // A stored blank value counts as absent, so a fresh UUID replaces it instead of being
        // returned.
        preferences.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val generated = UUID.randomUUID().toString()
        // apply() writes asynchronously; concurrent first calls may each generate a different
        // UUID, with the last write kept.
        preferences.edit().putString(KEY_DEVICE_ID, generated).apply()
        return generated
    }

    private companion object {
        const val PREFS_NAME = "s7sh_device_identity_v1"
        const val KEY_DEVICE_ID = "device_id"
    }
}
