/*
 * Runs the app's start path against the stub server. One test fails the signed-in home request so
 * the splash stays up with a retry, then clears the failure and retries into the shell. The other
 * test shows that a guest start opens the main shell directly.
 */
package com.garvevan.services

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = appRule()

    @Test fun startShowsSplashAndRetryOpensTheSignedInShell() {
        val (_, token) = StubServer.signUp()
        // The home failure is turned off in finally, so later tests on the same server JVM never
        // inherit it; the retry tap comes after it is cleared.
        StubServer.fail("home", true)
        try {
            App.start(token)
            rule.waitForText("شحن ألعاب • تطبيقات • بطاقات هدايا")
            rule.waitForText("إعادة المحاولة")
        } finally {
            StubServer.fail("home", false)
        }
        rule.clickText("إعادة المحاولة")
        rule.waitForText("الخدمات الرئيسية")
    }

    @Test fun guestStartOpensTheMainShell() {
        App.start()
        rule.waitForText("الخدمات الرئيسية")
        rule.waitForText("المحفظة")
    }
}
