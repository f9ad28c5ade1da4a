/*
 * Keeps an in-memory list of orders and builds new ones from a service definition plus the user's
 * entered values. createOrder narrows the service with forSelection. createSelectedOrder then
 * checks availability, required fields, and the quantity or chosen option, computes the total for
 * the order mode and snapshots support settings. It prepends the order to the flow. Any failed
 * check returns null and leaves the list untouched.
 */
package com.garvevan.services.feature.orders

import com.garvevan.services.core.money.PersonalPricing
import com.garvevan.services.feature.service.ServiceContactMode
import com.garvevan.services.feature.service.ServiceDetails
import com.garvevan.services.feature.service.ServiceExecutionMode
import com.garvevan.services.feature.service.ServiceOrderMode
import com.garvevan.services.feature.service.forSelection

import java.math.BigDecimal
import java.math.RoundingMode

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object OrdersRepository {
    /**
     * Each new order replaces the whole list value, newest first, so StateFlow collectors get a
     * fresh emission.
     */
    private val _orders = MutableStateFlow<List<S7SHOrder>>(emptyList())
    val orders: StateFlow<List<S7SHOrder>> = _orders.asStateFlow()

    fun getOrder(orderId: String): S7SHOrder? = _orders.value.firstOrNull { it.id == orderId }

    fun createOrder(
        service: ServiceDetails,
        selectedOptionId: String?,
        inputValues: Map<String, String>
    ): S7SHOrder? {
        return createSelectedOrder(
            service = service.forSelection(selectedOptionId, inputValues),
            selectedOptionId = selectedOptionId,
            inputValues = inputValues
        )
    }

    private fun createSelectedOrder(
        service: ServiceDetails,
        selectedOptionId: String?,
        inputValues: Map<String, String>
    ): S7SHOrder? {
        if (!service.isAvailable) return null

        // The verification code field is never stored on the order; the other values are trimmed
        // before checking.
        val orderFields = service.inputFields
            .filterNot { it.id == "_verification_code" }
            .map { field ->
                val value = inputValues[field.id].orEmpty().trim()
                // This return exits createSelectedOrder itself, not just the map lambda, so one
                // blank required value yields no order.
                if (field.isRequired && value.isBlank()) return null
                S7SHOrderField(field.id, field.label, value)
            }

        // Quantity is read only in QUANTITY mode; a non-numeric entry becomes null, which the
        // checks below reject.
        val quantity = if (service.orderMode == ServiceOrderMode.QUANTITY) {
            inputValues["quantity"]?.toLongOrNull()
        } else {
            null
        }
        if (service.orderMode == ServiceOrderMode.QUANTITY) {
            val minimum = service.minQuantity
            val maximum = service.maxQuantity
            if (quantity == null) return null
            if (minimum != null && quantity < minimum) return null
            if (maximum != null && quantity > maximum) return null
            // Quantity must land on a step counted from the minimum
            val step = service.quantityStep.coerceAtLeast(1)
            val base = minimum ?: 1L
            // Example: minimum 10, step 5 accepts 25 since 15 % 5 is 0 and rejects 27 since 17 % 5
            // is 2.
            if ((quantity - base) % step != 0L) return null
        }

        // The option must match the selected id and be available; otherwise OPTIONS mode rejects
        // the order.
        val option = if (service.orderMode == ServiceOrderMode.OPTIONS) {
            service.options.firstOrNull {
                it.id == selectedOptionId && it.isAvailable
            }
        } else {
            null
        }
        if (service.orderMode == ServiceOrderMode.OPTIONS && option == null) return null

        // Only CUSTOM_AMOUNT treats a null total as invalid; in other modes a missing price can
        // leave totalPrice null.
        val amount = when (service.orderMode) {
            ServiceOrderMode.QUANTITY -> quantity?.let { requested ->
                service.unitPrice?.times(requested)
            }
            ServiceOrderMode.OPTIONS -> option?.price
            ServiceOrderMode.DIRECT -> service.fixedPrice
            ServiceOrderMode.CUSTOM_AMOUNT -> calculateLocalCustomerAmountTotal(
                service = service,
                rawAmount = inputValues["_customer_amount"]
            )
        }
        if (service.orderMode == ServiceOrderMode.CUSTOM_AMOUNT && amount == null) return null

        val createdAt = System.currentTimeMillis()
        val currentSettings = SupportSettingsRepository.current
        val order = S7SHOrder(
            id = createOrderId(createdAt),
            categoryId = service.categoryId,
            serviceId = service.id,
            serviceTitle = service.title,
            serviceSubtitle = service.subtitle,
            orderMode = service.orderMode,
            quantity = quantity,
            quantityUnitLabel = service.quantityUnitLabel,
            selectedOptionId = option?.id,
            selectedOptionTitle = option?.title,
            fields = orderFields,
            totalPrice = amount,
            currency = if (service.orderMode == ServiceOrderMode.OPTIONS) {
                option?.currency ?: service.currency
            } else {
                service.currency
            },
            executionMode = option?.let {
                if (it.fulfillmentType == "automatic") ServiceExecutionMode.AUTOMATIC else ServiceExecutionMode.MANUAL
            } ?: service.executionMode,
            requiresContact = service.contactMode == ServiceContactMode.REQUIRED,
            contactMessage = service.contactMessage,
            status = S7SHOrderStatus.PENDING,
            supportDelayMinutes = currentSettings.delayMinutes.coerceAtLeast(0),
            supportContacts = currentSettings.contacts.filter { it.isEnabled },
            createdAtMillis = createdAt
        )

        _orders.value = listOf(order) + _orders.value
        return order
    }

    private fun calculateLocalCustomerAmountTotal(
        service: ServiceDetails,
        rawAmount: String?
    ): Double? {
        // The entered amount must parse as a decimal above zero, otherwise no total is produced.
        val originalAmount = rawAmount
            ?.trim()
            ?.toBigDecimalOrNull()
            ?.takeIf { it > BigDecimal.ZERO }
            ?: return null

        val minimum = service.customerAmountMin?.toBigDecimal()
        val maximum = service.customerAmountMax?.toBigDecimal()
        if (minimum != null && originalAmount < minimum) return null
        if (maximum != null && originalAmount > maximum) return null

        val fee = service.customerFeeValue.toBigDecimal()
        // Matched case-insensitively: "fixed" adds the fee as is, "percentage" adds amount × fee /
        // 100 at 12 decimals (200 at 2.5 gives 5), any other type adds nothing.
        val feeAmount = when (service.customerFeeType.lowercase()) {
            "fixed" -> fee
            "percentage" -> originalAmount
                .multiply(fee)
                .divide(BigDecimal("100"), 12, RoundingMode.HALF_UP)
            else -> BigDecimal.ZERO
        }
        return PersonalPricing.withCostExtra(
            originalAmount.add(feeAmount),
            originalAmount,
            service.customerMarkupBasisPoints,
            service.unverifiedCostMarkupBasisPoints
        ).toDouble()
    }

    /**
     * Uses the last 8 digits of the millisecond time, e.g. 123456789012 gives S7SH-56789012.
     */
    private fun createOrderId(now: Long): String {
        val suffix = now.toString().takeLast(8)
        return "S7SH-$suffix"
    }
}
