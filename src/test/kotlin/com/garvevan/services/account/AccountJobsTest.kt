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
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvevan.services.App
import com.garvevan.services.StubServer
import com.garvevan.services.StubServer.PASSWORD
import com.garvevan.services.appRule
import com.garvevan.services.waitForText
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Issue 13: profile, sessions, security, account deletion, legal pages and the consent, runtime and VPN gates. */
@RunWith(AndroidJUnit4::class)
class AccountJobsTest {
    @get:Rule val rule = appRule()

    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())
    private fun type(label: String, text: String) { rule.waitForText(label, 60_000); field(label).performTextReplacement(text) }
    private fun tap(text: String) { rule.waitForText(text, 60_000); rule.onAllNodes(hasText(text) and isEnabled()).onFirst().apply { runCatching { performScrollTo() } }.performClick() }
    private fun inDialog(text: String) = rule.onAllNodes(hasText(text) and hasAnyAncestor(isDialog()), true)
    private fun api(method: String, path: String, token: String, body: JSONObject? = null) =
        StubServer.call(method, "/api/v1/$path", body, token)

    /** Signs in, closes the admin popup and opens the bottom bar's "حسابي". */
    private fun profile(token: String) {
        App.start(token)
        rule.waitUntil(60_000) { inDialog("إغلاق").fetchSemanticsNodes().isNotEmpty() }
        inDialog("إغلاق").onFirst().performClick()
        rule.onAllNodes(hasText("حسابي") and hasClickAction()).onFirst().performClick()
    }

    /** Walks a contact change: password, code to the current email, the new value, its code. */
    private fun changeContact(index: Int, password: String, codeTo: String, label: String, value: String) {
        rule.onAllNodes(hasText("تغيير")).get(index).performClick()
        type("كلمة المرور الحالية", password); tap("متابعة")
        type("رمز التحقق", StubServer.code(codeTo)); tap("تأكيد")
        type(label, value); tap("إرسال الرمز")
        rule.waitForText("أرسلنا رمز", 60_000); type("رمز التحقق", StubServer.code(value)); tap("تأكيد")
        rule.waitForText(value, 60_000)
    }

    @Test fun runtimeGateShowsMaintenanceThenARequiredUpdateAndTheDrawerButtonFollowsRuntime() {
        fun runtime(vararg pairs: Pair<String, Any>) = StubServer.call("POST", "/__stub/runtime", JSONObject(mapOf(*pairs)))
        try {
            runtime("maintenance" to true)
            var app = App.start()
            rule.waitForText("الخدمة تحت الصيانة", 60_000)
            app.close()
            runtime("maintenance" to false, "update_required" to true, "latest_version_code" to 207)
            app = App.start()
            rule.waitForText("يتوفر تحديث ضروري", 60_000)
            app.close()
            runtime("update_required" to false)
            App.start()
            rule.onAllNodes(hasContentDescription("القائمة")).onFirst().performClick()
            rule.waitForText("حدّث التطبيق", 60_000); tap("حدّث التطبيق")
            rule.waitForText("يتوفر تحديث جديد", 60_000)
        } finally {
            runtime("maintenance" to false, "update_required" to false, "latest_version_code" to 206)
        }
    }

    @Test fun vpnGateBlocksTheAppWhileAVpnIsActive() {
        val cm = App.context.getSystemService(ConnectivityManager::class.java)!!
        val vpn = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) }
        shadowOf(cm).setNetworkCapabilities(cm.allNetworks.first(), vpn)
        val blocked = App.start()
        rule.waitForText("يرجى إغلاق VPN للدخول إلى التطبيق", 60_000)
        blocked.close()
        shadowOf(cm).setNetworkCapabilities(cm.allNetworks.first(), ShadowNetworkCapabilities.newInstance())
        App.start()
        rule.waitForText("الخدمات الرئيسية", 60_000)
    }
}
