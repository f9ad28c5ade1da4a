package com.garvevan.services.feature.wallet

/** حركة في سجل المحفظة مع الرصيد بعدها. */
data class WalletEntry(
    val reference: String,
    val type: String,
    val label: String,
    val amount: Long,
    val delta: Long,
    val heldDelta: Long,
    val date: String,
    val after: Long,
    val status: String = "posted",
    val statusLabel: String = "مسجلة"
)
