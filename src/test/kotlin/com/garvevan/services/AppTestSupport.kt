package com.garvevan.services

import android.content.Context
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.Dispatchers
import org.junit.runner.Description
import org.junit.runners.model.Statement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garvevan.services.core.security.SecureTokenStore
import com.garvevan.services.feature.auth.S7SHAuthSessionManager

/**
 * A rule for the app's start: effects run on the main dispatcher as on a device (the test default
 * resumes them on whatever thread finished the work they waited for).
 */
@OptIn(ExperimentalTestApi::class)
fun appRule(): ComposeTestRule = AppRule(createEmptyComposeRule(Dispatchers.Main))

/**
 * Closes the app a test started before that test's environment is torn down, so no screen outlives its test; an
 * exception that nothing in the app catches, which ends the app on a phone, fails the test.
 */
private class AppRule(private val compose: ComposeTestRule) : ComposeTestRule by compose {
    // Wrapped inside compose.apply, so App.close runs before the Compose rule tears down its
    // environment.
    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() {
            var crash: Throwable? = null
            val before = Thread.getDefaultUncaughtExceptionHandler()
            // Only the first uncaught error is kept; later ones are dropped.
            Thread.setDefaultUncaughtExceptionHandler { _, error -> if (crash == null) crash = error }
            // The previous handler is restored in finally even when the test fails, so later tests
            // don't inherit this one.
            try { base.evaluate() } finally { App.close(); Thread.setDefaultUncaughtExceptionHandler(before) }
            // Reached only if base.evaluate returned, so a test's own failure takes precedence
            // over a recorded crash.
            crash?.let { throw AssertionError("the app crashed", it) }
        }
    }, description)
}

/** What the app's tests share: a stored session, the app's start and waiting for what it shows. */
object App {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Stores a session as a "remember me" login leaves it (or none), before the app starts. */
    fun session(token: String?) {
        // rememberMe follows whether a token exists. A null token also clears any token an earlier
        // test stored.
        S7SHAuthSessionManager.setRememberMe(context, token != null)
        if (token == null) SecureTokenStore(context).clear() else SecureTokenStore(context).saveToken(token)
    }

    private var running: ActivityScenario<MainActivity>? = null

    /**
     * A failure while closing must not stop running being cleared.
     */
    fun close() { runCatching { running?.close() }; running = null }

    /** Starts the app (after closing one started before), signed in with token or as a guest. */
    fun start(token: String? = null): ActivityScenario<MainActivity> {
        // Returns at once if the server process is still alive.
        StubServer.start()
        close()
        // Each test has its own Application, while the default ViewModel factory keeps the first one it
        // was given (one a process on a device): without this, AndroidViewModels read an earlier test's session.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Written after the factory reset and before launch, so the first screen reads this
        // session.
        session(token)
        return ActivityScenario.launch(MainActivity::class.java).also { running = it }
    }
}

/** Waits for [condition] while the main looper's clock moves on by [step] ms a check, so the app's delays and polls run. */
fun ComposeTestRule.waitAsTimePasses(timeout: Long = 20_000, step: Long = 100, condition: () -> Boolean) =
    waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)); condition() }

/**
 * On timeout, the failure lists what the screen shows instead of a bare timeout.
 */
fun ComposeTestRule.waitForText(text: String, timeout: Long = 20_000) = try {
    waitAsTimePasses(timeout) { onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
} catch (timeout: ComposeTimeoutException) {
    throw AssertionError("\"$text\" not shown; the screen shows: " + screenTexts(), timeout)
}

/** Every text on the screen's roots (dialogs included), for failure messages. */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } +
                listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { text -> "[$text]" }) }
    }

/**
 * Counts per node of the unmerged tree, so text inside merged nodes is counted separately.
 */
fun ComposeTestRule.onAllNodesWithTextCount(text: String) =
    onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().size

fun ComposeTestRule.clickText(text: String) {
    waitForText(text)
    // Uses the merged tree, unlike waitForText, so the click lands on the node whose merged text
    // matches.
    onAllNodesWithText(text, substring = true).onFirst().performClick()
}
