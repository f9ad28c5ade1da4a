/*
 * Support settings: a delay in minutes, fifteen by default, plus contacts.
 */
package com.garvevan.services.feature.orders

data class OrderSupportSettings(
    val delayMinutes: Int = 15,
    val contacts: List<OrderSupportContact> = emptyList()
)
