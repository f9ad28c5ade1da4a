/*
 * Decides whether a deposit amount is over a limit stored in minor units and converted by a rate,
 * and whether a limit notice should show in a given slot.
 */
package com.garvevan.services.feature.wallet

import java.math.BigDecimal
import kotlin.ranges.coerceAtLeast
import kotlin.text.toBigDecimalOrNull

object DepositLimitRules {
    // Compares the amount scaled by 100 against the non-negative maximum multiplied by the rate.
    fun exceeded(amount: String, rate: String, maximumMinor: Long): Boolean {
        // Blank, unparseable, zero or negative input returns false rather than throwing an error.
        val parsedAmount =
            amount
                .toBigDecimalOrNull()
                ?.takeIf { it.signum() > 0 }
                ?: return false
        val parsedRate =
            rate
                .toBigDecimalOrNull()
                ?.takeIf { it.signum() > 0 }
                ?: return false
        val scaledAmount = parsedAmount.multiply(BigDecimal(100))
        val scaledMaximum =
            BigDecimal.valueOf(maximumMinor.coerceAtLeast(0)).multiply(parsedRate)
        // The check is strict, so for example amount "20", rate "1" and maximum 2000 gives 2000
        // against 2000, which is false.
        return scaledAmount > scaledMaximum
    }

    /**
     * Any mode other than "always" or "exceeded" stays hidden.
     */
    fun visible(mode: String, position: String, slot: String, exceeded: Boolean): Boolean =
        position == slot &&
            (mode == "always" || (mode == "exceeded" && exceeded))
}
