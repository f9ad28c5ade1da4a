/*
 * Runs the identity flows in the full app: simple identity with an ID card photo and a gesture
 * video, the advanced check with consent, per-file uploads and status polling, and a support page
 * that requires verification. Robolectric shadows from device take the place of the camera and
 * recorder, and the test loads DeviceCamera.image and DeviceCamera.video with the bytes that each
 * capture returns. Steps press the app's own buttons through helpers that wait while the main
 * looper's clock moves on, because captures, uploads and polls run on timers. StubServer approves
 * requests, makes chosen upload paths fail, and its log is used to count posted calls.
 */
package com.garvevan.services.identity

import android.Manifest
import android.graphics.Bitmap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvevan.services.App
import com.garvevan.services.StubServer
import com.garvevan.services.appRule
import com.garvevan.services.waitAsTimePasses
import com.garvevan.services.waitForText
import device.DeviceCamera
import device.DeviceCameraCapture
import device.DeviceCameraProvider
import device.DeviceRecorder
import device.DeviceRecording
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The identity pages from the app's start; the phone's camera is the stand-in in stubs/device, taken through the app's own buttons. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [DeviceCameraProvider::class, DeviceCameraCapture::class, DeviceRecorder::class, DeviceRecording::class])
class IdentityJobsTest {
    @get:Rule val rule = appRule()

    /** Waits while the main looper's clock moves on, so the app's animations, delays and polls run. */
    private fun until(condition: () -> Boolean) = rule.waitAsTimePasses(30_000, 250, condition)

    /**
     * Searches the unmerged tree by substring, so text inside a merged button or a longer line
     * still matches.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits up to 30 seconds for the text.
     */
    private fun see(text: String) = rule.waitForText(text, 30_000)

    /**
     * Opens a page from the side menu: waits for the home screen, opens the menu by its content
     * description, then clicks the first node titled title.
     */
    private fun page(title: String) {
        see("الخدمات الرئيسية")
        rule.onAllNodesWithContentDescription("القائمة").onFirst().performClick()
        see(title)
        rule.onAllNodesWithText(title).onFirst().performClick()
    }

    private fun scrollClick(text: String) {
        see(text)
        // A failed scroll is ignored, so a node outside a scrollable container is still clicked.
        rule.onAllNodesWithText(text, substring = true).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Puts an ID card's picture and a take of [videoBytes] before the phone's camera. */
    private fun beforeTheCamera(videoBytes: Int) {
        // A blank 64 by 48 bitmap, compressed to JPEG at quality 90, becomes the captured photo.
        DeviceCamera.image = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // Each byte is its index truncated to a byte, so the values wrap around every 256 bytes.
        DeviceCamera.video = ByteArray(videoBytes) { it.toByte() }
    }

    /** Presses the camera screen's own button once the camera is bound and the button enabled. */
    private fun shoot(label: String) {
        // The wait checks both the label and the enabled state, because the button may be on
        // screen before it can be pressed.
        until { rule.onAllNodes(hasText(label) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(label) and isEnabled()).onFirst().performClick()
    }

    /**
     * Counts log lines that start with POST, the API path and a space, so longer paths that share
     * the prefix are not counted.
     */
    private fun posts(path: String) = StubServer.log.lines().count { it.startsWith("POST /api/v1/$path ") }

    @Test fun simpleIdentityRefusesABadNameSendsWithProgressAndShowsVerifiedAfterApproval() {
        val (email, token) = StubServer.signUp()
        // 8 shl 20 is 8 MiB of video.
        beforeTheCamera(8 shl 20)
        App.start(token)
        page("توثيق الهوية")
        scrollClick("تصوير الهوية")
        shoot("التقاط الصورة")
        see("إعادة تصوير الهوية")
        scrollClick("تسجيل فيديو الإيماءة")
        // A take that leaves an empty file (a full phone) is refused, and the record button is offered again.
        DeviceCamera.video = ByteArray(0)
        shoot("⏺ بدء تسجيل 20 ثانية")
        rule.waitAsTimePasses(90_000, 250) { shows("لم يكتمل التسجيل") }
        DeviceCamera.video = ByteArray(8 shl 20)
        shoot("⏺ بدء تسجيل 20 ثانية")
        rule.waitAsTimePasses(90_000, 250) { shows("استخدام هذا الفيديو والرفع") }
        scrollClick("استخدام هذا الفيديو والرفع")
        see("تم تسجيل الفيديو ✓")
        val before = posts("identity/simple")
        // The empty name and the single letter are each refused with the same message.
        for (name in listOf("", "س")) {
            if (name.isNotEmpty()) rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(name)
            scrollClick("إرسال طلب التوثيق")
            see("اكتب الاسم وصوّر الهوية والفيديو")
        }
        // Neither refusal reached the server, so the count of simple identity posts is unchanged.
        assertEquals(before, posts("identity/simple"))
        // performTextInput appends, so this text follows the single letter already in the field.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("امر خليل")
        scrollClick("إرسال طلب التوثيق")
        // Either progress text may be the one seen, depending on how far the upload has got.
        until { shows("جارٍ الرفع") || shows("جارٍ تأكيد الطلب") }
        see("طلب التوثيق: قيد المراجعة")
        StubServer.call("POST", "/__stub/identity/$email/approve", JSONObject())
        // The approved status appears after the refresh action is pressed.
        rule.onAllNodesWithContentDescription("تحديث الحالة").onFirst().performClick()
        see("هويتك موثقة ✓")
    }

    @Test fun kycReadsStatusTakesConsentUploadsEachFileRetriesOrDiscardsAFailedOneAndPollsUntilReviewed() {
        val (email, token) = StubServer.signUp()
        // Both permissions are granted before the consent step, so the payload reports them as
        // allowed.
        shadowOf(App.context as android.app.Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION)
        beforeTheCamera(4096)
        App.start(token)
        page("التحقق المتقدم")
        scrollClick("عرض الشروط والمتابعة")
        // Waits until a toggle is enabled, then checks the first toggle.
        until { rule.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        scrollClick("موافقة وإنشاء الحساب")
        see("تصوير وجه الهوية")
        // Waits until the server reports a request, whose id names the front-image media path.
        until { !StubServer.call("GET", "/api/v1/identity/status", token = token).getJSONObject("data").isNull("request") }
        val id = StubServer.call("GET", "/api/v1/identity/status", token = token).getJSONObject("data").getJSONObject("request").get("id")
        val media = "identity/requests/$id/media/id_front"
        // From here every upload to the front-image path fails.
        StubServer.fail(media, true)
        try {
            // The first pass discards the failed file; the second switches uploads back on before
            // resuming, so the upload completes.
            for (step in listOf("إلغاء الملف المعلق", "استكمال رفع الملف")) {
                scrollClick("تصوير وجه الهوية")
                shoot("التقاط الصورة")
                scrollClick("اعتماد الصورة ورفعها")
                see("لم يكتمل رفع وجه الهوية")
                if (step == "استكمال رفع الملف") StubServer.fail(media, false)
                scrollClick(step)
            }
        } finally { StubServer.fail(media, false) }
        see("تم رفع الصورة ✓")
        scrollClick("تسجيل الفيديو")
        DeviceCamera.video = ByteArray(0) // an empty take is refused and may be taken again
        shoot("بدء التسجيل (5 ثوانٍ)")
        until { shows("لم يكتمل التسجيل") }
        DeviceCamera.video = ByteArray(4096)
        shoot("بدء التسجيل (5 ثوانٍ)")
        scrollClick("اعتماد الفيديو ورفعه")
        // After the video upload, the request waits for review.
        see("طلبك قيد المراجعة")
        StubServer.call("POST", "/__stub/identity/$email/approve", JSONObject())
        // No refresh is pressed here; the approved status has to come from the app's polling.
        see("هويتك موثقة")
    }

    @Test fun supportIdentityCardLeadsToIdentityAndBack() {
        val (_, token) = StubServer.signUp()
        // Support requires verification for the rest of this test, and the finally block switches
        // it back.
        StubServer.call("POST", "/__stub/runtime", JSONObject().put("support", JSONObject().put("requires_verification", true)))
        try {
            val app = App.start(token)
            page("الدعم الفني")
            see("توثيق الهوية مطلوب")
            scrollClick("وثّق حسابك")
            see("تصوير الهوية")
            // System back from the identity page returns to support, where the card is still
            // shown.
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            see("توثيق الهوية مطلوب")
        } finally {
            StubServer.call("POST", "/__stub/runtime", JSONObject().put("support", JSONObject().put("requires_verification", false)))
        }
    }
}
