/*
 * Holds one service order as an immutable value: the chosen service and order mode, an optional
 * quantity or selected option, the entered fields, price, execution and contact settings, status
 * and support contacts.
 */
package com.garvevan.services.feature.orders

import com.garvevan.services.feature.service.ServiceExecutionMode
import com.garvevan.services.feature.service.ServiceOrderMode

/**
 * Only the id, category, service, titles, order mode and createdAtMillis are required; status
 * starts as PENDING and execution as MANUAL.
 */
data class S7SHOrder(
    val id: String,
    val categoryId: String,
    val serviceId: String,
    val serviceTitle: String,
    val serviceSubtitle: String,
    val orderMode: ServiceOrderMode,
    val quantity: Long? = null,
    val quantityUnitLabel: String = "",
    val selectedOptionId: String? = null,
    val selectedOptionTitle: String? = null,
    val fields: List<S7SHOrderField> = emptyList(),
    val totalPrice: Double? = null,
    val currency: String = "USD",
    val executionMode: ServiceExecutionMode = ServiceExecutionMode.MANUAL,
    val requiresContact: Boolean = false,
    val contactMessage: String = "",
    val status: S7SHOrderStatus = S7SHOrderStatus.PENDING,
    val supportDelayMinutes: Int = 15,
    val supportContacts: List<OrderSupportContact> = emptyList(),
    val createdAtMillis: Long
)
