/*
 * Tests the orders area of the running app: the orders list and details with a conversation and an
 * admin follow-up image, the attention host that asks for a code or invites the user to a ticket,
 * and the purchase history filters. Orders are placed directly through the API with order, then
 * StubServer endpoints change their status, request codes or send invitations. The app picks these
 * changes up through its refresh action or its polling, so tests use await where a result only
 * arrives through a poll.
 */
package com.garvevan.services.catalog

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Orders list and details, follow-up image, the attention host and the purchase history. */
@RunWith(AndroidJUnit4::class)
class OrdersJobsTest {
    @get:Rule val rule = appRule()

    /**
     * Places an order through the API with quantity 1 and a key built from System.nanoTime, so
     * each call is a separate order, and returns that order's reference.
     */
    private fun order(token: String, service: Int, payload: JSONObject, pkg: String? = null): String =
        StubServer.call("POST", "/api/v1/orders", JSONObject().put("service_id", service).put("package_id", pkg).put("quantity", 1)
            .put("input_payload", payload).put("idempotency_key", "order-${System.nanoTime()}"), token)
            .getJSONObject("data").getString("reference")

    /**
     * Service 101 with package 1011 and a seven-digit player id.
     */
    private fun pubg(token: String) = order(token, 101, JSONObject().put("player_id", "5123456"), "1011")
    /**
     * Service 202 with no package, only an account email in its payload.
     */
    private fun netflix(token: String) = order(token, 202, JSONObject().put("account_email", "samer@example.com"))

    /**
     * put adds status pending to the caller's own body object, so the other fields the caller set
     * are sent along with it.
     */
    private fun status(ref: String, body: JSONObject) = StubServer.call("POST", "/__stub/orders/$ref/status", body.put("status", "pending"))
    /**
     * Reads the order's code_response_status straight from the API rather than from the screen.
     */
    private fun codeStatus(token: String, ref: String) =
        StubServer.call("GET", "/api/v1/orders/$ref", token = token).getJSONObject("data").getString("code_response_status")




    @Test fun ordersListDetailsConversationFollowupImageAndSupport() {
        val (_, token) = StubServer.signUp()
        // Funding comes first so the order placed next can be paid from the wallet.
        fund(token, "20")
        val ref = pubg(token)
        App.start(token)
        rule.clickText("طلباتي")
        rule.waitForText("شدات ببجي")
        rule.waitForText("قيد الانتظار")
        rule.clickText("عرض التفاصيل")
        rule.waitForText("تفاصيل الطلب")
        rule.waitForText(ref)
        rule.waitForText("5123456")
        rule.type("متى يصل الشحن؟")
        rule.press("إرسال")
        // The sent message appears under the customer's own label.
        rule.waitForText("أنت")
        assertEquals("متى يصل الشحن؟", StubServer.call("GET", "/api/v1/orders/$ref/conversation", token = token)
            .getJSONArray("data").getJSONObject(0).getString("message"))
        // StubServer adds a follow-up text and the PNG image to the order and keeps it pending.
        status(ref, JSONObject().put("followup_text", "صورة الشحن").put("followup_image", PNG))
        // The follow-up appears once the refresh action runs.
        rule.clickDescription("تحديث")
        rule.waitForText("صورة الشحن")
        // The image can arrive after the text, so the wait is on its content description.
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("الصورة المرسلة من الإدارة").fetchSemanticsNodes().isNotEmpty() }
        rule.press("متابعة تذكرة الدعم")
        rule.waitForText("استفسار جديد")
    }

    @Test fun attentionHostAsksForACodeThenOpensAnInvitedTicket() {
        val (_, token) = StubServer.signUp()
        fund(token, "20")
        val ref = netflix(token)
        App.start(token)
        rule.waitForText("الخدمات الرئيسية")
        // The order now waits for a code, with instructions that the app shows.
        StubServer.call("POST", "/__stub/orders/$ref/request-code", JSONObject().put("instructions", "أرسل رمز نتفليكس"))
        // await moves the clock on so the app's poll can bring the request in.
        rule.await("الإدارة بانتظار الكود")
        rule.waitForText("أرسل رمز نتفليكس")
        rule.type("7788")
        rule.press("إرسال الكود للإدارة")
        rule.gone("الإدارة بانتظار الكود")
        // Sending the code sets the server's code status to received.
        assertEquals("received", codeStatus(token, ref))
        // An empty body asks for the code again, this time without instructions.
        StubServer.call("POST", "/__stub/orders/$ref/request-code", JSONObject())
        rule.await("لم أستلم الكود")
        rule.press("لم أستلم الكود / لم يصلني شيء")
        rule.gone("الإدارة بانتظار الكود")
        // Reporting that nothing arrived sets the status to not_received.
        assertEquals("not_received", codeStatus(token, ref))
        // An invitation to a ticket is acknowledged and opens that ticket.
        StubServer.call("POST", "/__stub/orders/$ref/invite", JSONObject().put("message", "نحتاج لقطة من حسابك"))
        rule.await("نحتاج لقطة من حسابك")
        // Once the invitation has been shown, the server's attention list for this account is
        // empty.
        assertEquals(0, StubServer.call("GET", "/api/v1/orders/attention", token = token).getJSONArray("data").length())
    }

    @Test fun purchaseHistorySearchGroupAndPeriod() {
        val (_, token) = StubServer.signUp()
        fund(token, "50")
        order(token, 201, JSONObject().put("region", "us")) // completes at once
        // StubServer ages the order by 10 days and keeps it pending.
        status(pubg(token), JSONObject().put("age_days", 10))
        netflix(token)
        App.start(token)
        rule.clickDescription("القائمة")
        rule.clickText("سجل المشتريات")
        rule.await("بطاقة آيتونز")
        // The in-progress filter hides the completed order.
        rule.clickText("قيد التنفيذ")
        rule.waitForText("اشتراك نتفليكس")
        rule.gone("بطاقة آيتونز")
        // The search keeps only the matching pending order.
        rule.type("ببجي")
        rule.gone("اشتراك نتفليكس")
        rule.waitForText("شدات ببجي")
        rule.clickText("7 أيام") // the PUBG order is 10 days old
        rule.gone("شدات ببجي")
        rule.clickText("كل الفترات")
        rule.waitForText("شدات ببجي")
    }

    private companion object {
        /**
         * Base64 image data that the first test sends as followup_image.
         */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
    }
}
