/*
 * Adds basis-point markups to a cost in BigDecimal, clamping each rate to 0 through 100,000 (up to
 * 1000%) and dividing by 10,000 at 12 decimal places with half-up rounding.
 */
package com.garvevan.services.core.money;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class PersonalPricing {
    private PersonalPricing() {}

    public static BigDecimal withMarkup(BigDecimal cost, int bps) {
        int safe = Math.max(0, Math.min(100_000, bps));
        // Example: cost 8 at 250 bps gives 8 + 8·250/10,000 = 8.2.
        return cost.add(cost.multiply(BigDecimal.valueOf(safe)).divide(BigDecimal.valueOf(10_000), 12, RoundingMode.HALF_UP));
    }

    public static BigDecimal withCostExtra(BigDecimal cost, BigDecimal extraCost, int bps, int extraBps) {
        int safeExtra = Math.max(0, Math.min(100_000, extraBps));
        BigDecimal base = withMarkup(cost, bps);
        // Only the extraBps share of extraCost is added on top of the marked-up cost, not
        // extraCost itself.
        return base.add(extraCost.multiply(BigDecimal.valueOf(safeExtra)).divide(BigDecimal.valueOf(10_000), 12, RoundingMode.HALF_UP));
    }
}
