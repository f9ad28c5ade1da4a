/*
 * Unit tests for pure helpers from core, run without Android: digit normalisation, personal price
 * markups in basis points, the check that allows a completion link, and the filter that decides
 * which server error text a user may see. Each case compares one direct call with an expected
 * string, boolean or BigDecimal.
 */
package com.garvevan.services.core

import com.garvevan.services.core.input.EnglishDigits
import com.garvevan.services.core.links.CompletionLinkPolicy
import com.garvevan.services.core.money.PersonalPricing
import com.garvevan.services.core.network.SafeApiMessage
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {

    @Test
    fun englishDigitsTurnsArabicAndPersianDigitsToAscii() {
        // Eastern Arabic digits map one for one to ASCII digits.
        assertEquals("0123456789", EnglishDigits.normalize("٠١٢٣٤٥٦٧٨٩"))
        // Persian digits are separate code points and map the same way.
        assertEquals("0123456789", EnglishDigits.normalize("۰۱۲۳۴۵۶۷۸۹"))
        // Everything that is not a digit stays as it is.
        assertEquals("رقم 12.5 ab٫", EnglishDigits.normalize("رقم ١۲.5 ab٫"))
        assertEquals("", EnglishDigits.normalize(""))
    }

    @Test
    fun personalPricingAddsClampedMarkups() {
        // compareTo ignores scale; 250 bps of 2.00 adds 0.05.
        assertEquals(0, BigDecimal("2.05").compareTo(PersonalPricing.withMarkup(BigDecimal("2.00"), 250)))
        // Negative markup counts as none; markup above 100000 bps is capped at 1000%.
        assertEquals(0, BigDecimal("2.00").compareTo(PersonalPricing.withMarkup(BigDecimal("2.00"), -50)))
        // 500000 bps is capped to 100000, so 2.00 gains 20.00 and becomes 22.00.
        assertEquals(0, BigDecimal("22.00").compareTo(PersonalPricing.withMarkup(BigDecimal("2.00"), 500_000)))
        // The extra is its own percentage of extraCost, added after the main markup.
        assertEquals(0, BigDecimal("11.20").compareTo(PersonalPricing.withCostExtra(BigDecimal("10"), BigDecimal("4"), 1_000, 500)))
        // In the case above, 1000 bps of 10 gives 11, then 500 bps of the extra cost 4 adds 0.20.
        // Here a zero markup and a negative extra add nothing, which leaves 10.
        assertEquals(0, BigDecimal("10").compareTo(PersonalPricing.withCostExtra(BigDecimal("10"), BigDecimal("4"), 0, -1)))
    }

    @Test
    fun completionLinkNeedsCompletedStatusLabelHttpsHostAndKnownType() {
        // Every condition must hold: status completed, a non-blank label of at most 40 characters,
        // an https URL with a host, no user info and a bounded length, and an accepted link type.
        assertTrue(CompletionLinkPolicy.allowed("completed", "افتح الرابط", "https://example.com/redeem", "redeem"))
        assertTrue(CompletionLinkPolicy.allowed("completed", "x".repeat(40), "https://example.com", "link"))
        assertFalse(CompletionLinkPolicy.allowed("processing", "افتح", "https://example.com", "link"))
        assertFalse(CompletionLinkPolicy.allowed("completed", "  ", "https://example.com", "link"))
        // 41 characters is one over the label limit.
        assertFalse(CompletionLinkPolicy.allowed("completed", "x".repeat(41), "https://example.com", "link"))
        assertFalse(CompletionLinkPolicy.allowed("completed", "افتح", "http://example.com", "link"))
        assertFalse(CompletionLinkPolicy.allowed("completed", "افتح", "https://user@example.com", "link"))
        assertFalse(CompletionLinkPolicy.allowed("completed", "افتح", "https:///path", "link"))
        // A path of 2048 characters pushes the URL past its length limit.
        assertFalse(CompletionLinkPolicy.allowed("completed", "افتح", "https://example.com/" + "a".repeat(2048), "link"))
        // download is not an accepted type.
        assertFalse(CompletionLinkPolicy.allowed("completed", "افتح", "https://example.com", "download"))
        // A space in the host makes the URL invalid.
        assertFalse(CompletionLinkPolicy.allowed("completed", "افتح", "https://exa mple.com", "video"))
    }

    @Test
    fun safeApiMessageKeepsOnlyShortArabicClientErrors() {
        val generic = "تعذر إكمال العملية الآن. حاول مجددًا لاحقًا."
        // Spaces around an acceptable message are trimmed.
        assertEquals("البريد مستخدم مسبقًا", SafeApiMessage.text("  البريد مستخدم مسبقًا ", 422))
        // A 500 always gets the generic text, whatever the message says.
        assertEquals(generic, SafeApiMessage.text("خطأ في الخادم", 500))
        // Text without Arabic is replaced.
        assertEquals(generic, SafeApiMessage.text("The email is taken", 422))
        // A file path in the text causes replacement, and so does a database error marker on the
        // next line.
        assertEquals(generic, SafeApiMessage.text("خطأ في /var/www/app.php", 400))
        assertEquals(generic, SafeApiMessage.text("SQLSTATE خطأ", 400))
        // 601 characters is over the length limit.
        assertEquals(generic, SafeApiMessage.text("خ".repeat(601), 400))
        // A filtered 429 gets the rate-limit text; an acceptable one keeps its own.
        assertEquals("محاولات كثيرة. حاول لاحقًا.", SafeApiMessage.text("Too Many Attempts", 429))
        assertEquals("انتظر دقيقة", SafeApiMessage.text("انتظر دقيقة", 429))
    }
}
