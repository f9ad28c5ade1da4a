/*
 * Creates an order from the current selection, using the coupon preview's amounts when one exists
 * and the personal quote's amounts otherwise. On success the new order's reference goes to
 * onOrderCreated. On failure the error message is shown, both pricing states are cleared and
 * quoteRevision is incremented so that pricing is fetched again. submitting is reset whatever the
 * outcome.
 */
package com.garvevan.services.feature.orders

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garvevan.services.data.repository.CouponPreview
import com.garvevan.services.data.repository.S7SHOrdersRepository
import com.garvevan.services.feature.service.ServiceDetails
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun submitOrder(
    repository: S7SHOrdersRepository,
    service: ServiceDetails,
    packageId: Long?,
    quantity: Long,
    payload: Map<String, String>,
    onOrderCreated: (String) -> Unit,
    coupon: MutableState<CouponPreview?>,
    personalQuote: MutableState<JSONObject?>,
    submitError: MutableState<String?>,
    quoteRevision: MutableIntState,
    submitting: MutableState<Boolean>,
) {
    try {
        val couponCode = coupon.value?.code
        // A coupon preview wins. Without one, total_minor from the quote is used, and the value is
        // null if neither is set. getLong throws JSONException when the key is missing, and that
        // lands in the error branch below.
        val finalMinor = coupon.value?.finalMinor ?: personalQuote.value?.getLong("total_minor")
        val subtotalMinor = coupon.value?.subtotalMinor ?: personalQuote.value?.getLong("subtotal_minor")
        val order = repository.create(
            service.remoteId,
            packageId,
            quantity,
            payload,
            couponCode,
            subtotalMinor,
            finalMinor,
        )
        onOrderCreated(order.reference)
    } catch (cancelled: CancellationException) {
        // Cancellation must propagate rather than be shown as a submit error.
        throw cancelled
    } catch (error: Exception) {
        submitError.value = error.message ?: "تعذر تأكيد الطلب. حاول مجددًا."
        // Drop the stale pricing so a fresh quote is requested.
        coupon.value = null
        personalQuote.value = null
        // Bumping the revision tells the pricing logic that the current quote is invalid.
        quoteRevision.value += 1
    } finally {
        // Cleared on success, failure and cancellation alike, so the submit control never stays
        // locked.
        submitting.value = false
    }
}
