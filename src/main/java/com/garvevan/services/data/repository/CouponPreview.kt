package com.garvevan.services.data.repository

/**
 * Value object describing an accepted coupon: the subtotal, discount and
 * final amounts in minor units, together with the currency and its precision.
 */
data class CouponPreview(
    val code: String,
    val subtotalMinor: Long,
    val discountMinor: Long,
    val finalMinor: Long,
    val currency: String,
    val precision: Int,
)
