/*
 * Bundles support-section flags, unlock minutes, texts for before and after unlock, a
 * contact-button cap and contact entries.
 */
package com.garvevan.services.data.remote

data class S7SHRemoteOrderExperience(
    val showSupportSection: Boolean,
    val showCountdown: Boolean,
    val supportUnlockMinutes: Int,
    val supportTitle: String,
    val beforeUnlockText: String,
    val afterUnlockText: String,
    val maxContactButtons: Int,
    val contacts: List<S7SHRemoteOrderContact>,
)
