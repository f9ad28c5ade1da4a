/*
 * Immutable in-app notification record as built from the server's notification JSON. Nullable
 * fields hold values the payload may leave out, and the last five fields have defaults.
 */
package com.garvevan.services.data.repository

data class S7SHInAppNotification(
    val id: Long,
    val title: String,
    val body: String,
    val type: String,
    val targetType: String?,
    val targetReference: String?,
    val couponCode: String?,
    val important: Boolean,
    val isRead: Boolean,
    val createdAt: String?,
    val eventKey: String,
    val presentationGroup: String,
    val walletAmountMinor: Long?,
    val walletCurrency: String?,
    val walletCredit: Boolean,
    val walletBeforeMinor: Long? = null,
    val walletAfterMinor: Long? = null,
    val attentionPrompt: Boolean = false,
    val customerName: String = "",
    val amountText: String? = null
)
