/*
 * Drives the signed-in account screens through the UI against the stub server, then checks the
 * outcome through direct API calls. Each test makes a fresh account with StubServer.signUp, which
 * returns its email and token. It reads the server's verification codes by recipient, so every
 * step that sends a code needs a matching StubServer.code lookup. The private helpers wait before
 * acting because screens load from the network. Tests that change shared server flags, such as
 * runtime, reset them in finally.
 */
package com.garvevan.services.account

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvevan.services.App
import com.garvevan.services.StubServer
import com.garvevan.services.StubServer.PASSWORD
import com.garvevan.services.appRule
import com.garvevan.services.waitAsTimePasses
import com.garvevan.services.waitForText
import device.DeviceBiometrics
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Profile, sessions, security, account deletion, legal pages and the consent, runtime and VPN gates. */
@RunWith(AndroidJUnit4::class)
class AccountJobsTest {
    @get:Rule val rule = appRule()

    /**
     * Matches only an editable node that carries the label, so labels shown as plain text
     * elsewhere are ignored.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())
    private fun type(label: String, text: String) {
        rule.waitAsTimePasses(60_000) { rule.onAllNodes(hasText(label) and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        field(label).performTextReplacement(text)
    }
    /**
     * Clicks the first enabled match; the scroll is wrapped in runCatching because a node outside
     * a scrollable container makes performScrollTo fail, and the click should still happen.
     */
    private fun tap(text: String) { rule.waitForText(text, 60_000); rule.onAllNodes(hasText(text) and isEnabled()).onFirst().apply { runCatching { performScrollTo() } }.performClick() }
    /**
     * Searches the unmerged tree and requires a dialog ancestor, so a node with the same text on
     * the screen behind the dialog is never picked.
     */
    private fun inDialog(text: String) = rule.onAllNodes(hasText(text) and hasAnyAncestor(isDialog()), true)
    private fun api(method: String, path: String, token: String, body: JSONObject? = null) =
        StubServer.call(method, "/api/v1/$path", body, token)

    /** Signs in, closes the admin popup and opens the bottom bar's "حسابي". */
    private fun profile(token: String) {
        // The signed-in start shows the admin popup; it must be closed before the bottom bar can
        // be clicked.
        App.start(token)
        rule.waitUntil(60_000) { inDialog("إغلاق").fetchSemanticsNodes().isNotEmpty() }
        inDialog("إغلاق").onFirst().performClick()
        rule.onAllNodes(hasText("حسابي") and hasClickAction()).onFirst().performClick()
    }

    /** Walks a contact change: password, code to the current email, the new value, its code. */
    private fun changeContact(index: Int, password: String, codeTo: String, label: String, value: String) {
        rule.onAllNodes(hasText("تغيير")).get(index).performClick()
        type("كلمة المرور الحالية", password); tap("متابعة")
        rule.waitForText("رمز التحقق", 60_000); type("رمز التحقق", StubServer.code(codeTo)); tap("تأكيد")
        type(label, value); tap("إرسال الرمز")
        // The second code goes to the new value itself, so it is looked up by that value rather
        // than by codeTo.
        rule.waitForText("أرسلنا رمز", 60_000); type("رمز التحقق", StubServer.code(value)); tap("تأكيد")
        rule.waitForText(value, 60_000)
    }

    @Test fun profileShowsTheUserVerifiesTheEmailAndChangesPasswordEmailAndPhone() {
        val (email, token) = StubServer.signUp()
        // Marking the email unverified on the server is what makes the profile offer its verify
        // action.
        StubServer.call("POST", "/__stub/accounts/$email/unverify-email", JSONObject())
        profile(token)
        rule.waitForText(email, 60_000)
        tap("توثيق")
        type("كلمة المرور الحالية", PASSWORD); tap("إرسال رمز التوثيق")
        rule.waitForText("رمز التحقق", 60_000); type("رمز التحقق", StubServer.code(email)); tap("توثيق البريد")
        rule.waitForText("$email ✓", 60_000)
        tap("تغيير كلمة المرور")
        // "short1A" has 7 characters, so the minimum-length message appears before anything is
        // sent, even with the wrong current password.
        type("كلمة المرور الحالية", "Wrong#pass2026")
        type("كلمة المرور الجديدة", "short1A")
        rule.waitForText("كلمة السر يجب أن تكون 12 حرفًا على الأقل", 60_000)
        val fresh = "Fresh2026pass"
        type("كلمة المرور الجديدة", fresh); type("تأكيد كلمة المرور الجديدة", fresh)
        tap("حفظ كلمة المرور")
        rule.waitForText("غير صحيحة", 60_000)
        type("كلمة المرور الحالية", PASSWORD); tap("حفظ كلمة المرور")
        rule.waitForText("تم تغيير كلمة المرور", 60_000)
        val newEmail = "moved.${System.nanoTime()}@example.com"
        // After the password change, the current password is fresh. The email code goes to the old
        // email, and the phone change's code goes to newEmail because the email has just been
        // replaced.
        changeContact(0, fresh, email, "البريد الإلكتروني الجديد", newEmail)
        changeContact(1, fresh, newEmail, "رقم الهاتف الجديد", "9639" + (10000000 + System.nanoTime() % 89999999))
        // The original token still works after these changes, and it confirms that the server now
        // holds newEmail.
        check(api("GET", "auth/me", token).getJSONObject("data").getString("email") == newEmail)
    }

    @Test fun sessionsEndAnotherOneAndSecurityTurnsEmailCodeThenFingerprintOnThenOff() {
        val (email, token) = StubServer.signUp()
        // A second session for the same account, opened outside the app, so that the sessions
        // screen has another entry to end.
        val other = StubServer.call("POST", "/api/v1/auth/login", JSONObject().put("email", email).put("password", PASSWORD))
            .getJSONObject("data").getString("token")
        profile(token)
        tap("الجلسات والأجهزة")
        rule.waitForText("هذا الجهاز", 60_000)
        tap("إنهاء الجلسة")
        // The text can match more than once inside the dialog, so the last match is the one
        // clicked.
        inDialog("إنهاء الجلسة").onLast().performClick()
        rule.waitForText("تم إنهاء الجلسة", 60_000)
        // optBoolean defaults to true here, so a reply that lacks "success" also counts as the
        // other session still working and fails the check.
        check(!api("GET", "auth/me", other).optBoolean("success", true)) { "the other session still works" }
        tap("رجوع")
        // Enrolling a fingerprint on the device is what lets the fingerprint option be chosen in
        // the loop below.
        DeviceBiometrics.enroll(App.context)
        // Each pair is an option's position in the dialog and the label shown afterwards. Every
        // switch needs the password and then a code emailed to the account, in this order: email
        // code, fingerprint, password.
        for ((radio, shown) in listOf(0 to "رمز البريد", 1 to "بصمة الإصبع", 2 to "كلمة المرور")) {
            tap("حماية الحساب")
            // Waits until all three options inside the dialog are selectable and enabled, which
            // covers the fingerprint option after enrolment.
            rule.waitAsTimePasses(30_000) { rule.onAllNodes(isSelectable() and isEnabled() and hasAnyAncestor(isDialog())).fetchSemanticsNodes().size == 3 }
            rule.onAllNodes(isSelectable() and hasAnyAncestor(isDialog())).get(radio).performClick()
            type("كلمة المرور", PASSWORD); tap("متابعة التحقق")
            rule.waitForText("رمز التأكيد", 60_000); type("رمز التأكيد", StubServer.code(email)); tap("تأكيد وحفظ")
            rule.waitForText("الحماية الحالية: $shown", 60_000)
            tap("إغلاق")
            if (radio == 1) check(api("GET", "account/security", token).getJSONObject("data").getString("mode") == "biometric")
        }
        // After the last option (index 2), the server reports mode "off".
        check(api("GET", "account/security", token).getJSONObject("data").getString("mode") == "off")
    }

    @Test fun accountDeletionCancelsThePendingRequestThenDeletes() {
        val (email, token) = StubServer.signUp()
        // A pending deletion request is created first, so the management screen opens on the
        // earlier-request branch.
        api("POST", "account/deletion", token, JSONObject().put("password", PASSWORD).put("reason", "later"))
        profile(token)
        rule.onAllNodes(hasContentDescription("القائمة")).onFirst().performClick()
        tap("إدارة الحساب")
        rule.waitForText("لديك طلب سابق", 60_000)
        tap("إلغاء الطلب السابق")
        // Polls the server until the earlier request reads "cancelled" before starting the new
        // deletion.
        rule.waitUntil(30_000) { api("GET", "account/deletion", token).getJSONObject("data").getString("status") == "cancelled" }
        type("كلمة المرور الحالية", PASSWORD)
        type("سبب الحذف — اختياري", "لم أعد أحتاجه")
        tap("حذف حسابي")
        inDialog("نعم، احذف حسابي الآن").onFirst().performClick()
        rule.waitForText("تسجيل الدخول", 60_000)
        // Here optBoolean defaults to false, so only an explicit success on login would fail the
        // check.
        check(!StubServer.call("POST", "/api/v1/auth/login", JSONObject().put("email", email).put("password", PASSWORD)).optBoolean("success"))
    }

    @Test fun consentGateAcceptsTheNewVersionThenEveryLegalPageLoads() {
        val (_, token) = StubServer.signUp()
        // Bumping the terms version makes the signed-in start stop at the consent gate.
        StubServer.call("POST", "/__stub/legal/version", JSONObject().put("slug", "terms"))
        App.start(token)
        rule.waitForText("تحديث الشروط والسياسة", 60_000)
        rule.waitUntil(60_000) { rule.onAllNodes(hasText("أوافق وأتابع") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap("أوافق وأتابع")
        // Waits until the gate's title is gone, so the consent-status check runs after the
        // acceptance reached the server.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("تحديث الشروط والسياسة")).fetchSemanticsNodes().isEmpty() }
        val status = api("GET", "legal/consent-status", token).getJSONObject("data").getJSONArray("items")
        check((0 until status.length()).all { status.getJSONObject(it).getBoolean("accepted") })
        // The admin popup shows only after the gate closes, and it must be dismissed before the
        // drawer opens.
        inDialog("إغلاق").onFirst().performClick()
        // Each drawer entry maps to its legal slug. Every page's content and version are fetched
        // straight from the server and must both appear on screen.
        val pages = mapOf("الشروط والأحكام" to "terms", "سياسة الخصوصية" to "privacy", "سياسة الاسترداد" to "refund",
            "الاستخدام المقبول" to "acceptable-use", "سياسة المدفوعات" to "payments-policy", "من نحن" to "about")
        for ((item, slug) in pages) {
            rule.onAllNodes(hasContentDescription("القائمة")).onFirst().performClick()
            rule.waitForText(item, 60_000); tap(item)
            val page = StubServer.call("GET", "/api/v1/content/legal/$slug").getJSONObject("data")
            rule.waitForText(page.getString("content"), 60_000)
            rule.waitForText("الإصدار: ${page.getString("version")}", 60_000)
        }
    }

    @Test fun runtimeGateShowsMaintenanceThenARequiredUpdateAndTheDrawerButtonFollowsRuntime() {
        // Posts runtime flags to the stub server; each call sets only the keys it is given.
        fun runtime(vararg pairs: Pair<String, Any>) = StubServer.call("POST", "/__stub/runtime", JSONObject(mapOf(*pairs)))
        try {
            runtime("maintenance" to true)
            var app = App.start()
            rule.waitForText("الخدمة تحت الصيانة", 60_000)
            // Each started app is closed before the next start, so only one instance's screen is
            // on the rule at a time.
            app.close()
            // latest_version_code is set to 207 together with update_required true; without
            // maintenance, the required-update screen appears.
            runtime("maintenance" to false, "update_required" to true, "latest_version_code" to 207)
            app = App.start()
            rule.waitForText("يتوفر تحديث ضروري", 60_000)
            app.close()
            // With update_required off but the same latest version, the app starts normally and
            // the update is offered only from the drawer.
            runtime("update_required" to false)
            App.start()
            rule.onAllNodes(hasContentDescription("القائمة")).onFirst().performClick()
            rule.waitForText("حدّث التطبيق", 60_000); tap("حدّث التطبيق")
            rule.waitForText("يتوفر تحديث جديد", 60_000)
        } finally {
            // Resets all three flags whatever the outcome, so later tests on the same server start
            // without these gates.
            runtime("maintenance" to false, "update_required" to false, "latest_version_code" to 206)
        }
    }

    @Test fun vpnGateBlocksTheAppWhileAVpnIsActive() {
        val cm = App.context.getSystemService(ConnectivityManager::class.java)!!
        // A Robolectric capabilities object carrying the VPN transport is set on the first network
        // to simulate an active VPN.
        val vpn = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) }
        shadowOf(cm).setNetworkCapabilities(cm.allNetworks.first(), vpn)
        val blocked = App.start()
        rule.waitForText("يرجى إغلاق VPN للدخول إلى التطبيق", 60_000)
        blocked.close()
        // Replacing the capabilities with an empty set clears the VPN transport, and the next
        // start reaches the main shell.
        shadowOf(cm).setNetworkCapabilities(cm.allNetworks.first(), ShadowNetworkCapabilities.newInstance())
        App.start()
        rule.waitForText("الخدمات الرئيسية", 60_000)
    }
}
