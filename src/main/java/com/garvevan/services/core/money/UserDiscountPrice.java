package com.garvevan.services.core.money;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class UserDiscountPrice {
  private UserDiscountPrice() {}

  /**
   * Applies a basis-point discount in whole minor units at the given number of
   * decimals; a positive price never rounds below one minor unit and the
   * discount is rounded down.
   */
  public static BigDecimal total(BigDecimal price, int basisPoints, int decimals) {
    if (price.signum() < 0) throw new IllegalArgumentException("Negative price");
    int scale = Math.max(0, Math.min(6, decimals));
    // Works in whole minor units; decimals are clamped to 0..6.
    BigDecimal minor = price.movePointRight(scale).setScale(0, RoundingMode.HALF_UP);
    // A positive price that rounds to zero is raised to one minor unit, e.g. 0.001 at 2 decimals
    // becomes 0.01.
    if (price.signum() > 0 && minor.signum() == 0) minor = BigDecimal.ONE;
    BigDecimal safeBasisPoints = BigDecimal.valueOf(Math.max(0, Math.min(10_000, basisPoints)));
    // Rounding the discount down favours the seller, e.g. 199 minor units at 1500 bps gives a
    // discount of 29, so the result is 1.70.
    BigDecimal discount = minor.multiply(safeBasisPoints).divide(BigDecimal.valueOf(10_000), 0, RoundingMode.DOWN);
    return minor.subtract(discount).movePointLeft(scale);
  }
}
