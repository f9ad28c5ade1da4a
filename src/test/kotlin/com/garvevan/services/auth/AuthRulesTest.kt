/*
 * Checks the account rules that run without a server: which message a password gets, how a
 * registration name is normalised and counted, which routes a guest may open, and the consent
 * payload built from the app's current permission grants. The first three tests call pure
 * functions and compare strings or booleans. The last runs under the AndroidJUnit4 runner, so a
 * real Application context supplies permission state, which the test changes through its shadow
 * between two payload calls.
 */
package com.garvevan.services.auth

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvevan.services.core.utils.RegistrationName
import com.garvevan.services.core.utils.validatePassword
import com.garvevan.services.feature.auth.AccountPermissionPolicy
import com.garvevan.services.feature.auth.GuestNavigationPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AuthRulesTest {

    @Test
    fun passwordReportsFirstFailingRuleInOrder() {
        // Eleven characters with an uppercase letter, lowercase letters and a digit fail only the
        // 12-character minimum. The next three lines each lack just one rule, which gives the
        // order: length, uppercase, lowercase, digit.
        assertEquals("كلمة السر يجب أن تكون 12 حرفًا على الأقل", validatePassword("Abcdefghij1"))
        assertEquals("كلمة السر يجب أن تحتوي على حرف كبير واحد على الأقل", validatePassword("abcdefghijk1"))
        assertEquals("كلمة السر يجب أن تحتوي على حرف صغير واحد على الأقل", validatePassword("ABCDEFGHIJK1"))
        assertEquals("كلمة السر يجب أن تحتوي على رقم واحد على الأقل", validatePassword("Abcdefghijkl"))
        // Length wins over the other rules; Arabic letters have no case.
        assertEquals("كلمة السر يجب أن تكون 12 حرفًا على الأقل", validatePassword("a"))
        // Thirteen characters with an uppercase A and a digit pass length, uppercase and digit, so
        // the lowercase message is the first failure.
        assertEquals("كلمة السر يجب أن تحتوي على حرف صغير واحد على الأقل", validatePassword("كلمةسرطويلة1A"))
        // Twelve characters that meet all four rules give null, the no-error result.
        assertNull(validatePassword("Abcdefghijk1"))
    }

    @Test
    fun registrationNameNeedsThreeWordsWithLetters() {
        // normalize trims the ends and turns runs of non-breaking spaces, tabs and newlines into
        // single ordinary spaces.
        assertEquals("أحمد محمد العلي", RegistrationName.normalize("  أحمد\u00A0\u00A0محمد\tالعلي\n"))
        assertTrue(RegistrationName.hasThreeWords("أحمد محمد العلي"))
        // An em space separates words just as an ordinary space does.
        assertTrue(RegistrationName.hasThreeWords("Ahmad\u2003Ali Hasan"))
        assertFalse(RegistrationName.hasThreeWords("أحمد محمد"))
        // Tokens without a letter are not words.
        assertFalse(RegistrationName.hasThreeWords("أحمد محمد 123"))
        // A lone hyphen is a token without a letter, so this name has only two words.
        assertFalse(RegistrationName.hasThreeWords("Ahmad - Ali"))
        assertFalse(RegistrationName.hasThreeWords("   "))
    }

    @Test
    fun guestMayOpenOnlyPublicPages() {
        listOf("main_home", "main_search", "main_privacy", "main_refund", "main_terms", "main_payments_policy", "main_acceptable_use", "main_about")
            .forEach { assertFalse(it, GuestNavigationPolicy.requiresLogin(it)) }
        // Matching is exact and case-sensitive, so an upper-case copy of a public route needs
        // login, and so does the empty string.
        listOf("main_orders", "main_wallet", "main_profile", "MAIN_HOME", "")
            .forEach { assertTrue(it, GuestNavigationPolicy.requiresLogin(it)) }
    }

    @Test
    fun consentPayloadReportsVersionDeviceAndCurrentGrants() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // permissions holds exactly these two, camera first and coarse location second.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION), AccountPermissionPolicy.permissions.toList())

        // No grant has been made yet, and no version is passed, so the payload carries VERSION.
        val before = AccountPermissionPolicy.payload(app)
        assertTrue(before.getBoolean("accepted"))
        assertEquals(AccountPermissionPolicy.VERSION, before.getString("version"))
        assertFalse(before.getJSONObject("permissions").getBoolean("camera"))
        assertFalse(before.getJSONObject("permissions").getBoolean("contacts"))
        assertEquals("8.76.59", before.getJSONObject("device").getString("app_version"))

        // Flags are read at call time, and an explicit policy version replaces the default.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val after = AccountPermissionPolicy.payload(app, "policy-7")
        assertEquals("policy-7", after.getString("version"))
        assertTrue(after.getJSONObject("permissions").getBoolean("camera"))
        assertFalse(after.getJSONObject("permissions").getBoolean("location"))
    }
}
