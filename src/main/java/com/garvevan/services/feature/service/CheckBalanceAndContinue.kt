/*
 * Asks the repository whether the balance covers the chosen order, then continues checkout,
 * records the shortfall, or shows an error through the supplied Compose states. The chosen values
 * passed in are a snapshot of the form. After the check they are compared with the live states, so
 * a stale result is dropped. checkingBalance is reset to false on every exit.
 */
package com.garvevan.services.feature.service

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garvevan.services.data.repository.S7SHOrdersRepository
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun checkBalanceAndContinue(
    repository: S7SHOrdersRepository,
    service: ServiceDetails,
    chosenPackage: String?,
    chosenQuantity: Long,
    payload: MutableMap<String, String>,
    chosenCoupon: String,
    entered: Map<String, String>,
    inputValues: SnapshotStateMap<String, String>,
    enteredQuantity: String,
    chosenMode: String,
    onContinue: (String?, MutableMap<String, String>) -> Unit,
    quantityText: MutableState<String>,
    purchaseMode: MutableState<String>,
    selectedOptionId: MutableState<String>,
    checkoutCoupon: MutableState<String>,
    balanceError: MutableState<String>,
    insufficient: MutableState<JSONObject?>,
    checkingBalance: MutableState<Boolean>,
) {
    try {
        val result = repository.checkBalance(
            serviceId = service.remoteId,
            packageId = chosenPackage?.toLongOrNull(),
            quantity = chosenQuantity,
            inputPayload = payload,
            couponCode = chosenCoupon,
        )
        // The form may have been edited while the balance check was running.
        val changed = entered != inputValues.toMap() ||
            enteredQuantity != quantityText.value ||
            chosenMode != purchaseMode.value ||
            chosenPackage != (if (service.orderMode == ServiceOrderMode.OPTIONS) selectedOptionId.value else null) ||
            chosenCoupon != checkoutCoupon.value.trim()
        // Any difference drops the result. For example, under OPTIONS mode the chosen package must
        // still equal selectedOptionId, and the coupon is compared after trimming.
        if (changed) {
            balanceError.value = "تغيرت بيانات الطلب. اضغط المتابعة لفحصها مجددًا."
            return
        }
        if (result.getBoolean("sufficient")) {
            if (chosenCoupon.isNotBlank()) {
                // The coupon is passed to onContinue inside the payload under a reserved key, and
                // only when it is not blank.
                payload["_checkout_coupon"] = chosenCoupon
            }
            onContinue(chosenPackage, payload)
        } else {
            // On a shortfall the whole response JSON is kept for the caller to show, and
            // onContinue is not called.
            insufficient.value = result
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing up as a balance
        // error.
        throw e
    } catch (e: Exception) {
        // Other failures show the exception message, or the fallback text when the message is
        // null.
        balanceError.value =
            e.message ?: "تعذر التحقق من الرصيد. تحقق من الاتصال ثم أعد المحاولة."
    } finally {
        checkingBalance.value = false
    }
}
