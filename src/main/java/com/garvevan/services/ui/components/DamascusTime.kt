package com.garvevan.services.ui.components

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formats timestamps in the Damascus timezone (Asia/Damascus), independent of
 * the device timezone.
 */
object DamascusTime {
    private val zone: ZoneId = ZoneId.of("Asia/Damascus")
    /**
     * Locale.US keeps the digits Western regardless of device locale.
     */
    private val fmt = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm", Locale.US)

    /**
     * Converts an ISO-8601 date-time with offset to the Damascus timezone
     * and formats it (date + time) for display; returns "—" if it cannot be parsed.
     */
    fun display(value: String): String = runCatching {
        // Input must carry an explicit offset; a plain local date-time or a bare date fails to
        // parse and yields the dash.
        OffsetDateTime.parse(value)
            .atZoneSameInstant(zone)
            .format(fmt)
    }.getOrDefault("—")
}
