/*
 * Registration options: mode, WhatsApp verification flag, phone requirement, and an optional phone
 * format and example.
 */
package com.garvevan.services.data.remote

data class S7SHRegistrationConfig(
    val mode: String,
    val whatsappVerificationEnabled: Boolean,
    val phoneRequired: Boolean,
    val phoneFormat: String?,
    val phoneExample: String?,
)
