/*
 * Drives the app's support screens from start to finish. Tickets, payments, operator answers and
 * quotes are set up through StubServer calls, the UI is driven through the Compose rule, and the
 * server's ticket data is read back to confirm what the screens sent. A file picker is answered by
 * handing a cached file to the activity's pending result through Robolectric's shadow. That lets
 * an attachment reach the app through its own result callback rather than through a mocked picker.
 */
package com.garvevan.services.wallet

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvevan.services.App
import com.garvevan.services.MainActivity
import com.garvevan.services.StubServer
import com.garvevan.services.appRule
import com.garvevan.services.waitAsTimePasses
import com.garvevan.services.catalog.press
import com.garvevan.services.waitForText
import com.garvevan.services.clickText
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import device.DevicePdfPage
import device.DevicePdfRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
@Config(shadows = [DevicePdfRenderer::class, DevicePdfPage::class])
class SupportJobsTest {
    @get:Rule val rule = appRule()

    /** Waits for a text while the main looper's clock moves on, so the app's delays and polls run. */
    private fun see(text: String, timeout: Long = 30_000) = rule.waitForText(text, timeout)

    /** Presses a quote's button once a reload that disables them has ended. */
    private fun pressEnabled(text: String) {
        // A button can be on screen yet disabled while a reload runs, and pressing it then does
        // nothing. So this waits, with time advancing, until a node with the text is both present
        // and enabled.
        rule.waitAsTimePasses { rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.press(text)
    }

    /**
     * A blank 20x20 bitmap compressed to PNG bytes. It is used both as the customer's attachment
     * and as the operator's image.
     */
    private val png = ByteArrayOutputStream().also { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    /**
     * A minimal two-page PDF. Its Pages object lists Kids 3 and 4 with Count 2, which is why the
     * viewer is later expected to show "1 / 2". It also starts with the "%PDF" header.
     */
    private val pdf = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>endobj\n" +
        "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 200]>>endobj\n4 0 obj<</Type/Page/Parent 2 0 R>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF").toByteArray()

    /**
     * Creates a general ticket directly through the API and returns its reference. Each call uses
     * a fresh client_request_id, so repeated calls make separate tickets.
     */
    private fun ticket(token: String, subject: String) = StubServer.call("POST", "/api/v1/support", JSONObject().put("type", "general")
        .put("subject", subject).put("message", "مرحبًا").put("client_request_id", UUID.randomUUID().toString()), token).getJSONObject("data").getString("reference")

    private fun ticketData(token: String, ref: String) = StubServer.call("GET", "/api/v1/support/$ref", null, token).getJSONObject("data")

    /**
     * Starts the app signed in with the token, waits for the home screen, opens the menu (content
     * description "القائمة") and taps the technical support entry.
     */
    private fun openSupport(token: String): ActivityScenario<MainActivity> = App.start(token).also {
        see("الخدمات الرئيسية")
        rule.onNodeWithContentDescription("القائمة").performClick()
        rule.clickText("الدعم الفني")
    }

    /** Answers the next picker the app launched with a file, through the app's own result callback. */
    private fun pick(scenario: ActivityScenario<MainActivity>, name: String, bytes: ByteArray) {
        // The bytes are written to the cache folder so that Uri.fromFile points at a real file the
        // app can read.
        val file = File(App.context.cacheDir, name).apply { writeBytes(bytes) }
        // Lets the click that launched the picker finish, so its startActivityForResult is
        // recorded before the shadow is asked for it.
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            // Delivers RESULT_OK with the file's URI as the answer to the launch just taken. This
            // calls the same callback a real picker would reach.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test fun ticketsListCreateWithRelationReplyWithFilesAndOperatorAnswerOpens() {
        // Only the token is needed here; the sign-up's email is ignored.
        val (_, token) = StubServer.signUp()
        // An older ticket, so the list has an entry before the new one; its subject is expected on
        // the opening screen.
        ticket(token, "طلب قديم")
        // A payment made through the API, so the relation picker has an operation of this account
        // to offer. Its reference is what the user picks below.
        val payment = StubServer.call("POST", "/api/v1/payments", JSONObject().put("method_id", 1).put("amount", "10").put("currency", "USD")
            .put("client_key", UUID.randomUUID().toString()), token).getJSONObject("data").getString("reference")
        val scenario = openSupport(token)
        see("طلب قديم")
        see("فريق الدعم")
        rule.clickText("فتح تذكرة دعم")
        // Chooses the top-up problem type ("مشكلة في الشحن"), then opens the picker of the related
        // service or operation.
        rule.clickText("مشكلة في الشحن")
        rule.clickText("اختيار الخدمة أو العملية")
        see(payment)
        // The reference may appear in more than one node, so the first one is clicked.
        rule.onAllNodesWithText(payment).onFirst().performClick()
        // The chosen relation is expected to show as a top-up via the payment's method.
        see("شحن عبر شام كاش")
        // The next button may lie below the visible area, so it is scrolled to before the click.
        rule.onNodeWithText("التالي").performScrollTo().performClick()
        see("موضوع الاستفسار")
        rule.onNodeWithText("موضوع الاستفسار").performTextInput("الدفعة لم تصل")
        rule.onNodeWithText("إرسال").assertIsNotEnabled() // an empty message is refused
        rule.onNodeWithText("تفاصيل الاستفسار").performTextInput("حوّلت المبلغ ولم يصل.")
        rule.clickText("إرسال")
        // The typed message is on screen before the ticket exists: wait for the server's second ticket.
        val tickets = { StubServer.call("GET", "/api/v1/support", null, token).getJSONObject("data").getJSONArray("tickets") }
        // Two tickets means the one seeded at the start plus the one just sent.
        rule.waitAsTimePasses { tickets().length() == 2 }
        see("حوّلت المبلغ ولم يصل.")
        // Index 0 is taken as the ticket just made, so this relies on the list coming newest
        // first.
        val ref = tickets().getJSONObject(0)
        assertEquals("payment_problem", ref.getString("type"))
        assertEquals(payment, ref.getString("related_reference"))
        // Reply with text, an image and a PDF fed to the app's own pickers.
        rule.onNodeWithContentDescription("إرفاق صورة").performClick()
        pick(scenario, "shot.png", png)
        // A delete button ("حذف") appears once the image is attached; that confirms the picker
        // result arrived.
        see("حذف")
        rule.onNodeWithContentDescription("إرفاق PDF").performClick()
        pick(scenario, "doc.pdf", pdf)
        see("PDF")
        // onNode fails when more than one node matches, so the reply box must be the only editable
        // field at this point.
        rule.onNode(hasSetTextAction()).performTextInput("هذا إشعار التحويل")
        rule.onNodeWithContentDescription("إرسال").performClick()
        see("هذا إشعار التحويل")
        // The last message of the ticket is the reply just sent. It must carry both the image and
        // the PDF.
        val mine = ticketData(token, ref.getString("reference")).getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }
        assertTrue(mine.getBoolean("has_image") && mine.getBoolean("has_pdf"))
        // The operator answers with an image and a PDF; both open.
        StubServer.call("POST", "/__stub/support/${ref.getString("reference")}/answer", JSONObject().put("message", "وصلت دفعتك، شكرًا")
            .put("image", Base64.encodeToString(png, Base64.NO_WRAP)).put("pdf", Base64.encodeToString(pdf, Base64.NO_WRAP)))
        see("وصلت دفعتك، شكرًا")
        // The substring match finds the "view PDF file" link. The first match is clicked because
        // the customer's own PDF can show such a link too.
        rule.onAllNodesWithText("عرض ملف PDF", substring = true).onFirst().performClick()
        // The page counter matches the two-page PDF built above.
        see("1 / 2")
        // Rendering is awaited until a node described as a PDF page exists.
        rule.waitUntil(20_000) { rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("صفحة PDF")).fetchSemanticsNodes().isNotEmpty() }
        rule.clickText("إغلاق")
        // After the viewer closes, the attached image thumbnails are awaited and the first is
        // opened. The image is open once its close control shows.
        rule.waitUntil(20_000) { rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("صورة مرفقة")).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("صورة مرفقة")).onFirst().performClick()
        see("إغلاق الصورة")
    }

    @Test fun catalogOfferAndSpecialQuoteDeclinePayWithoutBalanceAndRevise() {
        val (_, token) = StubServer.signUp()
        val ref = ticket(token, "عرض الشدات")
        // The catalog holds one offer priced 2.50 per unit ("unit" true), allowed from 1 to 5.
        StubServer.call("POST", "/__stub/support/$ref/answer", JSONObject().put("message", "عرض").put("catalog", JSONObject()
            .put("title", "شدات").put("offers", JSONArray().put(JSONObject().put("title", "حزمة 60 شدة").put("price", "2.50")
                .put("unit", true).put("min", 1).put("max", 5)))))
        openSupport(token)
        rule.clickText("عرض الشدات")
        see("حزمة 60 شدة")
        // 9 is above the maximum of 5, so the out-of-range message shows and the choose button
        // stays disabled.
        rule.onNodeWithText("الكمية").performScrollTo().performTextReplacement("9")
        see("الكمية خارج الحدود المسموحة")
        rule.onNodeWithText("اختيار هذا العرض").assertIsNotEnabled()
        rule.onNodeWithText("الكمية").performTextReplacement("2")
        // With unit pricing, 2 x 2.50 = 5.00, shown as the total.
        see("الإجمالي: 5.00 $")
        rule.clickText("اختيار هذا العرض")
        see("5.00 USD")
        val special = ticketData(token, ref).getJSONObject("special")
        // The server now holds a quote for the ticket's special request.
        assertEquals("quoted", special.getString("status"))
        // Pay with an empty wallet: the server refuses it; the top-up button shows the wallet prompt.
        rule.clickText("موافقة ودفع 5.00 $")
        see("رصيدك غير كافٍ لدفع العرض")
        // The quote's buttons stay disabled until the ticket has been reloaded after the refusal.
        pressEnabled("شحن المحفظة والعودة للمحادثة")
        see("شحن المحفظة مطلوب")
        // "لاحقاً" (later) closes the wallet prompt without leaving the chat.
        rule.clickText("لاحقاً")
        pressEnabled("طلب تعديل أو تجديد العرض")
        // Asking for a revision must move the server's special request to revision_requested.
        rule.waitUntil(20_000) { ticketData(token, ref).getJSONObject("special").getString("status") == "revision_requested" }
        // The operator quotes again; the customer declines it.
        StubServer.call("POST", "/__stub/special-requests/${special.getLong("id")}/quote", JSONObject().put("total_minor", 400).put("details", "عرض جديد"))
        see("4.00 USD")
        pressEnabled("رفض العرض")
        // Declining moves the special request to cancelled.
        rule.waitUntil(20_000) { ticketData(token, ref).getJSONObject("special").getString("status") == "cancelled" }
    }
}
