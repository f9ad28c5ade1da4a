/*
 * Asks the repository for a coupon preview for the chosen service, package, quantity and payload,
 * and writes the outcome into Compose state. The caller passes the revision it saw as
 * requestedRevision. Each write to coupon, couponError and checking happens only if revision still
 * equals that value, so a check replaced by a newer one changes nothing.
 */
package com.garvevan.services.feature.orders

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garvevan.services.data.repository.CouponPreview
import com.garvevan.services.data.repository.S7SHOrdersRepository
import com.garvevan.services.feature.service.ServiceDetails
import java.util.concurrent.CancellationException

internal suspend fun checkCoupon(
    repository: S7SHOrdersRepository,
    service: ServiceDetails,
    packageId: Long?,
    quantity: Long,
    payload: Map<String, String>,
    requested: String,
    requestedRevision: Int,
    revision: MutableIntState,
    coupon: MutableState<CouponPreview?>,
    couponError: MutableState<String?>,
    checking: MutableState<Boolean>,
) {
    // Results of a request superseded by a newer revision are ignored.
    try {
        val preview = repository.previewCoupon(
            service.remoteId,
            packageId,
            quantity,
            payload,
            requested,
        )
        if (revision.value == requestedRevision) coupon.value = preview
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so that the general Exception catch below does not swallow it.
        throw cancelled
    } catch (error: Exception) {
        if (revision.value == requestedRevision) {
            // An exception with a null message shows a fixed fallback message instead.
            couponError.value = error.message ?: "تعذر فحص الكوبون. حاول مجددًا."
        }
    } finally {
        // Only the current request clears checking, so a newer check that is still running stays
        // marked as in progress.
        if (revision.value == requestedRevision) checking.value = false
    }
}
