/*
 * Screens server messages for display and puts generic Arabic text in place of unsuitable ones.
 */
package com.garvevan.services.core.network

import kotlin.text.Regex
import kotlin.text.RegexOption

object SafeApiMessage {
    fun text(value: String, status: Int): String {
        val hazardous = Regex("/var/|/home/|/root/|storage/logs|SQLSTATE|stack trace|exception|permission denied|failed to open|\\.php\\b|<html|<script|Context:", RegexOption.IGNORE_CASE)
        // A status of 500 or more, over 600 characters, a leak pattern or no U+0600–U+06FF
        // character triggers the fallback, so an English message with status 400 falls back.
        if (status >= 500 || value.length > 600 || hazardous.containsMatchIn(value) || !value.contains(Regex("[\\u0600-\\u06ff]"))) {
            return if (status == 429) "محاولات كثيرة. حاول لاحقًا." else "تعذر إكمال العملية الآن. حاول مجددًا لاحقًا."
        }
        return value.trim()
    }
}
