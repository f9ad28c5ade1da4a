/*
 * Holds the Compose state for a wallet funding screen and drives it through authenticated API
 * calls. refresh loads the payment methods and current request into data, and can also poll the
 * status of a tracked reference. Every mutating call goes through action, which posts to a route
 * and merges the reply into data under "request" and "pending_request". A shared Mutex serialises
 * this work: refresh skips its turn if the lock is held, while action and retryQr wait for it.
 * busy keeps the action path and uploadProof from overlapping. A client key tied to method, amount
 * and currency is sent when a payment is created.
 */
package com.garvevan.services.feature.wallet

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.core.network.PaymentSignals
import com.garvevan.services.core.network.S7SHApiClient
import com.garvevan.services.core.network.S7SHApiException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ShamCashViewModel(app: Application) : AndroidViewModel(app) {
    private val api = S7SHApiClient(app)
    var qrImage by mutableStateOf<ImageBitmap?>(null)
        private set
    var qrLoading by mutableStateOf(false)
        private set
    /**
     * Last QR URL that prepareQr accepted, or empty for none; it lets prepareQr skip reloading an
     * unchanged URL.
     */
    private var preparedQr = ""
    var browsingMethods by mutableStateOf(true)
        private set
    var pendingReviewVisible by mutableStateOf(false)
        private set
    var preparedPayment by mutableStateOf<PreparedBrowserPayment?>(null)
        private set
    var data by mutableStateOf<JSONObject?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf("")
        private set
    var notice by mutableStateOf("")
        private set
    var quote by mutableStateOf<JSONObject?>(null)
        private set
    var quoteError by mutableStateOf("")
        private set
    var quoteInput by mutableStateOf("")
        private set

    // Client key sent with a new payment; renewed when the method, amount or currency changes.
    private var key = UUID.randomUUID().toString()
    /**
     * The "method|amount|currency" string the current key was issued for. It never contains an
     * empty payload, so resetting it to empty makes the next create issue a fresh key.
     */
    private var keyPayload = ""
    /**
     * refresh uses tryLock and returns at once when the lock is held; action and retryQr suspend
     * until it is free.
     */
    private val lock = Mutex()
    var trackedReference by mutableStateOf(FundingReceiptSignals.tracked(app))
        private set
    var trackedStatus by mutableStateOf("checking")
        private set
    var fundingResult by mutableStateOf<JSONObject?>(null)
        private set
    /**
     * Set while PaymentSignals.hold was seen non-null, so the notice is cleared once on the first
     * refresh after the hold goes away.
     */
    private var wasDepositBlocked = false
    var proofUploading by mutableStateOf(false)
        private set
    var proofError by mutableStateOf("")
        private set

    /**
     * A URL that safePaymentGuide rejects becomes empty, which clears the image and loads nothing.
     * A load failure leaves qrImage null. Cancellation is rethrown so the caller's coroutine still
     * stops.
     */
    private suspend fun prepareQr(request: JSONObject?, retry: Boolean = false) {
        val url = request?.optString("qr_url")?.takeIf { safePaymentGuide(it) }.orEmpty()
        // Example: with preparedQr "a" and the same URL "a" on a normal refresh, the current image
        // is kept. retryQr passes retry so the same URL is fetched again.
        if (!retry && url == preparedQr) return
        preparedQr = url
        qrImage = null
        if (url.isEmpty()) return
        qrLoading = true
        try {
            qrImage = withContext(Dispatchers.IO) {
                loadQrBitmap(url)
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            qrImage = null
        } finally {
            qrLoading = false
        }
    }

    fun retryMethods() {
        viewModelScope.launch { refresh() }
    }

    fun retryQr() {
        viewModelScope.launch {
            lock.withLock { prepareQr(data?.optJSONObject("request"), retry = true) }
        }
    }

    /**
     * Prefers "pending_request" and falls back to "request". Each is used only when
     * PendingFundingPolicy.blocksNewRequest accepts its status; otherwise the result is null.
     */
    fun pendingRequest(): JSONObject? =
        data?.optJSONObject("pending_request")
            ?.takeIf { PendingFundingPolicy.blocksNewRequest(it.optString("status")) }
            ?: data?.optJSONObject("request")
                ?.takeIf { PendingFundingPolicy.blocksNewRequest(it.optString("status")) }

    /**
     * Callers abort when this returns true; it also opens the pending review and clears both
     * messages.
     */
    fun blockNewRequest(): Boolean {
        pendingRequest() ?: return false
        pendingReviewVisible = true
        error = ""
        notice = ""
        return true
    }

    fun dismissPendingReview() {
        pendingReviewVisible = false
    }

    fun viewPendingReview() {
        // With nothing pending, it only launches a reload of the methods.
        val pending = pendingRequest() ?: return retryMethods()
        pendingReviewVisible = false
        preparedPayment = null
        browsingMethods = false
        // Copies data through its string form so the state gets a new object, with the pending
        // request placed as the current request.
        data = JSONObject(data?.toString() ?: "{}").put("request", pending)
        if (pending.optString("engine") != "oxapay") {
            // getString throws a JSONException if the pending request has no reference.
            track(pending.getString("reference"))
        }
        viewModelScope.launch { refresh() }
    }

    fun leavePaymentScreen() {
        preparedPayment = null
        browsingMethods = true
        pendingReviewVisible = false
    }

    fun browseMethods() {
        preparedPayment = null
        browsingMethods = true
        error = ""
        viewModelScope.launch { refresh() }
    }

    fun resumePayment() {
        preparedPayment = null
        browsingMethods = false
    }

    fun prepareBrowserPayment(
        method: Int,
        amount: String,
        currency: String,
        net: String,
        name: String,
        sandbox: Boolean,
    ) {
        // busy is checked first so the pending review is not opened while another call is in
        // flight.
        if (busy || blockNewRequest()) return
        preparedPayment = PreparedBrowserPayment(
            method,
            amount,
            currency,
            net,
            name,
            sandbox,
        )
        browsingMethods = false
        error = ""
        notice = ""
    }

    /**
     * Creates the payment without sender consent. The success callback only acts if the same
     * prepared object is still current (identity check) and the user has not gone back to the
     * method list. The browser opens only for a URL that OxaPayLinkPolicy allows and an
     * invoice_state other than paid or expired. A false return from openBrowser leaves the invoice
     * saved and sets an error.
     */
    fun openPreparedPayment(openBrowser: (String) -> Boolean) {
        val prepared = preparedPayment ?: return
        if (busy) return
        create(
            prepared.methodId,
            prepared.amount,
            prepared.currency,
            senderConsent = false,
        ) {
            if (preparedPayment === prepared && !browsingMethods) {
                preparedPayment = null
                val request = data?.optJSONObject("request")
                val url = request?.optString("payment_url").orEmpty()
                if (OxaPayLinkPolicy.isAllowed(url) && request?.optString("invoice_state") !in listOf("paid", "expired")) {
                    if (!openBrowser(url)) {
                        error = "تعذر فتح المتصفح. الفاتورة محفوظة؛ استخدم زر فتح صفحة الدفع للمحاولة مجددًا."
                    }
                }
            }
        }
    }

    /**
     * Stores the reference through FundingReceiptSignals as well, and resets the status to
     * "checking" until the next poll.
     */
    private fun track(reference: String) {
        trackedReference = reference
        trackedStatus = "checking"
        fundingResult = null
        FundingReceiptSignals.track(getApplication(), reference)
    }

    /**
     * A 404 or an "awaiting_payment" status ends tracking. Any other API error propagates to the
     * caller's catch. fundingResult is set only when FundingWaitState.ready accepts the status
     * together with whether a receipt is present.
     */
    private suspend fun refreshTracked() {
        val reference = trackedReference ?: return
        val payload = try {
            api.get("payments/$reference/status", authenticated = true).getJSONObject("data")
        } catch (exception: S7SHApiException) {
            if (exception.statusCode == 404) {
                finishFunding()
                return
            }
            throw exception
        }
        trackedStatus = payload.optString("status")
        if (trackedStatus == "awaiting_payment") {
            finishFunding()
            return
        }
        if (FundingWaitState.ready(
                trackedStatus,
                payload.optJSONObject("receipt") != null,
            )
        ) {
            fundingResult = payload
        }
        error = ""
    }

    fun finishFunding() {
        FundingReceiptSignals.finish(getApplication())
        trackedReference = null
        fundingResult = null
        FundingReceiptSignals.activeReference.value = null
    }

    /**
     * Every early return below is inside the try, so the finally block always releases the lock
     * that tryLock took.
     */
    suspend fun refresh() {
        if (!lock.tryLock()) return
        try {
            if (trackedReference != null && fundingResult == null) refreshTracked()
            // While a reference is tracked on the payment screen, only its status is polled and
            // the method list is not reloaded.
            if (trackedReference != null && !browsingMethods) return
            // The response is not used; the hold check below reads PaymentSignals.hold after this
            // call.
            api.get("payments/support-state", authenticated = true)
            if (PaymentSignals.hold.value != null) {
                wasDepositBlocked = true
                data = null
                error = ""
                return
            }
            if (wasDepositBlocked) {
                notice = ""
                wasDepositBlocked = false
            }
            val response = api.get("payments", authenticated = true)
            val payload = response.getJSONObject("data")
            // The QR is prepared before data is replaced, so a new request's image starts loading
            // with the new data.
            prepareQr(payload.optJSONObject("request"))
            data = payload
            error = ""
            if (pendingRequest() == null) pendingReviewVisible = false
            val request = payload.optJSONObject("request")
            // Requests of any engine other than the excluded one are tracked and polled once
            // FundingWaitState.submitted accepts their status.
            if (request != null && !browsingMethods && request.optString("engine") != "oxapay") {
                val requestStatus = request.optString("status")
                if (FundingWaitState.submitted(requestStatus)) {
                    track(request.getString("reference"))
                    refreshTracked()
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // While tracking, the error warns against paying a second time; otherwise it reports
            // that the methods failed to load.
            error = if (trackedReference != null) {
                "تعذر تحديث حالة دفعتك. لا ترسل دفعة ثانية؛ أعد المحاولة."
            } else {
                "تعذر تحميل طرق الشحن. تحقق من الاتصال ثم أعد المحاولة."
            }
        } finally { lock.unlock() }
    }

    /**
     * Clears the previous quote before checking input, so method 0 or a blank amount leaves no
     * quote. A cancellation during the 450 ms delay ends the call before any request is sent.
     */
    suspend fun preview(method: Int, amount: String, currency: String) {
        quote = null
        quoteError = ""
        quoteInput = ""
        if (method == 0 || amount.isBlank()) return
        try {
            delay(450)
            val response = api.post(
                "payments/quote",
                JSONObject().put("method_id", method).put("amount", amount).put("currency", currency),
                authenticated = true,
            )
            quote = response.getJSONObject("data")
            // Records the input the quote belongs to, for example "3|100|USD".
            quoteInput = "$method|$amount|$currency"
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            quoteError = exception.message ?: "تحقق من المبلغ."
        }
    }

    /**
     * Runs at most one call at a time through busy, and holds the lock while posting and merging,
     * so refresh cannot interleave.
     */
    private fun action(
        route: String,
        body: JSONObject,
        submittedReference: String? = null,
        onSuccess: (() -> Unit)? = null,
    ) {
        if (busy) return
        busy = true
        error = ""
        viewModelScope.launch {
            try {
                lock.withLock {
                    val response = api.post(route, body, authenticated = true)
                    val payload = response.getJSONObject("data")
                    submittedReference?.let { track(it) }
                    prepareQr(payload)
                    val status = payload.optString("status")
                    // The reply becomes the current request only while it still needs action.
                    // Example: status "paid" falls outside the four listed states, so "request"
                    // becomes JSON null; "review" without allows_new_request keeps the reply.
                    data = JSONObject(data?.toString() ?: "{}").put(
                        "request",
                        if (
                            payload.optBoolean("allows_new_request") ||
                            status !in listOf("awaiting_payment", "checking", "review", "awaiting_confirmation")
                        ) JSONObject.NULL else payload,
                    )
                    // A blocking status records the reply as the pending request. Otherwise a
                    // pending entry with the same reference is cleared, and other pending entries
                    // are left as they are.
                    data = if (PendingFundingPolicy.blocksNewRequest(status)) {
                        JSONObject(data?.toString() ?: "{}").put("pending_request", payload)
                    } else {
                        val pendingReference = data?.optJSONObject("pending_request")?.optString("reference")
                        if (pendingReference == payload.optString("reference")) {
                            JSONObject(data?.toString() ?: "{}").put("pending_request", JSONObject.NULL)
                        } else {
                            data
                        }
                    }
                    if (submittedReference != null) refreshTracked()
                    // Only non-submit replies with a refunded, rejected or duplicate status show a
                    // notice, using the server message or a default.
                    if (submittedReference == null && status in listOf("refunded", "rejected", "duplicate")) {
                        notice = payload.optString("message", "تم رفض طلب شحن المحفظة.")
                    }
                    // After a successful creation the key is renewed, so repeating the same inputs
                    // sends a different key.
                    if (route == "payments") {
                        key = UUID.randomUUID().toString()
                        keyPayload = ""
                    }
                    onSuccess?.invoke()
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                val apiException = exception as? S7SHApiException
                // The lock is already released when withLock exits by exception, so calling
                // refresh here can acquire it.
                if (PendingFundingPolicy.isPendingError(apiException?.code)) {
                    pendingReviewVisible = true
                    preparedPayment = null
                    browsingMethods = true
                    error = ""
                    notice = ""
                    refresh()
                    return@launch
                }
                val statusCode = apiException?.statusCode
                // On a submit, a client error ends tracking except timeout and rate limiting.
                // Example: 422 finishes tracking, while 429 keeps it for a retry.
                if (
                    submittedReference != null &&
                    statusCode in 400..499 &&
                    statusCode !in setOf(408, 429)
                ) {
                    finishFunding()
                }
                error = exception.message ?: "تعذر إكمال الطلب."
            } finally {
                busy = false
            }
        }
    }

    /**
     * The key is kept while the inputs match. Example: a failed "2|100|USD" retried unchanged
     * reuses its key; changing the amount to 150 issues a new one.
     */
    private fun create(
        method: Int,
        amount: String,
        currency: String,
        senderConsent: Boolean,
        onSuccess: (() -> Unit)? = null,
    ) {
        if (busy || blockNewRequest()) return
        notice = ""
        browsingMethods = false
        val payload = "$method|$amount|$currency"
        if (keyPayload != payload) {
            key = UUID.randomUUID().toString()
            keyPayload = payload
        }
        action(
            "payments",
            JSONObject()
                .put("sender_disclosure_consent", senderConsent)
                .put("method_id", method)
                .put("client_key", key)
                .put("amount", amount)
                .put("currency", currency),
            onSuccess = onSuccess,
        )
    }

    fun createTransfer(method: Int, amount: String, currency: String, senderConsent: Boolean) {
        create(method, amount, currency, senderConsent)
    }

    fun clearProofError() {
        proofError = ""
    }

    /**
     * Does not take the lock. The proof flag is set in place inside data, which is then copied to
     * a new object so the state registers the change.
     */
    fun uploadProof(ref: String, kind: String, content: String, onSaved: () -> Unit) {
        if (busy) return
        busy = true
        proofUploading = true
        proofError = ""
        error = ""
        viewModelScope.launch {
            try {
                api.post(
                    "payments/$ref/proof",
                    JSONObject().put("kind", kind).put("content", content),
                    authenticated = true,
                )
                data?.optJSONObject("request")?.optJSONObject("payment_proof")?.put("attached", true)
                data = data?.let { JSONObject(it.toString()) }
                onSaved()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                proofError = exception.message ?: "تعذر حفظ إشعار الدفع. حاول مجددًا."
            } finally {
                busy = false
                proofUploading = false
            }
        }
    }

    /**
     * busy is checked before tracking so a rejected call does not overwrite the tracked reference.
     * action then tracks the same reference again after a successful reply.
     */
    fun submit(ref: String, answers: Map<String, String>) {
        if (busy) return
        track(ref)
        action("payments/$ref/submit", JSONObject().put("answers", JSONObject(answers)), ref)
    }

    fun amountDecision(ref: String, token: String, accept: Boolean) {
        action(
            "payments/$ref/amount-decision",
            JSONObject().put("token", token).put("accept", accept),
        )
    }

    fun refreshOxaPay(ref: String) {
        action("payments/$ref/oxapay-refresh", JSONObject())
    }

    fun changeMethod(ref: String, notPaid: Boolean, onSuccess: () -> Unit) {
        // On success this drops tracking and the prepared payment and renews the key, so the next
        // creation starts a new request.
        action("payments/$ref/choose-method", JSONObject().put("not_paid", notPaid)) {
            finishFunding()
            preparedPayment = null
            key = UUID.randomUUID().toString()
            keyPayload = ""
            browsingMethods = false
            error = ""
            onSuccess()
        }
    }

    fun cancel(ref: String) {
        action("payments/$ref/cancel", JSONObject())
    }

    fun consumeNotice() {
        notice = ""
    }
}
