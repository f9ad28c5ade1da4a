/*
 * Checks S7SHApiClient on its own, without the UI, against StubServer: reading the response
 * envelope, turning a validation error into a message, refusing an authenticated call that has no
 * token, clearing a rejected token, and reporting the rate-limit wait. failure runs a suspend call
 * and returns the S7SHApiException it threw, and each test reads statusCode, code, message or
 * fieldErrors from that exception.
 */
package com.garvevan.services.core

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvevan.services.App
import com.garvevan.services.StubServer
import com.garvevan.services.core.network.S7SHApiClient
import com.garvevan.services.core.network.S7SHApiException
import com.garvevan.services.core.security.SecureTokenStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** S7SHApiClient against the replacement server: envelope, error messages, lost sessions, rate limits. */
@RunWith(AndroidJUnit4::class)
class ApiClientTest {
    /**
     * A getter, so each use builds a new client on App.context.
     */
    private val client get() = S7SHApiClient(App.context)

    /**
     * If the block does not throw, exceptionOrNull is null and the cast to a non-null type throws,
     * which fails the test.
     */
    private fun failure(block: suspend () -> Unit): S7SHApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as S7SHApiException

    @Test fun readsTheEnvelopeAndTheFirstFieldError() {
        StubServer.start()
        assertTrue(runBlocking { client.get("home") }.getJSONObject("data").has("categories"))
        val error = failure { client.post("auth/register", JSONObject().put("name", "سامر خليل").put("email", "x")) }
        assertEquals(422, error.statusCode)
        // The exception's message is the first message of the first field in fieldErrors.
        assertEquals(error.fieldErrors.values.first().first(), error.message)
    }

    @Test fun anAuthenticatedCallWithoutATokenStaysLocalAndA401ClearsTheToken() {
        StubServer.start()
        App.session(null)
        assertEquals("missing_local_token", failure { client.get("auth/me", authenticated = true) }.code)
        App.session("1|not-a-session")
        // The server does not know this token and answers 401, and after that the store holds no
        // token.
        assertEquals(401, failure { client.get("auth/me", authenticated = true) }.statusCode)
        assertFalse(SecureTokenStore(App.context).hasToken())
    }

    @Test fun tooManyAttemptsCarryTheServersWait() {
        val (email, _) = StubServer.signUp()
        val wrong = JSONObject().put("email", email).put("password", "Wrong#pass2026")
        // Six wrong logins in a row; only the last one is expected to be rate limited.
        val errors = (1..6).map { failure { client.post("auth/login", wrong) } }
        val limited = errors.last()
        assertEquals("too_many_attempts", limited.code)
        // The message gives the wait in seconds.
        assertTrue(limited.message!!.contains("ثانية"))
    }
}
