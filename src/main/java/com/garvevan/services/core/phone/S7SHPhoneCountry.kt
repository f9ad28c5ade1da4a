package com.garvevan.services.core.phone

/**
 * One selectable country of the phone field: ISO region, flag emoji, international calling code
 * and the Arabic country name.
 */
data class S7SHPhoneCountry(
    val iso: String,
    val flag: String,
    val callingCode: Int,
    val nameArabic: String
)
