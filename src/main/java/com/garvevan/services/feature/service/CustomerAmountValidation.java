/*
 * Turns typed recharge amounts into BigDecimal values and builds Arabic form messages against
 * optional minimum and maximum limits. error runs parse and then returns the first failing check,
 * while hint lists whichever limits exist; both format limits through display.
 */
package com.garvevan.services.feature.service;

import com.garvevan.services.core.input.EnglishDigits;

import java.math.BigDecimal;

/** Validates custom recharge amount input and builds its messages. */
public final class CustomerAmountValidation {
    private CustomerAmountValidation() {}

    /** Accepts decimal input and returns null when it is not a plain decimal number. */
    public static BigDecimal parse(String raw) {
        // After EnglishDigits.normalize, both the Arabic decimal separator and a comma become a
        // point, so "2,50" parses as 2.50.
        String value = EnglishDigits.normalize(raw == null ? "" : raw).trim()
                .replace('٫', '.').replace(',', '.');
        // Accepts forms such as 5, 5., 5.25 and .5; signs, exponents and digit grouping are
        // rejected, so parsed values are never negative.
        if (!value.matches("[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+")) return null;
        try { return new BigDecimal(value); } catch (NumberFormatException error) { return null; }
    }

    /** Returns a user-facing Arabic error, or null for a valid positive amount. */
    public static String error(String amountText, Double minimum, Double maximum, String currency) {
        if (amountText == null || amountText.trim().isEmpty()) return "أدخل مبلغ الشحن المطلوب";
        BigDecimal amount = parse(amountText);
        if (amount == null) return "أدخل مبلغًا صحيحًا، مثل 2 أو 2.50";
        // The minimum check comes before the zero check, so 0 with a minimum of 1 gets the minimum
        // message.
        if (minimum != null && amount.compareTo(BigDecimal.valueOf(minimum)) < 0)
            return "الحد الأدنى للشحن " + display(minimum, currency) + ". عدّل المبلغ للمتابعة.";
        if (amount.signum() <= 0) return "يجب أن يكون مبلغ الشحن أكبر من صفر";
        if (maximum != null && amount.compareTo(BigDecimal.valueOf(maximum)) > 0)
            return "الحد الأقصى للشحن " + display(maximum, currency) + ". عدّل المبلغ للمتابعة.";
        return null;
    }

    public static String hint(Double minimum, Double maximum, String currency) {
        String minimumText = minimum == null ? "" : "الحد الأدنى للشحن " + display(minimum, currency);
        String maximumText = maximum == null ? "" : "الحد الأقصى " + display(maximum, currency);
        String separator = minimumText.isEmpty() || maximumText.isEmpty() ? "" : " • ";
        return minimumText + separator + maximumText;
    }

    /**
     * BigDecimal.valueOf with stripTrailingZeros prints 10.0 as 10 and 2.50 as 2.5; USD shows as
     * $, any other currency by its code.
     */
    private static String display(double value, String currency) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
                + " " + ("USD".equals(currency) ? "$" : currency);
    }
}
