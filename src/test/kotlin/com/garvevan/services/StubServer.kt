package com.garvevan.services

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Starts the replacement API server (stubs/ApiServer.java) once per test JVM, in its own JVM, on
 * 127.0.0.1:443 (the hosts file points the API's host here), and makes its operator-side calls.
 */
object StubServer {
    private var process: Process? = null
    val log = StringBuffer()

    /**
     * Synchronized so two callers cannot start two server processes.
     */
    @Synchronized
    fun start() {
        if (process?.isAlive == true) return
        val java = System.getProperty("java.home") + "/bin/java"
        val started = ProcessBuilder(java, "stubs/ApiServer.java", "target/test-server.p12", "443", "stubs/catalog.json",
            System.getProperty("stub.ip", "127.0.0.1"))
            .redirectErrorStream(true).start()
        val ready = CountDownLatch(1)
        Thread {
            started.inputStream.bufferedReader().forEachLine { line ->
                log.append(line).append('\n')
                if (System.getProperty("stub.log") != null) println("[api] $line")
                // The latch releases start() only once the server prints READY.
                if (line.contains("READY")) ready.countDown()
            }
        }.apply { isDaemon = true }.start()
        // If not ready within 60 s, fails with the server's output so far.
        check(ready.await(60, TimeUnit.SECONDS)) { "API server did not start:\n$log" }
        // Stops the child JVM when the test JVM exits; nothing else here destroys the process.
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy(); started.waitFor() })
        process = started
    }

    /** An operator-side or API call straight to the server; returns the parsed reply. */
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        start()
        val connection = URL("https://api.service.example$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Replies with status 400 and above are read from errorStream, so error bodies parse too.
        // A blank body gives an empty JSONObject.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.readText().orEmpty()
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    fun reset() { call("POST", "/__stub/reset", JSONObject()) }

    /** Makes an API path answer 503 (on) or work again (off). */
    fun fail(path: String, on: Boolean) { call("POST", "/__stub/fail", JSONObject().put("path", path).put("on", on)) }

    private var accounts = 0

    /** Registers and verifies a new account through the API, as the app does; returns its email and token. */
    fun signUp(phone: String = "9639" + (10000000 + System.nanoTime() % 89999999)): Pair<String, String> {
        // The counter plus nanoTime keeps emails distinct across calls and runs.
        val email = "user${++accounts}.${System.nanoTime()}@example.com"
        val data = call("POST", "/api/v1/auth/register", JSONObject().put("name", "سامر خليل").put("email", email)
            .put("phone", phone).put("password", PASSWORD).put("password_confirmation", PASSWORD).put("terms_accepted", true))
            .getJSONObject("data")
        val token = data.getString("token")
        var ticket = data.optJSONObject("verification")
        // Loops until a reply carries no further verification ticket.
        while (ticket != null) {
            // The code is fetched for the channel the ticket names: the email, otherwise the
            // phone.
            val to = if (ticket.optString("channel") == "email") email else phone
            val code = call("GET", "/__stub/codes?to=$to").getJSONObject("data").getString("code")
            ticket = call("POST", "/api/v1/auth/registration/verify", JSONObject().put("challenge_id", ticket.get("challenge_id"))
                .put("code", code), token).getJSONObject("data").optJSONObject("verification")
        }
        return email to token
    }

    const val PASSWORD = "Sa7er#2026pass"

    /** The latest code the server sent to an email or phone. */
    fun code(to: String): String = call("GET", "/__stub/codes?to=$to").getJSONObject("data").getString("code")
}
