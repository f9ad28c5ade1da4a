/*
 * Drives the running app through catalog journeys against StubServer: home loading and retry, a
 * paged category list with filtering, global search, and favorites. Each test starts the app with
 * App.start, sometimes with a token from StubServer.signUp, then steps through the Compose UI with
 * the rule helpers while StubServer switches make endpoints fail or change runtime settings. A
 * test that changes a server-wide setting puts it back in a finally block, so later tests see the
 * default.
 */
package com.garvevan.services.catalog

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvevan.services.App
import com.garvevan.services.StubServer
import com.garvevan.services.appRule
import com.garvevan.services.clickText
import com.garvevan.services.waitForText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Home, categories, global search and favorites, from the app's start against the server. */
@RunWith(AndroidJUnit4::class)
class CatalogJobsTest {
    @get:Rule val rule = appRule()



    @Test fun homeRetryOpensCategoryPagedSearchableAndAService() {
        // A page size of 1 makes the category's services arrive one per request, so the second
        // service appears only after the list pages.
        StubServer.call("POST", "/__stub/runtime", JSONObject().put("services_page_size", 1))
        try {
            // With the home endpoint failing, the app's start shows the retry text instead of
            // content.
            StubServer.fail("home", true)
            App.start(StubServer.signUp().second)
            rule.waitForText("إعادة المحاولة")
            StubServer.fail("home", false)
            rule.clickText("إعادة المحاولة")
            rule.clickText("شحن الألعاب")
            rule.waitForText("شدات ببجي")
            // One service a page: the second arrives through the next cursor once the list is scrolled.
            rule.onAllNodesWithText("شدات ببجي").onFirst().performTouchInput { swipeUp() }
            // Moves the main looper's clock on by a second so the app's timers run after the
            // scroll.
            later(1000)
            rule.waitForText("جواهر فري فاير")
            // Replaces the first text field's text; only the second service matches, so the first
            // one leaves the list.
            rule.type("فري")
            rule.gone("شدات ببجي")
            rule.clickText("جواهر فري فاير")
            rule.waitForText("كمية مخصصة")
        } finally {
            // Puts the page size back to 50 even when a step above fails.
            StubServer.call("POST", "/__stub/runtime", JSONObject().put("services_page_size", 50))
        }
    }

    @Test fun globalSearchOpensAServiceAndACategory() {
        // Started without a token, so search runs as a guest.
        App.start()
        rule.clickDescription("البحث")
        rule.type("الاتصالات")
        rule.waitForText("رصيد سيريتل")
        rule.clickText("رصيد الاتصالات") // the category suggestion, listed first
        rule.waitForText("اختر الخدمة لعرض التفاصيل")
        // Back returns to the search field, and the next type call replaces whatever text it
        // holds.
        rule.clickDescription("العودة")
        rule.type("نتفليكس")
        rule.clickText("اشتراك نتفليكس")
        rule.waitForText("عدد الأشهر")
    }

    @Test fun aSubmittedPageTitleOpensItAndAGuestIsAskedToLogInForItAndForTheStar() {
        // Only the token is kept; the first start below still runs as a guest.
        val (_, token) = StubServer.signUp()
        App.start()
        rule.clickDescription("البحث")
        rule.type("نتفليكس")
        rule.clickText("اشتراك نتفليكس")
        rule.clickDescription("إضافة إلى المفضلة")
        // A guest's star press brings up the login prompt instead of saving a favorite.
        rule.waitForText("سجّل دخولك لشحن محفظتك")
        rule.clickText("متابعة التصفح")
        rule.gone("سجّل دخولك لشحن محفظتك")
        rule.clickDescription("العودة")
        rule.type("طلباتي")
        // Submits the typed page title through the keyboard action, which opens that page; for a
        // guest the login prompt appears instead.
        rule.onAllNodes(hasSetTextAction()).onFirst().performImeAction()
        rule.waitForText("سجّل دخولك لشحن محفظتك")
        // Restarted with the token, the same submission opens the orders page, which is empty for
        // a new account.
        App.start(token)
        rule.clickDescription("البحث")
        rule.type("طلباتي")
        rule.onAllNodes(hasSetTextAction()).onFirst().performImeAction()
        rule.waitForText("لا توجد طلبات حتى الآن")
    }

    @Test fun favoritesStarListAndRemove() {
        val (_, token) = StubServer.signUp()
        App.start(token)
        rule.clickText("البطاقات الرقمية")
        rule.clickText("اشتراك نتفليكس")
        // A star pressed while the server fails leaves the star as it was, and the app runs on.
        StubServer.fail("favorites/202", true)
        rule.clickDescription("إضافة إلى المفضلة")
        // Three seconds on the app's clock let the failed request finish before the star's state
        // is checked.
        later(3000)
        rule.waitForText("اشتراك نتفليكس")
        assertEquals(0, rule.onAllNodesWithContentDescription("إزالة من المفضلة").fetchSemanticsNodes().size)
        StubServer.fail("favorites/202", false)
        rule.clickDescription("إضافة إلى المفضلة")
        // Once the server succeeds, the star switches to its remove description.
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("إزالة من المفضلة").fetchSemanticsNodes().isNotEmpty() }
        // The server now lists service 202 as the account's first favorite.
        assertEquals(202, StubServer.call("GET", "/api/v1/favorites", token = token).getJSONArray("data").getJSONObject(0).getInt("id"))
        rule.clickDescription("العودة")
        rule.clickDescription("العودة")
        rule.clickText("المفضلة")
        rule.waitForText("اشتراك نتفليكس")
        rule.clickDescription("إزالة من المفضلة")
        rule.waitForText("لا توجد خدمات في المفضلة بعد")
        // Removing in the app also empties the server's list.
        assertEquals(0, StubServer.call("GET", "/api/v1/favorites", token = token).getJSONArray("data").length())
    }
}
