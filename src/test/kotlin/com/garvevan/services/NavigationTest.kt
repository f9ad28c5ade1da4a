package com.garvevan.services

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NavigationTest {
    @get:Rule val rule = appRule()

    @Test fun drawerAndBottomBarReachPagesAndBackReturns() {
        App.start()
        rule.waitForText("الخدمات الرئيسية")
        // More than one node may match; the first is clicked.
        rule.onAllNodes(hasContentDescription("القائمة")).onFirst().performClick()
        rule.clickText("سياسة الخصوصية")
        // Leaving home is checked by its heading disappearing.
        rule.waitUntil(20_000) { rule.onAllNodesWithTextCount("الخدمات الرئيسية") == 0 }
        pressBack()
        rule.waitForText("الخدمات الرئيسية")
        rule.clickText("البحث")
        rule.waitForText("إغلاق البحث")
    }

    @Test fun guestIsAskedToLogInForAGuardedPageAndAfterLoginSeesTheAccountsPopup() {
        val (email, _) = StubServer.signUp()
        App.start()
        rule.clickText("طلباتي")
        rule.waitForText("سجّل دخولك لشحن محفظتك")
        // Restricting to clickable nodes skips the same text shown as the prompt's title.
        rule.onAllNodes(hasText("تسجيل الدخول") and hasClickAction()).onFirst().performClick()
        rule.waitForText("البريد الإلكتروني")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(email)
        // Takes the second editable field as the password, so this depends on the order of the
        // login fields.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(StubServer.PASSWORD)
        // The same text appears more than once; the last match is clicked.
        rule.onAllNodesWithText("تسجيل الدخول").onLast().performScrollTo().performClick()
        rule.waitForText("الخدمات الرئيسية")
        // A longer wait. The welcome text counts only inside a dialog, not elsewhere on screen.
        rule.waitUntil(60_000) { rule.onAllNodes(hasText("مرحبًا بك") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText("شحن المحفظة") and hasAnyAncestor(isDialog())).onFirst().performClick()
        rule.waitForText("الرصيد المتاح")
        rule.clickText("طلباتي")
        rule.waitForText("لا توجد طلبات حتى الآن")
    }

    @Test fun darkModeChoiceStaysAfterARestart() {
        App.start()
        rule.onAllNodes(hasContentDescription("القائمة")).onFirst().performClick()
        rule.onAllNodes(hasContentDescription("الوضع المظلم")).onFirst().performClick()
        rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription("الوضع الفاتح")).fetchSemanticsNodes().isNotEmpty() }
        // The second start closes the first app, so the dark-mode choice must come back from
        // storage.
        App.start()
        rule.onAllNodes(hasContentDescription("القائمة")).onFirst().performClick()
        rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription("الوضع الفاتح")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun unfinishedRegistrationStartsAtVerifyCode() {
        val email = "pending.${System.nanoTime()}@example.com"
        val token = StubServer.call("POST", "/api/v1/auth/register", JSONObject().put("name", "ريم حداد").put("email", email)
            .put("phone", "9639${System.nanoTime() % 100000000}").put("password", StubServer.PASSWORD)
            .put("password_confirmation", StubServer.PASSWORD).put("terms_accepted", true)).getJSONObject("data").getString("token")
        App.start(token)
        rule.waitForText("رمز")
    }
}
