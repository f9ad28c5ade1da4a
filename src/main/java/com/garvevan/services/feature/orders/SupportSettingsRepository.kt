/*
 * Provides one fixed support settings value, built when the object is first accessed, with
 * WhatsApp and Telegram contacts.
 */
package com.garvevan.services.feature.orders

object SupportSettingsRepository {
    /**
     * The first argument, 15, equals the default supportDelayMinutes on S7SHOrder.
     */
    val current: OrderSupportSettings = OrderSupportSettings(
        15,
        listOf(
            OrderSupportContact(SupportContactType.WHATSAPP, "واتساب", ""),
            OrderSupportContact(SupportContactType.TELEGRAM, "تيليجرام", "")
        )
    )
}
