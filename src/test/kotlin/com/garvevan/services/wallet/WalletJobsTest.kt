/*
 * Exercises the wallet, top-up and wallet-report screens against the stub server. Each test signs
 * up a fresh account and shapes its state through API and /__stub/ calls: payments are created,
 * submitted, marked paid or offered a different amount, and a hold or a deposit limit is switched.
 * It then drives the Compose UI, and some tests read the payment's status back from the server.
 * Waits let time pass, because the screens learn of operator changes only by their own delays and
 * polls.
 */
package com.garvevan.services.wallet

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.hasClickAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvevan.services.App
import com.garvevan.services.MainActivity
import com.garvevan.services.StubServer
import com.garvevan.services.appRule
import com.garvevan.services.waitAsTimePasses
import com.garvevan.services.waitForText
import com.garvevan.services.clickText
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WalletJobsTest {
    @get:Rule val rule = appRule()

    /** Waits for a text while the main looper's clock moves on, so the app's delays and polls run. */
    private fun see(text: String, timeout: Long = 30_000) = rule.waitForText(text, timeout)

    /**
     * Creates a USD payment request with method 1 and returns its reference. The fresh client_key
     * keeps repeated calls from being treated as the same request.
     */
    private fun request(token: String, amount: String) = StubServer.call("POST", "/api/v1/payments", JSONObject().put("method_id", 1)
        .put("amount", amount).put("currency", "USD").put("client_key", UUID.randomUUID().toString()), token).getJSONObject("data").getString("reference")

    /**
     * Creates a request and then submits it with a transaction number. After that, the request
     * waits on the operator rather than on the customer.
     */
    private fun submitted(token: String, amount: String) = request(token, amount).also {
        StubServer.call("POST", "/api/v1/payments/$it/submit", JSONObject().put("answers", JSONObject().put("transaction_number", "TX1")), token)
    }

    private fun status(token: String, ref: String) = StubServer.call("GET", "/api/v1/payments/$ref/status", null, token).getJSONObject("data").getString("status")

    private fun openWallet(token: String): ActivityScenario<MainActivity> = App.start(token).also {
        see("الخدمات الرئيسية")
        rule.onAllNodesWithText("المحفظة").onFirst().performClick()
        see("الرصيد المتاح")
    }

    /**
     * Polls every 250 ms for up to 20 s until no node contains the text, even as part of a longer
     * string.
     */
    private fun waitGone(text: String) = rule.waitAsTimePasses(20_000, 250) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** Waits until the list holds [text], scrolled into view (a small screen composes only what it shows). */
    private fun seeInList(text: String) = rule.waitAsTimePasses(30_000) {
        // performScrollToNode throws while no item with the text exists yet. runCatching turns
        // that into false, so the wait keeps polling until the scroll succeeds.
        runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    /**
     * Clicks the first clickable node with exactly this text. The scroll may fail when the chip is
     * not inside a scrollable parent, and that failure is ignored.
     */
    private fun chip(text: String) =
        rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().also { runCatching { it.performScrollTo() } }.performClick()

    @Test fun walletShowsBalancesPagesFiltersAndOpensAnEntry() {
        val (_, token) = StubServer.signUp()
        // Twenty-one requests of 10 each are marked paid, so the account receives 21 deposits.
        repeat(21) { StubServer.call("POST", "/__stub/payments/${request(token, "10")}/paid", JSONObject()) }
        openWallet(token)
        // Worked out: 21 x 10 = 210, and 2% of that is 4.20, which leaves 205.80.
        see("205.80 $") // 21 x 10 $ less the 2% fee, available and total
        see("21")
        val list = rule.onNode(hasScrollToIndexAction())
        // Twenty-one entries are more than the first page shows, so the show-more button ("عرض
        // المزيد") is expected at the end of the list.
        list.performScrollToNode(hasText("عرض المزيد"))
        rule.onNodeWithText("عرض المزيد").performClick()
        // Once the rest of the entries are loaded, the button must disappear.
        waitGone("عرض المزيد")
        list.performScrollToNode(hasText("الإيداعات"))
        // Only deposits exist, so the purchases filter must show the empty-list text.
        chip("المشتريات")
        seeInList("لا توجد حركات لعرضها.")
        chip("الإيداعات")
        seeInList("شحن رصيد")
        // Opens the first deposit row ("شحن رصيد"); its details must name the top-up method.
        rule.onAllNodesWithText("شحن رصيد").onFirst().performClick()
        see("تفاصيل الشحن")
        see("شام كاش")
    }

    @Test fun fundingQuotesCreatesCancelsChangesAttachesProofSubmitsAndIsCredited() {
        val (_, token) = StubServer.signUp()
        val scenario = openWallet(token)
        rule.clickText("أضف رصيدًا إلى محفظتك")
        see("اختر طريقة الشحن")
        see("OxaPay")
        // Picks the Sham Cash method, replaces the amount, waits for the net-amount preview, then
        // continues to the receiving-details step ("بيانات الاستلام").
        fun create(amount: String) {
            rule.clickText("شام كاش")
            see("المبلغ (USD)")
            rule.onNodeWithText("المبلغ (USD)").performTextReplacement(amount)
            see("سيُضاف إلى محفظتك")
            rule.onNodeWithText("متابعة").performScrollTo().performClick()
            see("بيانات الاستلام")
        }
        rule.clickText("شام كاش")
        see("المبلغ (USD)")
        rule.onNodeWithText("المبلغ (USD)").performTextInput("600")
        // 600 is above the 500 maximum, and below at 0.5 under the 1 minimum; each shows its own
        // message.
        see("أعلى مبلغ للشحن 500 $.")
        rule.onNodeWithText("المبلغ (USD)").performTextReplacement("0.5")
        see("أقل مبلغ للشحن 1 $.")
        // Change method on a fresh request, then cancel the next one: both reach the server.
        create("20")
        // Starting a new top-up from a fresh request must lead back to the method list.
        rule.onNodeWithText("بدء شحن جديد / تغيير المبلغ").performScrollTo().performClick()
        see("اختر طريقة الشحن")
        create("30")
        // The two taps are the "not transferred yet, cancel" link and its confirmation; together
        // they cancel the 30 request.
        rule.onNodeWithText("لم أحوّل بعد — إلغاء").performScrollTo().performClick()
        rule.clickText("لم أحوّل — إلغاء")
        see("اختر طريقة الشحن")
        create("50")
        // For 50, a 2% fee is 1.00, which leaves 49.00.
        see("49.00") // net after the 2% fee
        // The proof image arrives through the app's own picker callback.
        rule.onNodeWithText("اختيار صورة").performScrollTo().performClick()
        // The proof is a real 40x30 PNG in the cache folder. It is handed to the app the same way
        // as in the support tests.
        val file = File(App.context.cacheDir, "proof.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        see("تم اختيار صورة")
        rule.onNodeWithText("حفظ إشعار الدفع").performScrollTo().performClick()
        see("تم حفظ إشعار الدفع")
        // The transaction number field is marked required, so it is filled before the request is
        // sent for checking.
        rule.onNodeWithText("رقم عملية التحويل *").performScrollTo().performTextInput("TX-7788")
        rule.onNodeWithText("أرسلت المبلغ، تحقق من دفعتي").performScrollTo().performClick()
        see("نتحقق من دفعتك")
        // The request just submitted is now the pending one. Its proof kind and transaction number
        // show what the screens uploaded.
        val pending = StubServer.call("GET", "/api/v1/payments", null, token).getJSONObject("data").getJSONObject("pending_request")
        assertEquals("image", pending.getJSONObject("payment_proof").getString("kind"))
        assertEquals("TX-7788", pending.getString("transaction_number"))
        StubServer.call("POST", "/__stub/payments/${pending.getString("reference")}/paid", JSONObject())
        see("تمت إضافة الرصيد")
        rule.clickText("عرض المحفظة")
        // Only the 50 request was paid; the 20 and 30 ones were dropped. So the balance equals
        // that request's net, 49.00.
        see("49.00 $")
    }

    @Test fun pendingReviewBlocksANewRequestAndTheAmountOfferIsAnswered() {
        val (_, token) = StubServer.signUp()
        val first = submitted(token, "10")
        // While the first request waits for review, the API refuses a new one with the
        // wallet_review_pending code. The funding screen must show the same block.
        val refused = StubServer.call("POST", "/api/v1/payments", JSONObject().put("method_id", 1).put("amount", "5")
            .put("currency", "USD").put("client_key", UUID.randomUUID().toString()), token)
        assertEquals("wallet_review_pending", refused.getString("code"))
        openWallet(token)
        rule.clickText("أضف رصيدًا إلى محفظتك")
        see("لديك طلب شحن قيد المراجعة")
        see("لا يمكن بدء طلب شحن جديد حتى تنتهي مراجعة هذا الطلب.")
        rule.clickText("متابعة لاحقًا من المحفظة")
        // The operator offers another amount: the decision dialog shows; accept credits it.
        StubServer.call("POST", "/__stub/payments/$first/offer", JSONObject().put("amount", "8.00"))
        see("حوالتك وصلت بمبلغ مختلف")
        rule.clickText("أوافق، أضف الرصيد إلى محفظتي")
        waitGone("حوالتك وصلت بمبلغ مختلف")
        assertEquals("credited", status(token, first))
        // A second offer is refused.
        val second = submitted(token, "10")
        StubServer.call("POST", "/__stub/payments/$second/offer", JSONObject().put("amount", "7.00"))
        see("حوالتك وصلت بمبلغ مختلف")
        rule.clickText("أرفض المبلغ الفعلي")
        waitGone("حوالتك وصلت بمبلغ مختلف")
        assertEquals("rejected", status(token, second))
    }

    @Test fun aCreditNotificationAcknowledgedAwayFromFundingEndsItsWait() {
        val (_, token) = StubServer.signUp()
        val ref = submitted(token, "10")
        val scenario = openWallet(token)
        rule.clickText("أضف رصيدًا إلى محفظتك")
        // "متابعة الطلب الحالي" (continue the current request) opens the waiting screen of the
        // submitted request.
        rule.clickText("متابعة الطلب الحالي")
        see("نتحقق من دفعتك")
        // Going back leaves the waiting screen before the credit arrives.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitGone("نتحقق من دفعتك")
        StubServer.call("POST", "/__stub/payments/$ref/paid", JSONObject())
        // The credit notification is given up to 60 s, since it arrives only through the app's
        // polling.
        see("تم شحن محفظتك", 60_000)
        rule.clickText("حسنًا")
        waitGone("تم شحن محفظتك")
        rule.clickText("أضف رصيدًا إلى محفظتك")
        see("اختر طريقة الشحن")
        // Reopening funding must show the method list, not the credited result. Otherwise the wait
        // would still be bound to the acknowledged request.
        check(rule.onAllNodesWithText("تمت إضافة الرصيد", substring = true).fetchSemanticsNodes().isEmpty()) { "the wait was not ended" }
    }

    @Test fun aPaymentHoldShowsItsContactScreenAndADepositLimitStopsAnAmountOverIt() {
        val (email, token) = StubServer.signUp()
        // Posts to the stub's operator routes for this account, keyed by its email.
        fun operator(what: String, body: JSONObject) = StubServer.call("POST", "/__stub/accounts/$email/$what", body)
        // With a hold on, the funding page shows the hold's contact screen, with a Telegram
        // contact, instead of the methods.
        operator("payment-hold", JSONObject().put("on", true))
        openWallet(token)
        rule.clickText("أضف رصيدًا إلى محفظتك")
        see("تم إيقاف الإيداع لحسابك")
        see("تيليغرام")
        // Lifted, the funding page's next poll shows the methods, now under a 20 $ limit.
        operator("payment-hold", JSONObject().put("on", false))
        // limit_minor 2000 is 20.00 $ at two decimals, so the 50 entered below is over it.
        operator("deposit-limit", JSONObject().put("on", true).put("limit_minor", 2000))
        see("اختر طريقة الشحن")
        rule.clickText("شام كاش")
        rule.onNodeWithText("المبلغ (USD)").performTextInput("50")
        see("تجاوز المبلغ الحد المسموح.")
        rule.onNodeWithText("متابعة").assertIsNotEnabled()
        operator("deposit-limit", JSONObject().put("on", false))
        // With the limit off, the warning goes away without any input; the page has picked up the
        // change on its own.
        waitGone("تجاوز المبلغ الحد المسموح.")
        rule.onNodeWithText("متابعة").performScrollTo().performClick()
        see("بيانات الاستلام")
    }

    @Test fun walletReportsShowSummaryPurchasesAndDailyRows() {
        val (_, token) = StubServer.signUp()
        // A paid request of 100 leaves 98.00 after the 2% fee. That amount then pays for the order
        // below.
        StubServer.call("POST", "/__stub/payments/${request(token, "100")}/paid", JSONObject())
        // An order for service 101, package 1011, with a player id. It is expected in the
        // purchases list under its reference and service name.
        val order = StubServer.call("POST", "/api/v1/orders", JSONObject().put("service_id", 101).put("package_id", "1011")
            .put("input_payload", JSONObject().put("player_id", "12345678")).put("idempotency_key", UUID.randomUUID().toString()), token)
            .getJSONObject("data").getString("reference")
        App.start(token)
        see("الخدمات الرئيسية")
        rule.onNodeWithContentDescription("القائمة").performClick()
        rule.clickText("تقارير المحفظة")
        see("98.00 $") // deposits, net of the fee
        see(order)
        see("شدات ببجي")
        rule.clickText("تقرير يومي")
        // The daily report must show its executed-orders label ("المنفذة") once switched to.
        see("المنفذة")
    }
}
