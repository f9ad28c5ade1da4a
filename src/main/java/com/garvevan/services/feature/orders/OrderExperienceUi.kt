/*
 * Settings for an order's support section, with defaults for when none arrive: section and
 * countdown toggles, unlock minutes, texts, contacts and a contact-button cap.
 */
package com.garvevan.services.feature.orders

import com.garvevan.services.data.remote.S7SHRemoteOrderContact

data class OrderExperienceUi(
    val showSupportSection: Boolean = true,
    val showCountdown: Boolean = true,
    val supportUnlockMinutes: Int = 15,
    val supportTitle: String = "التواصل مع الدعم",
    val beforeUnlockText: String = "متاح بعد",
    val afterUnlockText: String = "اختر وسيلة التواصل",
    val maxContactButtons: Int = 2,
    val contacts: List<S7SHRemoteOrderContact> = emptyList(),
)
