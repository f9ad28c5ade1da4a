/*
 * Keeps the profile screen state in one StateFlow and runs account actions against the API:
 * loading the user, changing the password, the multi-step email or phone change and email
 * verification, and listing and ending sessions. Every request runs inside task, which lets only
 * one run at a time, marks the state busy and turns failures into errorMessage. The page field
 * picks which endpoints startEmail and emailStep call. emailStage and challengeId carry each
 * step's server reply into the next call.
 */
package com.garvevan.services.feature.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.core.network.S7SHApiClient
import com.garvevan.services.core.network.S7SHApiException
import com.garvevan.services.data.repository.S7SHAuthRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = S7SHAuthRepository(application)
    private val api = S7SHApiClient(application)
    private val state = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = state.asStateFlow()

    private var activeTask: Job? = null
    private var running = false
    /**
     * Incremented only by leave; task records it at launch so a job that started before leave does
     * not clear running or busy later.
     */
    private var epoch = 0

    init {
        refresh()
    }

    fun leave() {
        // Bumped before cancelling so the cancelled job's finally sees a changed epoch and leaves
        // the state alone; running is reset here instead.
        epoch++
        activeTask?.cancel()
        running = false
        state.value = state.value.copy(
            page = "home", busy = false, isLoading = false, errorMessage = "", message = "",
            emailStage = "password", challengeId = ""
        )
    }

    fun enter() {
        state.value = state.value.copy(page = "home")
        refresh()
    }

    fun refresh() {
        // Without a session no request is made and the whole state returns to defaults with
        // loading turned off.
        if (!api.hasSession()) { state.value = ProfileUiState(isLoading = false); return }
        task { state.value = state.value.copy(user = repository.me()) }
    }

    fun open(page: String) {
        // Ignored while a task runs, so the page and challenge cannot change under a request in
        // flight.
        if (running) return
        state.value = state.value.copy(page = page, errorMessage = "", message = "", emailStage = "password", challengeId = "")
        if (page == "sessions") loadSessions()
    }

    fun changePassword(current: String, password: String, confirmation: String, others: Boolean) = task {
        val data = JSONObject()
            .put("current_password", current).put("password", password)
            .put("password_confirmation", confirmation).put("logout_others", others)
        val response = api.post("account/password", data, true)
        state.value = state.value.copy(page = "home", message = response.optString("message"))
    }

    fun startEmail(password: String) = task {
        val page = state.value.page
        // verify_email has its own start endpoint; phone and every other page share
        // account/email/start and differ only by purpose.
        val endpoint = when (page) { "phone" -> "account/email/start"; "verify_email" -> "account/verify-email/start"; else -> "account/email/start" }
        val data = JSONObject().put("current_password", password).put("purpose", if (page == "phone") "phone" else "email")
        val response = api.post(endpoint, data, true)
        // The server's data.stage and data.id become the next emailStage and challengeId; if
        // either key is missing the call throws and task shows the error.
        state.value = state.value.copy(emailStage = response.getJSONObject("data").getString("stage"), challengeId = response.getJSONObject("data").getString("id"), message = response.optString("message"))
    }

    fun emailStep(value: String) = task {
        val stage = state.value.emailStage
        val page = state.value.page
        // For example, page phone at stage authorized posts to account/phone/candidate, while a
        // stage other than identity or authorized posts to the confirm endpoint.
        val endpoint = when {
            page == "verify_email" -> "verify-email/confirm"
            stage == "identity" -> "email/identity"
            stage == "authorized" -> if (page == "phone") "phone/candidate" else "email/candidate"
            else -> if (page == "phone") "phone/confirm" else "email/confirm"
        }
        // The value is sent as the new address only at stage authorized and as a code otherwise.
        val data = JSONObject().put("id", state.value.challengeId).put(if (stage == "authorized") (if (page == "phone") "phone" else "email") else "code", value)
        val response = api.post("account/$endpoint", data, true)
        val nextStage = response.getJSONObject("data").getString("stage")
        state.value = state.value.copy(emailStage = nextStage, page = if (nextStage == "complete") "home" else page, message = response.optString("message"))
        // On completion the user is reloaded inside the same task, so busy stays set until it
        // returns.
        if (nextStage == "complete") state.value = state.value.copy(user = repository.me(), challengeId = "")
    }

    private suspend fun readSessions() {
        val response = api.get("account/sessions", authenticated = true)
        val rows = response.getJSONArray("data")
        state.value = state.value.copy(sessions = (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            ProfileSession(row.getString("id"), row.optBoolean("current"), row.text("type"), row.text("name"), row.text("os"), row.text("location"), row.text("login_at"), row.text("last_activity"))
        })
    }

    fun loadSessions() = task { readSessions() }

    fun endSession(id: String, unrecognized: Boolean) = task {
        val response = api.post("account/sessions/end", JSONObject().put("id", id).put("unrecognized", unrecognized), true)
        // Reloaded before the message is set so the list reflects the ended session.
        readSessions()
        state.value = state.value.copy(message = response.optString("message"))
    }

    private fun task(block: suspend () -> Unit) {
        // A call made while another task runs is dropped without any error.
        if (running) return
        running = true
        state.value = state.value.copy(busy = true, errorMessage = "", message = "")
        // A task started before leave() must not reset the state of a newer one.
        val token = epoch
        activeTask = viewModelScope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                // Rethrown so cancellation from leave is not shown as an error message.
                throw error
            } catch (error: Exception) {
                val unauthorized = error is S7SHApiException && error.statusCode == 401
                // expired is true only for an API error with status 401; a null exception message
                // falls back to a fixed text.
                state.value = state.value.copy(errorMessage = error.message ?: "تعذر إكمال العملية. حاول مجددًا.", expired = unauthorized)
            } finally {
                // Also ends the initial isLoading state set when the view model starts.
                if (token == epoch) { running = false; state.value = state.value.copy(busy = false, isLoading = false) }
            }
        }
    }

    private companion object {
        /**
         * A JSON null or missing key becomes an empty string.
         */
        fun JSONObject.text(key: String): String = if (isNull(key)) "" else optString(key)
    }
}
