package com.garvevan.services.catalog

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.garvevan.services.StubServer
import com.garvevan.services.waitForText
import com.garvevan.services.waitAsTimePasses
import androidx.compose.ui.semantics.getOrNull
import org.json.JSONObject

/**
 * Waits up to 20 s; descriptions can repeat, so the first match is clicked.
 */
fun ComposeTestRule.clickDescription(text: String) {
    waitUntil(20_000) { onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }
    onAllNodesWithContentDescription(text).onFirst().performClick()
}

/** Clicks the first node with exactly [text], scrolled into view. */
fun ComposeTestRule.press(text: String) {
    waitForText(text)
    // performScrollTo throws for a node outside a scrollable container; the failure is swallowed
    // and the click still happens.
    onAllNodesWithText(text).onFirst().also { runCatching { it.performScrollTo() } }.performClick()
}

/**
 * Substring match: any node still containing the text keeps it waiting.
 */
fun ComposeTestRule.gone(text: String) =
    waitUntil(20_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

/** Credits [usd] (less the method's 1% fee) to the account's wallet: a deposit the operator marks paid. */
fun fund(token: String, usd: String) {
    // A unique client_key per call, so each deposit is a new payment; the stub then marks it paid.
    val ref = StubServer.call("POST", "/api/v1/payments", JSONObject().put("client_key", "fund-${System.nanoTime()}")
        .put("method_id", 2).put("amount", usd).put("currency", "USD"), token).getJSONObject("data").getString("reference")
    StubServer.call("POST", "/__stub/payments/$ref/paid", JSONObject())
}

/**
 * Prints text, description and editable text of every node under each root; await calls it before
 * its final wait.
 */
fun ComposeTestRule.dump() = onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().forEach { root ->
    fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
        node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text)?.let { println("T: $it") }
        node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription)?.let { println("D: $it") }
        node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.EditableText)?.let { println("E: $it") }
        node.children.forEach(::walk)
    }
    println("== root"); walk(root)
}

/** Lets the app's timers (debounces, polls) run: the main looper's clock moves on by [ms]. */
fun later(ms: Long) = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

/** Types into the [index]th text field (replacing its text), then lets the app's debounce run. */
fun ComposeTestRule.type(text: String, index: Int = 0) {
    // Waits until there are at least index + 1 text fields.
    waitAsTimePasses { onAllNodes(androidx.compose.ui.test.hasSetTextAction()).fetchSemanticsNodes().size > index }
    onAllNodes(androidx.compose.ui.test.hasSetTextAction())[index].also { runCatching { it.performScrollTo() } }
        .performTextReplacement(text)
    later(1000)
}

/** Waits for [text] while the app's clock moves on, for what comes from a poll. */
fun ComposeTestRule.await(text: String) {
    // 60 rounds of 1 s of app clock and 200 ms of real time: about 60 s for the app, 12 s of wall
    // time.
    repeat(60) {
        if (onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()) return
        later(1000); Thread.sleep(200)
    }
    dump()
    // Reached only when the text never showed; fails with waitForText's own message after the
    // dump.
    waitForText(text)
}
