/*
 * Trims trailing fractional zeros from standalone decimals in notification text.
 */
package com.garvevan.services.feature.notifications

import java.math.BigDecimal

/**
 * For example, 12.50 becomes 12.5 and 100.0 becomes 100.
 */
fun compactNotificationAmount(value: String): String =
    Regex("(?<![\\p{L}\\p{N}])[-+]?\\d+\\.\\d+(?![\\p{L}\\p{N}])").replace(value) { match ->
        runCatching { BigDecimal(match.value).stripTrailingZeros().toPlainString() }
            .getOrDefault(match.value)
    }
