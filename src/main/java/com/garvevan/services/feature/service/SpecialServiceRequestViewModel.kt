/*
 * Drives a special service request screen by holding Compose state that the UI reads.
 * refreshAccess loads the authenticated support data and decides whether a request may be created.
 * submit builds the request body and hashes it with the token owner and service id into a digest.
 * It stores a client request id under that digest in private preferences, then posts the body.
 * submit does nothing until refreshAccess has succeeded with creation allowed and no verification
 * pending.
 */
package com.garvevan.services.feature.service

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
import com.garvevan.services.data.remote.FastWindow
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException

class SpecialServiceRequestViewModel(app: Application) : AndroidViewModel(app) {
    private val api = S7SHApiClient(app)
    private val tokens = SecureTokenStore(app)
    /**
     * Maps each request digest to its client_request_id, and the entry lasts across process
     * restarts. It is removed only after the server returns a reference.
     */
    private val pending = app.getSharedPreferences("s7sh_service_request_retries", Context.MODE_PRIVATE)
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var ticketReference by mutableStateOf<String?>(null)
        private set
    var verificationRequired by mutableStateOf(false)
        private set
    var accessReady by mutableStateOf(false)
        private set
    var canCreate by mutableStateOf(false)
        private set
    var accessMessage by mutableStateOf<String?>(null)
        private set
    var fastWindow by mutableStateOf<FastWindow?>(null)
        private set
    var walletPrompt by mutableStateOf(false)
        private set

    suspend fun refreshAccess() {
        try {
            // A missing special_availability object throws, so the catch clears every access flag.
            val data = api.get("support", authenticated = true).getJSONObject("data"); val availability = data.optJSONObject("special_availability") ?: throw IllegalStateException("يلزم تحديث السيرفر للتحقق من استقبال التذاكر.")
            val window = data.getJSONObject("fast_order_window")
            // opens_at becomes null when the server sends JSON null, but a missing server_time
            // throws.
            fastWindow = FastWindow(window.optBoolean("open", false), window.optString("mode", "closed"), window.getLong("server_time"), window.takeIf { !it.isNull("opens_at") }?.getLong("opens_at"))
            walletPrompt = window.optBoolean("open", false) && availability.optString("state") == "wallet_minimum" && availability.optBoolean("wallet_prompt_enabled", false)
            canCreate = availability.optBoolean("can_create", false) && window.optBoolean("open", false)
            // A closed window's message takes precedence. An open window with creation allowed
            // shows no message, and otherwise the availability message is shown.
            accessMessage = if (!window.optBoolean("open", false)) window.optString("message", "استقبال الطلبات متوقف حاليًا.") else if (canCreate) null else availability.optString("message")
            // The previous flag is kept so that error is cleared only when verification changes
            // from required to not required.
            val wasVerificationRequired = verificationRequired
            accessReady = true; verificationRequired = availability.optBoolean("requires_verification")
            if (wasVerificationRequired && !verificationRequired) error = null
        } catch (throwable: Exception) { if (throwable is CancellationException) throw throwable; walletPrompt = false; accessReady = false; canCreate = false; accessMessage = "تعذر التحقق من استقبال الطلبات. سنعيد المحاولة تلقائيًا." }
    }

    /**
     * Clearing ticketReference lets submit run again.
     */
    fun returnToService() {
        ticketReference = null
        error = null
    }

    fun submit(service: ServiceDetails, values: Map<String, String>) {
        // Sorting fields by id keeps key order stable, so identical inputs give the same body
        // string and digest. Missing values become empty strings.
        if (busy || ticketReference != null || !accessReady || !canCreate || verificationRequired) return; busy = true; error = null; val input = JSONObject(); service.inputFields.sortedBy { it.id }.forEach { input.put(it.id, values[it.id].orEmpty().trim()) }
        val body = JSONObject().put("request_schema_hash", service.requestSchemaHash).put("input_payload", input)
        // The owner is the token text before the first '|', or empty without a token. The digest
        // is taken before client_request_id is added to the body.
        val owner = tokens.getToken()?.substringBefore('|').orEmpty(); val digest = MessageDigest.getInstance("SHA-256").digest("$owner:${service.remoteId}:$body".toByteArray()).joinToString("") { "%02x".format(it) }
        viewModelScope.launch {
            // The request id is kept per request hash so a retry of the same request reuses it
            try { val requestId = pending.getString(digest, null) ?: UUID.randomUUID().toString().takeIf { pending.edit().putString(digest, it).commit() } ?: throw IllegalStateException("تعذر حفظ مرجع التذكرة. حاول مجددًا."); body.put("client_request_id", requestId); val response = api.post("services/${service.remoteId}/support-request", body, true); ticketReference = response.getJSONObject("data").getString("reference"); pending.edit().remove(digest).commit() } catch (throwable: Exception) {
                if (throwable is CancellationException) throw throwable
                // Only the support_identity_required code sets verification as required. Any other
                // failure resets it to false.
                verificationRequired = (throwable as? S7SHApiException)?.code == "support_identity_required"
                error = throwable.message ?: "تعذر إرسال الاستفسار. تحقق من الاتصال وأعد المحاولة."
            } finally { busy = false }
        }
    }

}
