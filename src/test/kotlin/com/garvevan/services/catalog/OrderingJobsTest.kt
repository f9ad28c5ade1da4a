/*
 * Walks the ordering flow in the running app against StubServer: quantity pricing, package choice,
 * field checks, the balance shortfall and its link to funding, custom amounts with a limit, the
 * review screen with a coupon, and the special-request form. Accounts come from StubServer.signUp
 * and are credited where needed through fund, which goes through the server's payment and paid
 * endpoints. Assertions check visible text and, for the order total, the order the server stored.
 */
package com.garvevan.services.catalog

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvevan.services.App
import com.garvevan.services.StubServer
import com.garvevan.services.appRule
import com.garvevan.services.clickText
import com.garvevan.services.waitForText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith


/** The service page, the balance check, special requests and the order review. */
@RunWith(AndroidJUnit4::class)
class OrderingJobsTest {
    @get:Rule val rule = appRule()



    /**
     * Steps back through the screen's back icon, found by its content description.
     */
    private fun back() = rule.clickDescription("العودة")

    @Test fun packagesQuantityFieldChecksAndShortfallOpenFunding() {
        App.start(StubServer.signUp().second)
        rule.clickText("البطاقات الرقمية")
        rule.clickText("اشتراك نتفليكس")
        // The first text field takes the number of months.
        rule.type("3")
        rule.waitForText("10.50 $") // 3 months at 3.50
        back(); back()
        rule.clickText("شحن الألعاب")
        rule.clickText("شدات ببجي")
        rule.waitForText("غير متاح") // 660 UC is off
        rule.clickText("325 شدة")
        rule.waitForText("4.99 $")
        // Three characters are too short for the player field, so continuing shows the length
        // error.
        rule.type("123")
        rule.press("متابعة")
        rule.waitForText("النص أقصر من المسموح")
        rule.type("5123456")
        rule.press("متابعة")
        // This account was never funded, so the 4.99 order cannot be covered.
        rule.waitForText("رصيد غير كافٍ")
        rule.waitForText("تحتاج إلى إضافة")
        // With a zero balance the shortfall equals the 4.99 total, so the amount appears at least
        // three times.
        assertTrue(rule.onAllNodesWithText("4.99 $", useUnmergedTree = true).fetchSemanticsNodes().size >= 3) // price, total, shortfall
        rule.clickText("إضافة رصيد")
        rule.waitForText("OxaPay")
    }

    @Test fun customAmountReviewCouponAndOrderDetails() {
        val (_, token) = StubServer.signUp()
        // fund keeps the method's 1%, so 50 leaves 49.50 in the wallet.
        fund(token, "50")
        App.start(token)
        rule.clickText("رصيد الاتصالات")
        rule.clickText("رصيد سيريتل")
        // The phone number goes into the second text field; the first one holds the amount.
        rule.type("0933123456", 1)
        rule.type("500")
        // 500 is over the 100 limit, so this message appears and continue stays disabled.
        rule.waitForText("الحد الأقصى للشحن 100 $")
        rule.onNodeWithText("متابعة").performScrollTo().assertIsNotEnabled()
        rule.type("")
        rule.onNodeWithText("متابعة").assertIsNotEnabled()
        // 10 is within the limit and is the amount priced on the review screen.
        rule.type("10")
        rule.onNodeWithText("متابعة").assertIsEnabled()
        rule.press("متابعة")
        rule.waitForText("مراجعة الطلب")
        rule.waitForText("10.70") // 10 + 5% fee + 2% for an unverified account
        // The coupon field is the last text field on the review screen, so its index is the field
        // count minus one.
        val coupon = rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size - 1
        rule.type("NOPE", coupon)
        rule.press("تحقّق")
        rule.waitForText("كود الخصم غير صحيح")
        rule.type("WELCOME10", coupon)
        rule.press("تحقّق")
        // The discount is 10% of 10.70, which is 1.07.
        rule.waitForText("تم تطبيق الخصم: 1.07")
        rule.press("تأكيد وإرسال الطلب")
        rule.waitForText("تفاصيل الطلب")
        rule.waitForText("الكوبون WELCOME10")
        val order = StubServer.call("GET", "/api/v1/orders", token = token).getJSONArray("data").getJSONObject(0)
        // 10.70 less the 1.07 discount is 9.63, stored as 963 minor units.
        assertEquals(963, order.getLong("total_minor"))
        rule.waitForText(order.getString("reference"))
    }

    @Test fun specialRequestIsSentWithItsReference() {
        App.start(StubServer.signUp().second)
        rule.clickDescription("البحث")
        rule.type("تصميم")
        rule.clickText("تصميم شعار")
        rule.type("مخبز الشام")
        // The first field holds a short name and the second the request's description.
        rule.type("شعار بسيط بلونين لمخبز", 1)
        rule.press("إرسال الطلب الخاص")
        rule.waitForText("تم إرسال طلبك، رقم التذكرة:")
    }
}
