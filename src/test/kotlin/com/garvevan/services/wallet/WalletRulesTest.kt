package com.garvevan.services.wallet

import com.garvevan.services.feature.wallet.DepositLimitRules
import com.garvevan.services.feature.wallet.FundingWaitState
import com.garvevan.services.feature.wallet.OxaPayLinkPolicy
import com.garvevan.services.feature.wallet.PendingFundingPolicy
import com.garvevan.services.feature.wallet.SupportOfferTotal
import com.garvevan.services.feature.wallet.fundingClientKey
import com.garvevan.services.feature.wallet.supportRequestKey
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WalletRulesTest {

    @Test
    fun depositLimitComparesAmountTimesHundredWithCapTimesRate() {
        assertTrue(DepositLimitRules.exceeded("12.5", "2", 600))
        assertFalse(DepositLimitRules.exceeded("12", "2", 600))
        // A negative cap counts as 0; blank, bad, zero or negative amount or rate never exceeds.
        assertTrue(DepositLimitRules.exceeded("0.01", "1", -5))
        for ((amount, rate) in listOf("" to "1", "abc" to "1", "0" to "1", "-3" to "1", "10" to "", "10" to "0", "10" to "-1")) {
            assertFalse(DepositLimitRules.exceeded(amount, rate, 0))
        }
        assertTrue(DepositLimitRules.visible("always", "top", "top", false))
        assertTrue(DepositLimitRules.visible("exceeded", "top", "top", true))
        assertFalse(DepositLimitRules.visible("exceeded", "top", "top", false))
        assertFalse(DepositLimitRules.visible("always", "after_amount", "top", true))
        assertFalse(DepositLimitRules.visible("hidden", "top", "top", true))
    }

    @Test
    fun pendingFundingBlocksOnlyReviewStatesAndKnowsItsErrorCode() {
        for (status in listOf("checking", "review", "awaiting_confirmation")) assertTrue(PendingFundingPolicy.blocksNewRequest(status))
        for (status in listOf("awaiting_payment", "credited", "rejected", "", null)) assertFalse(PendingFundingPolicy.blocksNewRequest(status))
        assertTrue(PendingFundingPolicy.isPendingError("wallet_review_pending"))
        assertFalse(PendingFundingPolicy.isPendingError(null))
    }

    @Test
    fun oxaPayLinksMustBeHttpsOnKnownHostsWithoutUserinfoOrOtherPorts() {
        for (url in listOf("https://oxapay.com/x", "https://pay.oxapay.com/PAY-1", "https://APP.oxapay.com", "https://pay.oxapay.com:443/a")) {
            assertTrue(url, OxaPayLinkPolicy.isAllowed(url))
        }
        val rejected = listOf(
            null, "http://pay.oxapay.com/a", "HTTPS://pay.oxapay.com/a", "https://evil.pay.oxapay.com/a", "https://oxapay.com.evil.io",
            "https://u@pay.oxapay.com/a", "https://pay.oxapay.com:8443/a", "https://pay.oxapay.com/a b", "https://pay.oxapay.com/\u007f",
            "https://pay.oxapay.com/" + "a".repeat(2000),
        )
        for (url in rejected) assertFalse(url.toString(), OxaPayLinkPolicy.isAllowed(url))
    }

    @Test
    fun fundingWaitStopsAtTerminalStatesAndWaitsForTheCreditedReceipt() {
        assertTrue(FundingWaitState.submitted("checking"))
        assertTrue(FundingWaitState.submitted("expired"))
        assertFalse(FundingWaitState.submitted("cancelled"))
        assertFalse(FundingWaitState.submitted("awaiting_payment"))
        assertTrue(FundingWaitState.terminal("cancelled"))
        assertFalse(FundingWaitState.terminal("review"))
        assertFalse(FundingWaitState.ready("credited", false))
        assertTrue(FundingWaitState.ready("credited", true))
        assertTrue(FundingWaitState.ready("rejected", false))
        assertFalse(FundingWaitState.ready("checking", true))
    }

    @Test
    fun clientKeyIsKeptForTheSamePayloadAndRenewedOtherwise() {
        assertEquals("k1", fundingClientKey("k1", "3|100|USD", "3|100|USD"))
        assertNotEquals("k1", fundingClientKey("k1", "3|100|USD", "3|100|SYP"))
        // After a create or a method change the payload is cleared, so the same input gets a new key.
        assertNotEquals("k1", fundingClientKey("k1", "", "3|100|USD"))
    }

    @Test
    fun supportOfferTotalStaysWithinQuantityAndAmountBounds() {
        assertEquals("7.04", SupportOfferTotal.preview("2.345", 3, true, 1, 10))
        assertEquals("2.35", SupportOfferTotal.preview("2.345", 3, false, 1, 10))
        assertNull(SupportOfferTotal.preview("2", null, true, 1, 10))
        assertNull(SupportOfferTotal.preview("2", 0, true, 0, 10))
        assertNull(SupportOfferTotal.preview("2", 11, true, 1, 10))
        assertNull(SupportOfferTotal.preview("2", 2, true, 3, 10))
        assertNull(SupportOfferTotal.preview("2", 1_000_001, true, 1, Int.MAX_VALUE))
        assertNull(SupportOfferTotal.preview("1e3", 1, true, 1, 10))
        assertNull(SupportOfferTotal.preview("0.001", 1, true, 1, 10))
        assertNull(SupportOfferTotal.preview("999999", 2, true, 1, 10))
        assertEquals("1000000.00", SupportOfferTotal.preview("500000", 2, true, 1, 10))
    }

    @Test
    fun supportRequestKeyHashesTokenPrefixAndFields() {
        val expected = MessageDigest.getInstance("SHA-256").digest("abc|general|Hi|null|Body|null".toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals(expected, supportRequestKey("abc|secret", "general", "Hi", null, "Body", null))
        // Only the token part before '|' counts; any changed field or account gives another key.
        assertEquals(expected, supportRequestKey("abc|other", "general", "Hi", null, "Body", null))
        assertNotEquals(expected, supportRequestKey("xyz|secret", "general", "Hi", null, "Body", null))
        assertNotEquals(expected, supportRequestKey("abc|secret", "general", "Hi", null, "Body2", null))
    }
}
