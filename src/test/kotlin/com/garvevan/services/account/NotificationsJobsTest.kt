/*
 * Exercises notification features through the UI against the stub server. Notifications are
 * injected server-side for an account's email, and the unread count is read back through the API
 * to confirm what the app sent. The admin popup appears on each signed-in start and has to be
 * handled before the bell. One test fails a single read path on the server and watches the stub
 * server's log for the 503 it returns.
 */
package com.garvevan.services.account

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvevan.services.App
import com.garvevan.services.StubServer
import com.garvevan.services.appRule
import com.garvevan.services.waitAsTimePasses
import com.garvevan.services.clickText
import com.garvevan.services.waitForText
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The notifications list, the important-notification popup and the admin popup. */
@RunWith(AndroidJUnit4::class)
class NotificationsJobsTest {
    @get:Rule val rule = appRule()

    private fun note(email: String, title: String, vararg extra: Pair<String, Any>) =
        StubServer.call("POST", "/__stub/notifications", JSONObject(mapOf("email" to email, "title" to title, "body" to "$title.") + extra))
    /**
     * Reads the server's own unread count, so the tests check what the app actually reported, not
     * just what it shows.
     */
    private fun unread(token: String) = StubServer.call("GET", "/api/v1/notifications", token = token).getJSONObject("data").getInt("unread_count")
    /**
     * Uses the unmerged tree with a dialog ancestor, so only text inside a popup matches.
     */
    private fun inDialog(text: String) = rule.onAllNodes(hasText(text) and hasAnyAncestor(isDialog()), true)
    private fun dialogShows(text: String) = inDialog(text).fetchSemanticsNodes().isNotEmpty()
    private fun bell() = rule.onAllNodes(hasContentDescription("الإشعارات،", substring = true)).onFirst().performClick()

    @Test fun adminPopupOpensItsTargetAndTheListMarksReadOneOrAll() {
        val (email, token) = StubServer.signUp()
        note(email, "عرض جديد")
        note(email, "تم شحن رصيدك", "type" to "wallet", "target_type" to "wallet")
        App.start(token)
        rule.waitUntil(60_000) { rule.onAllNodes(hasContentDescription("مرحبًا بك") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        // The admin popup's wallet action opens the wallet screen, which shows that the popup's
        // target is followed.
        inDialog("شحن المحفظة").onFirst().performClick()
        rule.waitForText("الرصيد المتاح", 60_000)
        bell()
        rule.waitForText("غير المقروءة: 2", 60_000)
        rule.clickText("تم شحن رصيدك")
        rule.waitForText("الرصيد المتاح", 60_000)
        // Opening one of the two notifications must mark exactly that one read on the server, so
        // the count goes from 2 to 1.
        rule.waitUntil(30_000) { unread(token) == 1 }
        bell()
        rule.waitForText("غير المقروءة: 1", 60_000)
        rule.clickText("تعليم الكل كمقروءة")
        rule.waitForText("غير المقروءة: 0", 60_000)
        rule.waitUntil(30_000) { unread(token) == 0 }
    }

    @Test fun aReadThatFailsIsKeptAndSentAgainOnTheNextPoll() {
        val (email, token) = StubServer.signUp()
        note(email, "إشعار للقراءة")
        // The id of the only notification, used to fail just its read path.
        val id = StubServer.call("GET", "/api/v1/notifications", token = token).getJSONObject("data").getJSONArray("items").getJSONObject(0).get("id")
        StubServer.fail("notifications/$id/read", true)
        try {
            App.start(token)
            rule.waitUntil(60_000) { dialogShows("مرحبًا بك") }
            inDialog("إغلاق").onFirst().performClick()
            bell()
            rule.clickText("إشعار للقراءة")
            // The stub server's log shows the read reached the server and got 503, so the count
            // must still be 1.
            rule.waitUntil(30_000) { StubServer.log.contains("POST /api/v1/notifications/$id/read -> 503") }
            check(unread(token) == 1)
        } finally {
            StubServer.fail("notifications/$id/read", false)
        }
        // After the path works again, time is advanced until the kept read is sent on a later poll
        // and the server count reaches 0.
        rule.waitAsTimePasses(60_000, 1000) { unread(token) == 0 }
    }

    @Test fun importantNotificationPopsUpOnceThenIsAcknowledgedOrDismissed() {
        val (email, token) = StubServer.signUp()
        note(email, "أهلًا")
        App.start(token)
        rule.waitUntil(60_000) { dialogShows("مرحبًا بك") }
        inDialog("إغلاق").onFirst().performClick()
        // Waits until the app has seen the first note (1 unread) before the important one is
        // posted, so that the important one arrives as new.
        rule.waitUntil(60_000) { rule.onAllNodes(hasContentDescription("الإشعارات، 1 غير مقروءة"), true).fetchSemanticsNodes().isNotEmpty() }
        note(email, "تنبيه مهم", "important" to true)
        bell()
        rule.waitUntil(60_000) { dialogShows("تنبيه مهم.") }
        inDialog("حسنًا").onFirst().performClick()
        rule.waitUntil(30_000) { !dialogShows("حسنًا") && unread(token) == 1 }
        note(email, "تنبيه ثان", "important" to true)
        // Moving to the home tab before the second important note shows that the popup still
        // appears from another screen.
        rule.onAllNodes(hasText("الرئيسية") and hasClickAction()).onFirst().performClick()
        bell()
        rule.waitUntil(60_000) { dialogShows("تنبيه ثان.") }
        rule.onAllNodes(hasContentDescription("إغلاق") and hasAnyAncestor(isDialog())).onFirst().performClick()
        rule.waitUntil(30_000) { !dialogShows("تنبيه ثان.") }
        // Dismissing with the close icon leaves the note unread: 1 earlier plus the new one gives
        // 2.
        check(unread(token) == 2) { "dismissing must not mark it read" }
    }
}
