/*
 * One support contact entry; contacts are enabled unless stated otherwise.
 */
package com.garvevan.services.feature.orders

data class OrderSupportContact(
    val type: SupportContactType,
    val label: String,
    val target: String,
    val isEnabled: Boolean = true
)
