package com.garvevan.services.core.phone

import android.content.Context
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.text.Collator
import java.util.Locale

/**
 * Countries known to libphonenumber, named in Arabic and sorted by that name; Syria is the default.
 */
object S7SHPhoneCountries {
    private const val DEFAULT_ISO = "SY"

    @Volatile
    private var cached: List<S7SHPhoneCountry>? = null

    fun all(context: Context): List<S7SHPhoneCountry> = cached ?: load(context).also { cached = it }

    fun default(context: Context): S7SHPhoneCountry = all(context).first { it.iso == DEFAULT_ISO }

    private fun load(context: Context): List<S7SHPhoneCountry> {
        val util = PhoneNumberUtil.createInstance(context.applicationContext)
        val arabic = Locale("ar")
        val collator = Collator.getInstance(arabic)
        return util.supportedRegions
            .map { iso ->
                S7SHPhoneCountry(
                    iso = iso,
                    flag = flagOf(iso),
                    callingCode = util.getCountryCodeForRegion(iso),
                    nameArabic = Locale("", iso).getDisplayCountry(arabic).ifBlank { iso }
                )
            }
            .sortedWith(compareBy(collator) { it.nameArabic })
    }

    // Two regional-indicator symbols spell the ISO code as a flag emoji.
    private fun flagOf(iso: String): String = iso.uppercase(Locale.ROOT)
        .map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }
        .joinToString("")
}
