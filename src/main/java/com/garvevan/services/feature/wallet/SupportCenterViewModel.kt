/*
 * Backs a support-center screen: it loads support data, tickets and attachments through
 * authenticated API calls and exposes the results as Compose state. Submitting a ticket or a reply
 * reuses a persisted client request id, so a retried identical submission carries the same id.
 * Each mutating call is guarded by `busy`, runs in `viewModelScope`, and refreshes support data on
 * success. An API error code of `support_identity_required` sets `verificationRequired`, which is
 * also read from the loaded availability.
 */
package com.garvevan.services.feature.wallet

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.core.network.S7SHApiClient
import com.garvevan.services.core.network.S7SHApiException
import com.garvevan.services.core.security.SecureTokenStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

class SupportCenterViewModel(app: Application) : AndroidViewModel(app) {
    private val api = S7SHApiClient(app)
    /**
     * Holds the `data` object of the last successful support load; a later failed refresh keeps
     * it.
     */
    var data by mutableStateOf<JSONObject?>(null); private set
    var loading by mutableStateOf(true); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf(""); private set
    var submissionError by mutableStateOf(""); private set
    var verificationRequired by mutableStateOf(false); private set
    /**
     * Maps a SHA-256 hex of a submission's fields to its client request id, persisted so a retry
     * after a restart reuses the id.
     */
    private val retries = app.getSharedPreferences("s7sh_support_retries", Context.MODE_PRIVATE)
    private val tokenStore = SecureTokenStore(app)
    var notice by mutableStateOf(""); private set
    var focusedTicket by mutableStateOf<JSONObject?>(null); private set
    /**
     * Failures set `error` only while nothing has been loaded, so background refreshes never
     * replace a loaded screen with an error; `loading` is cleared even when `showLoading` is
     * false.
     */
    suspend fun refresh(showLoading: Boolean = false) {
        try {
            if (showLoading) loading = true
            val response = api.get("support", authenticated = true)
            data = response.getJSONObject("data")
            // True only when `availability.requires_verification` is a true boolean; a missing
            // object or key gives false.
            verificationRequired = data?.optJSONObject("availability")?.optBoolean("requires_verification") == true
            error = ""
        } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { if (data == null) error = exception.message ?: "تعذر تحميل مركز الدعم." } finally { loading = false }
    }
    fun create(type: String, subject: String, related: String?, message: String, image: String?, done: (String) -> Unit) {
        // A call made while another mutation is running returns at once and never invokes `done`.
        if (busy) return
        busy = true
        submissionError = ""
        notice = ""
        viewModelScope.launch {
            try {
                val body = JSONObject().put("type", type).put("subject", subject).put("message", message)
                if (!related.isNullOrBlank()) body.put("related_reference", related)
                if (image != null) body.put("image", image)
                val token = tokenStore.getToken()
                // Only the token part before the first '|' is used, e.g. "abc|xyz" gives "abc";
                // null fields join as the text "null", so a missing token or image still yields a
                // stable key.
                val payload = listOf(token?.substringBefore('|'), type, subject, related, message, image).joinToString("|")
                // Identical submissions reuse the stored request id until one succeeds.
                val key = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray()).joinToString("") { "%02x".format(it) }
                // The synchronous `commit` must succeed before sending; otherwise `check` throws,
                // the catch shows its message, and no request goes out without a stored id.
                val requestId = retries.getString(key, null) ?: UUID.randomUUID().toString().also { check(retries.edit().putString(key, it).commit()) { "تعذر حفظ مرجع الاستفسار. حاول مجددًا." } }
                body.put("client_request_id", requestId)
                val response = api.post("support", body, true)
                val ticket = response.getJSONObject("data")
                // The key is removed only after success, so a later identical submission gets a
                // fresh id.
                retries.edit().remove(key).commit()
                notice = "تم إرسال الاستفسار إلى الدعم."
                done(ticket.optString("reference"))
                refresh()
            } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { submissionError = exception.message ?: "تعذر إرسال الاستفسار."
                // Any other failure resets the flag to false; on the identity error, support data
                // is reloaded to pick up availability.
                verificationRequired = (exception as? S7SHApiException)?.code == "support_identity_required"
                if (verificationRequired) refresh()
            }
            finally { busy = false }
        }
    }
    fun reply(reference: String, message: String, image: String?, pdf: String? = null, done: () -> Unit) {
        if (busy) return
        busy = true
        submissionError = ""
        notice = ""
        viewModelScope.launch {
            try {
                val token = tokenStore.getToken()
                // Type and subject are not part of reply keys; the ticket reference and the
                // optional PDF are.
                val payload = listOf(token?.substringBefore('|'), reference, message, image, pdf).joinToString("|")
                // Identical replies reuse the stored request id until one succeeds.
                val key = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray()).joinToString("") { "%02x".format(it) }
                // Unlike `create`, this `check` has no message, so a failed write surfaces as
                // Kotlin's default "Check failed.".
                val requestId = retries.getString(key, null) ?: UUID.randomUUID().toString().also { check(retries.edit().putString(key, it).commit()) }
                val body = JSONObject().put("message", message).put("client_request_id", requestId)
                if (image != null) body.put("image", image)
                if (pdf != null) body.put("pdf", pdf)
                val response = api.post("support/$reference/reply", body, true)
                // The server's updated ticket replaces the focused one before `done` runs.
                focusedTicket = response.getJSONObject("data")
                retries.edit().remove(key).commit()
                done(); refresh()
            }
            catch (exception: CancellationException) { throw exception } catch (exception: Exception) { submissionError = exception.message ?: "تعذر إرسال الرد."
                verificationRequired = (exception as? S7SHApiException)?.code == "support_identity_required"
                // On the identity error both the support data and the open ticket are reloaded.
                if (verificationRequired) { refresh(); loadTicket(reference) }
            }
            finally { busy = false }
        }
    }
    /**
     * Failures go to `error`, not `submissionError`, and leave the previous `focusedTicket` in
     * place.
     */
    suspend fun loadTicket(reference: String) { try { val body = api.get("support/$reference", authenticated = true); focusedTicket = body.getJSONObject("data") } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { error = exception.message ?: "تعذر فتح التذكرة" } }
    /**
     * `pdf` and `image` leave error handling to the caller; a missing key makes `getString` throw
     * a JSON exception.
     */
    suspend fun pdf(reference: String, messageId: Long) = api.get("support/$reference/messages/$messageId/pdf", authenticated = true).getJSONObject("data").getString("pdf")
    suspend fun image(reference: String, messageId: Long) = api.get("support/$reference/messages/$messageId/image", authenticated = true).getJSONObject("data").getString("image")
    /**
     * Returns null on any failure after recording its message in `error`.
     */
    suspend fun orderContext(reference: String): JSONObject? = try { api.get("orders/$reference/support-context", authenticated = true).getJSONObject("data") } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { error = exception.message ?: "تعذر جلب تفاصيل الطلب"; null }
    /**
     * Unlike `create` and `reply`, this leaves `notice` untouched and does not check for the
     * identity error code.
     */
    fun chooseOffer(reference: String, messageId: Long, option: Int, quantity: Int) {
        if (busy) return; busy = true; submissionError = ""
        viewModelScope.launch { try { val body = JSONObject().put("option", option).put("quantity", quantity)
            focusedTicket = api.post("support/$reference/messages/$messageId/choose", body, true).getJSONObject("data"); refresh() }
            catch (exception: CancellationException) { throw exception } catch (exception: Exception) { submissionError = exception.message ?: "تعذر تجهيز عرض الدفع." } finally { busy = false } }
    }
    fun specialAction(reference: String, id: Long, action: String, revision: Int) {
        if (busy) return; busy = true; submissionError = ""
        // The current revision is sent with the action; success reloads both the ticket and the
        // support data.
        viewModelScope.launch { try { api.post("special-requests/$id/$action", JSONObject().put("revision", revision), true)
            loadTicket(reference); refresh()
        } catch (exception: CancellationException) { throw exception } catch (exception: Exception) {
            submissionError = exception.message ?: "تعذر تنفيذ الإجراء. حدّث الطلب وحاول مجددًا."
            verificationRequired = (exception as? S7SHApiException)?.code == "support_identity_required"
            if (verificationRequired) refresh()
            // The ticket is reloaded after any failure, so the screen shows the server's current
            // state.
            loadTicket(reference)
        } finally { busy = false } }
    }
    fun clearNotice() { notice = "" }
    fun clearSubmissionError() { submissionError = "" }
}
