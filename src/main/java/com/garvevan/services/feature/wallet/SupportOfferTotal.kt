/*
 * Builds the offer total shown before submission as a two-decimal string, or null when the inputs
 * cannot give a valid total.
 */
package com.garvevan.services.feature.wallet

import java.math.BigDecimal
import java.math.RoundingMode

object SupportOfferTotal {
    fun preview(price: String, quantity: Int?, unit: Boolean, min: Int, max: Int): String? {
        if (quantity == null || quantity !in 1..1_000_000 || quantity < min || quantity > max) return null
        if (!price.matches(Regex("[0-9]{1,6}([.][0-9]{1,10})?"))) return null
        return try {
            val base = BigDecimal(price)
            if (base.signum() <= 0) return null
            // When unit is false, the price counts once whatever the quantity. Otherwise, for
            // example, 2.345 × 3 = 7.035 rounds half-up to 7.04.
            val total = base.multiply(BigDecimal(if (unit) quantity else 1)).setScale(2, RoundingMode.HALF_UP)
            total.takeIf { it >= BigDecimal("0.01") && it <= BigDecimal("1000000") }?.toPlainString()
        } catch (e: NumberFormatException) {
            null
        }
    }
}
