package com.garvevan.services.core.input

/**
 * Turns Arabic-Indic (٠-٩) and Persian (۰-۹) digits into ASCII digits; other characters stay.
 */
object EnglishDigits {
    @JvmStatic
    fun normalize(value: String): String = buildString(value.length) {
        value.forEach { char ->
            append(
                when (char) {
                    in '\u0660'..'\u0669' -> '0' + (char - '\u0660')
                    in '\u06F0'..'\u06F9' -> '0' + (char - '\u06F0')
                    else -> char
                }
            )
        }
    }
}
