package com.garvevan.services.service

import android.content.Context
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvevan.services.core.money.UserDiscountPrice
import com.garvevan.services.data.repository.CouponPreview
import com.garvevan.services.data.repository.S7SHOrdersRepository
import com.garvevan.services.feature.orders.isCouponVerified
import com.garvevan.services.feature.orders.normalizeCouponInput
import com.garvevan.services.feature.service.CustomerAmountValidation
import com.garvevan.services.feature.service.PurchaseSectionsGridPolicy
import com.garvevan.services.feature.service.ServiceDetails
import com.garvevan.services.feature.service.ServiceOrderMode
import com.garvevan.services.feature.service.purchaseChoices
import com.garvevan.services.feature.service.shouldDisplayPurchaseMethodSelector
import java.math.BigDecimal
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OrderingRulesTest {

    @Test
    fun customerAmountIsParsedAndCheckedInOrder() {
        assertEquals(BigDecimal("2.5"), CustomerAmountValidation.parse("٢٫٥"))
        assertEquals(BigDecimal("1.5"), CustomerAmountValidation.parse(" 1,5 "))
        assertEquals(BigDecimal(".5"), CustomerAmountValidation.parse(".5"))
        assertEquals(BigDecimal("2."), CustomerAmountValidation.parse("2."))
        listOf("-1", "1e3", "1,000.5", "", null).forEach { assertNull(CustomerAmountValidation.parse(it)) }

        assertEquals("أدخل مبلغ الشحن المطلوب", CustomerAmountValidation.error(" ", 1.0, 500.0, "USD"))
        assertEquals("أدخل مبلغًا صحيحًا، مثل 2 أو 2.50", CustomerAmountValidation.error("abc", 1.0, 500.0, "USD"))
        // The minimum is checked before positivity; zero without a minimum is still refused.
        assertEquals("الحد الأدنى للشحن 1 $. عدّل المبلغ للمتابعة.", CustomerAmountValidation.error("0", 1.0, null, "USD"))
        assertEquals("يجب أن يكون مبلغ الشحن أكبر من صفر", CustomerAmountValidation.error("0", null, null, "USD"))
        assertEquals("الحد الأقصى للشحن 500 SYP. عدّل المبلغ للمتابعة.", CustomerAmountValidation.error("500.01", null, 500.0, "SYP"))
        assertNull(CustomerAmountValidation.error("٥٠٠", 1.0, 500.0, "USD"))

        assertEquals("الحد الأدنى للشحن 2.5 $ • الحد الأقصى 100 $", CustomerAmountValidation.hint(2.5, 100.0, "USD"))
        assertEquals("الحد الأقصى 100 SYP", CustomerAmountValidation.hint(null, 100.0, "SYP"))
        assertEquals("", CustomerAmountValidation.hint(null, null, "USD"))
    }

    @Test
    fun userDiscountWorksInWholeMinorUnitsAndRoundsTheDiscountDown() {
        // 199 minor at 15%: the discount 29.85 becomes 29.
        assertEquals(BigDecimal("1.70"), UserDiscountPrice.total(BigDecimal("1.99"), 1500, 2))
        assertEquals(BigDecimal("12.35"), UserDiscountPrice.total(BigDecimal("12.345"), 0, 2))
        // A positive price never drops below one minor unit before the discount.
        assertEquals(BigDecimal("0.01"), UserDiscountPrice.total(BigDecimal("0.001"), 0, 2))
        // Basis points are clamped to 0..10000 and decimals to 0..6.
        assertEquals(BigDecimal("0.00"), UserDiscountPrice.total(BigDecimal("10"), 20_000, 2))
        assertEquals(BigDecimal("10.00"), UserDiscountPrice.total(BigDecimal("10"), -5, 2))
        assertEquals(BigDecimal("1.000000"), UserDiscountPrice.total(BigDecimal.ONE, 0, 9))
        assertTrue(runCatching { UserDiscountPrice.total(BigDecimal("-1"), 0, 2) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun couponIsTypedUpperCaseAndCountsOnlyWhileItMatchesThePreview() {
        assertEquals("SAVE10-OFF_X", normalizeCouponInput("save 10-off_x!"))
        assertEquals(64, normalizeCouponInput("a".repeat(70)).length)
        val preview = CouponPreview("SAVE10", 1000, 100, 900, "USD", 2)
        assertTrue(isCouponVerified(preview, " save10 "))
        assertFalse(isCouponVerified(preview, "SAVE20"))
        assertFalse(isCouponVerified(null, "SAVE10"))
    }

    @Test
    fun orderIdempotencyKeyIsStoredBeforeSendingAndReusedForTheSameRequest() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val pending = context.getSharedPreferences("s7sh_pending_orders", Context.MODE_PRIVATE)
        pending.edit().clear().commit()
        val repository = S7SHOrdersRepository(context)
        // Without a session the POST fails, after the key has been committed.
        fun attempt(payload: Map<String, String>, coupon: String?, key: String? = null) =
            runBlocking { runCatching { repository.create(101, null, 1, payload, coupon, idempotencyKey = key) } }

        attempt(mapOf("player_id" to "123", "_uid_receipt" to "r1"), "save10")
        val fingerprint = sha256("101|null|1|{player_id=123}|save10")
        assertEquals(setOf(fingerprint), pending.all.keys)
        val key = pending.getString(fingerprint, null)
        // The receipt is not part of the request's identity: the same key is reused.
        attempt(mapOf("_uid_receipt" to "r2", "player_id" to "123"), "save10")
        assertEquals(mapOf(fingerprint to key), pending.all)
        // Another coupon is another request; a caller's own key stores nothing.
        attempt(mapOf("player_id" to "123"), null)
        attempt(mapOf("player_id" to "9"), null, key = "caller-key")
        assertEquals(setOf(fingerprint, sha256("101|null|1|{player_id=123}|null")), pending.all.keys)
    }

    @Test
    fun purchaseMethodSelectorShowsOnlyForTwoOrMoreChoices() {
        assertFalse(shouldDisplayPurchaseMethodSelector(0))
        assertFalse(shouldDisplayPurchaseMethodSelector(1))
        assertTrue(shouldDisplayPurchaseMethodSelector(2))

        val fixed = ServiceDetails(id = "s", remoteId = 1, categoryId = "c", title = "t", orderMode = ServiceOrderMode.DIRECT)
        assertEquals(1, fixed.purchaseChoices().size)
        val mixed = fixed.copy(orderMode = ServiceOrderMode.QUANTITY, quantityPackages = true, customerAmountEnabled = true)
        assertEquals(
            listOf("الشحن بالكمية", "باقات العروض", "مبلغ مخصص"),
            mixed.purchaseChoices().map { it.name },
        )
    }

    @Test
    fun purchaseSectionsGridUsesUpToFourEqualColumnsOfTheTallestHeight() {
        // At density 1 a cell needs 132 + 6 spacing: 600 px gives four columns of 145 px.
        val cells = listOf(30, 60, 20, 10, 40).map(::Cell)
        val result = measure(cells, 600)
        cells.forEach { assertEquals(Constraints.fixed(145, 60), it.measuredWith) }
        assertEquals(IntSize(600, 2 * 60 + 6), IntSize(result.width, result.height))

        // Narrow widths and large fonts give fewer columns; few children never leave empty columns;
        // cells are at least 48 px tall.
        val narrow = listOf(Cell(10), Cell(10), Cell(10))
        assertEquals(2 * 48 + 6, measure(narrow, 300).height)
        assertEquals(Constraints.fixed(147, 48), narrow[0].measuredWith)
        val large = listOf(Cell(10), Cell(10), Cell(10))
        measure(large, 600, fontScale = 2f)
        assertEquals(Constraints.fixed(297, 48), large[0].measuredWith)
        val two = listOf(Cell(10), Cell(10))
        measure(two, 600)
        assertEquals(Constraints.fixed(297, 48), two[0].measuredWith)
    }

    private fun measure(cells: List<Measurable>, width: Int, fontScale: Float = 1f) =
        with(PurchaseSectionsGridPolicy) { Scope(fontScale).measure(cells, Constraints(maxWidth = width)) }

    private class Scope(override val fontScale: Float) : MeasureScope {
        override val density = 1f
        override val layoutDirection = LayoutDirection.Ltr
    }

    private class Cell(private val height: Int) : Measurable {
        var measuredWith: Constraints? = null
        override val parentData: Any? get() = null
        override fun minIntrinsicWidth(height: Int) = 0
        override fun maxIntrinsicWidth(height: Int) = 0
        override fun minIntrinsicHeight(width: Int) = height
        override fun maxIntrinsicHeight(width: Int) = height
        override fun measure(constraints: Constraints): Placeable {
            measuredWith = constraints
            return object : Placeable() {
                init { measuredSize = IntSize(constraints.maxWidth, constraints.maxHeight) }
                override fun get(alignmentLine: AlignmentLine) = AlignmentLine.Unspecified
                override fun placeAt(position: IntOffset, zIndex: Float, layerBlock: (GraphicsLayerScope.() -> Unit)?) {}
            }
        }
    }

    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
