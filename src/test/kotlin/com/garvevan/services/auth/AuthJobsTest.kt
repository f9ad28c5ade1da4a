/*
 * Covers sign-in, registration, second factors, password recovery and logout through the UI
 * against the stub server. Codes are read from the server by recipient; newCode polls until a code
 * differs from the one seen before, so a resent code is never confused with the first. The results
 * are checked through SecureTokenStore or the API with the stored token. The fingerprint test
 * swaps in a shadow that holds the prompt until the test touches it.
 */
package com.garvevan.services.auth

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvevan.services.App
import com.garvevan.services.StubServer
import com.garvevan.services.appRule
import com.garvevan.services.clickText
import com.garvevan.services.core.security.SecureTokenStore
import com.garvevan.services.waitForText
import com.garvevan.services.catalog.press
import com.garvevan.services.catalog.type
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import android.app.Application
import com.garvevan.services.feature.auth.AccountPermissionPolicy
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import com.garvevan.services.feature.auth.CustomerBiometric
import device.DeviceBiometrics
import device.DeviceFingerprint

@RunWith(AndroidJUnit4::class)
class AuthJobsTest {
    @get:Rule val rule = appRule()

    private fun login(email: String, password: String) {
        rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(email)
        rule.onAllNodes(hasSetTextAction())[1].performTextClearance()
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(password)
        // The last node with this text is the submit button; it is scrolled into view before the
        // click.
        rule.onAllNodesWithText("تسجيل الدخول").onLast().performScrollTo().performClick()
    }

    @Test fun loginRefusesAWrongPasswordThenSignsIn() {
        val (email, _) = StubServer.signUp()
        App.start()
        rule.clickText("حسابي")
        rule.waitForText("سجّل دخولك لشحن محفظتك")
        rule.onAllNodesWithText("تسجيل الدخول").onLast().performClick()
        rule.waitForText("مرحباً بعودتك")
        login(email, "Wrong#pass2026")
        rule.waitForText("البريد الإلكتروني أو كلمة المرور غير صحيحة")
        login(email, StubServer.PASSWORD)
        rule.waitForText("الخدمات الرئيسية")
    }

    private fun openLogin() {
        rule.clickText("حسابي")
        rule.waitForText("سجّل دخولك لشحن محفظتك")
        rule.onAllNodesWithText("تسجيل الدخول").onLast().performClick()
        rule.waitForText("مرحباً بعودتك")
    }

    /** Waits until the server has sent [to] a code other than [old], and returns it. */
    private fun newCode(to: String, old: String?): String {
        // runCatching is needed because the lookup throws while the server has no code for the
        // recipient yet (getJSONObject or getString on a missing key).
        rule.waitUntil(20_000) { runCatching { StubServer.code(to) }.getOrNull().let { it != null && it != old } }
        return StubServer.code(to)
    }

    @Test fun registerVerifiesTheCorrectedEmailThenThePhoneAfterAResendAndSignsIn() {
        StubServer.call("POST", "/__stub/runtime", JSONObject().put("registration", JSONObject().put("resend_after_seconds", 0)))
        // This address differs from the real one only in the domain, so its code is never read.
        // The test enters a wrong code and then corrects the email.
        val typo = "reem.${System.nanoTime()}@exmaple.com"
        val email = "reem.${System.nanoTime()}@example.com"
        val phone = "9" + (10000000 + System.nanoTime() % 89999999)
        // The consent dialog asks the host for these; the device grants them.
        shadowOf(App.context as Application).grantPermissions(*AccountPermissionPolicy.permissions)
        App.start()
        openLogin()
        rule.press("إنشاء حساب جديد")
        rule.waitForText("سجّل بياناتك")
        listOf("ريم حداد الشامي", typo, phone, StubServer.PASSWORD, StubServer.PASSWORD).forEachIndexed { index, text -> rule.type(text, index) }
        // The first toggle on the form is ticked before submitting.
        rule.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        rule.press("إنشاء الحساب")
        // Waits until at least two toggles are enabled, meaning the consent dialog is up; its last
        // toggle is then ticked.
        rule.waitUntil(20_000) { rule.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().size >= 2 }
        rule.onAllNodes(isToggleable()).onLast().performClick()
        rule.press("موافقة وإنشاء الحساب")
        rule.waitForText("توثيق البريد الإلكتروني")
        // "000000" is rejected, which leads to the wrong-code message and the edit-email path.
        rule.type("000000")
        rule.press("تأكيد الرمز")
        rule.waitForText("رمز التحقق غير صحيح")
        rule.press("تعديل البريد الإلكتروني")
        rule.waitForText("البريد الإلكتروني الجديد")
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(email)
        rule.press("حفظ وإرسال رمز جديد")
        // The save button disappearing shows that the edit closed and a new code was sent to the
        // corrected email.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("حفظ وإرسال رمز جديد").fetchSemanticsNodes().isEmpty() }
        rule.type(newCode(email, null))
        rule.press("تأكيد الرمز")
        rule.waitForText("توثيق رقم الهاتف")
        // The first phone code is kept so the resent one can be told apart from it.
        val first = newCode("963$phone", null)
        rule.press("إعادة إرسال الرمز")
        rule.type(newCode("963$phone", first))
        rule.press("تأكيد الرمز")
        rule.waitForText("الخدمات الرئيسية")
        // The token saved by the app is used to confirm that the account became active on the
        // server.
        assertEquals("active", StubServer.call("GET", "/api/v1/auth/me", token = SecureTokenStore(App.context).getToken())
            .getJSONObject("data").getString("account_status"))
    }

    @Test fun loginWhileTheRegistrationIsUnfinishedGoesToVerifyCode() {
        val email = "pending.${System.nanoTime()}@example.com"
        // Registering through the API without verifying leaves the account unfinished, so the
        // login routes to verification.
        StubServer.call("POST", "/api/v1/auth/register", JSONObject().put("name", "ريم حداد").put("email", email)
            .put("phone", "9639${10000000 + System.nanoTime() % 89999999}").put("password", StubServer.PASSWORD)
            .put("password_confirmation", StubServer.PASSWORD).put("terms_accepted", true))
        App.start()
        openLogin()
        login(email, StubServer.PASSWORD)
        rule.waitForText("توثيق البريد الإلكتروني")
    }

    @Test fun loginWithAnEmailSecondFactorAsksForTheCodeThenSignsIn() {
        val (email, token) = StubServer.signUp()
        // Turning on the email second factor takes two calls: a challenge, then a confirmation
        // with the code emailed to the account.
        val challenge = StubServer.call("POST", "/api/v1/account/security", JSONObject().put("password", StubServer.PASSWORD).put("mode", "email"), token)
            .getJSONObject("data").getString("challenge")
        StubServer.call("POST", "/api/v1/account/security/confirm", JSONObject().put("challenge", challenge).put("code", StubServer.code(email)), token)
        App.start()
        openLogin()
        login(email, StubServer.PASSWORD)
        rule.waitForText("تأكيد الأمان")
        // The last editable field holds the second-factor code.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(StubServer.code(email))
        rule.press("تأكيد الدخول")
        rule.waitForText("الخدمات الرئيسية")
        assertTrue(SecureTokenStore(App.context).hasToken())
    }

    /** The key is made on this phone by the app's own code, as the security settings do, and its public half enrolled. */
    @Config(shadows = [DeviceFingerprint::class])
    @Test fun loginWithTheFingerprintSecondFactorSignsTheServersNonce() {
        val (email, token) = StubServer.signUp()
        DeviceBiometrics.enroll(App.context)
        // A device key is created for this email. Its public half goes to the server, and the
        // alias is activated with usePending once the server has confirmed.
        val (publicKey, alias) = CustomerBiometric.create(App.context, email)
        val challenge = StubServer.call("POST", "/api/v1/account/security", JSONObject().put("password", StubServer.PASSWORD)
            .put("mode", "biometric").put("public_key", publicKey), token).getJSONObject("data").getString("challenge")
        StubServer.call("POST", "/api/v1/account/security/confirm", JSONObject().put("challenge", challenge).put("code", StubServer.code(email)), token)
        CustomerBiometric.usePending(App.context, email, alias)
        App.start()
        openLogin()
        login(email, StubServer.PASSWORD)
        rule.press("تأكيد ببصمة الجهاز")
        // The shadow reports when the prompt is showing; touch completes it, and the app then
        // signs the server's nonce.
        rule.waitUntil(20_000) { DeviceFingerprint.prompting }
        DeviceFingerprint.touch()
        rule.waitForText("الخدمات الرئيسية")
        assertTrue(SecureTokenStore(App.context).hasToken())
    }

    @Test fun forgotPasswordSetsANewOneThatTheNextLoginUses() {
        val (email, _) = StubServer.signUp()
        val fresh = "Jasmin#2026new"
        App.start()
        openLogin()
        rule.press("نسيت كلمة السر؟")
        rule.waitForText("استعادة الحساب")
        rule.type(email)
        rule.press("إرسال رمز التحقق")
        rule.waitForText("رمز الاستعادة")
        rule.type(newCode(email, null))
        rule.press("تأكيد الرمز")
        rule.waitForText("كلمة سر جديدة")
        // Index 0 is the new password and index 1 its confirmation. "short1A" is under the length
        // minimum, so the save is refused.
        rule.type("short1A", 0)
        rule.type("short1A", 1)
        rule.press("حفظ كلمة السر")
        rule.waitForText("كلمة السر يجب أن تكون 12 حرفًا على الأقل")
        rule.type(fresh, 0)
        rule.type(fresh, 1)
        rule.press("حفظ كلمة السر")
        rule.waitForText("تم تحديث كلمة السر")
        // After the reset the app offers sign-in, and the new password is used there.
        rule.onAllNodesWithText("تسجيل الدخول").onLast().performClick()
        rule.waitForText("مرحباً بعودتك")
        login(email, fresh)
        rule.waitForText("الخدمات الرئيسية")
    }

    @Test fun logoutClearsTheSessionAndTheNextStartIsAGuest() {
        val (_, token) = StubServer.signUp()
        App.start(token)
        rule.clickText("حسابي")
        rule.waitForText("تسجيل الخروج")
        rule.onAllNodesWithText("تسجيل الخروج").onLast().performScrollTo().performClick()
        rule.waitForText("مرحباً بعودتك")
        // Logout must remove the stored token, not just change the screen.
        assertFalse(SecureTokenStore(App.context).hasToken())
    }
}
