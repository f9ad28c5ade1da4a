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
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthJobsTest {
    @get:Rule val rule = appRule()

    private fun login(email: String, password: String) {
        rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(email)
        rule.onAllNodes(hasSetTextAction())[1].performTextClearance()
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(password)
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

    @Test fun logoutClearsTheSessionAndTheNextStartIsAGuest() {
        val (_, token) = StubServer.signUp()
        App.start(token)
        rule.clickText("حسابي")
        rule.waitForText("تسجيل الخروج")
        rule.onAllNodesWithText("تسجيل الخروج").onLast().performScrollTo().performClick()
        rule.waitForText("مرحباً بعودتك")
        assertFalse(SecureTokenStore(App.context).hasToken())
    }
}
