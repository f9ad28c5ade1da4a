/*
 * Holds one purchasable section as received from a remote source, with its price, quantity limits,
 * amount bounds, fee and markup settings, and the packages it offers. Callers may omit orderFields
 * and uidCheck, which then stay null, and unverifiedCostMarkupBasisPoints, which then is 0.
 */
package com.garvevan.services.data.remote

/**
 * Price, fee and amount bounds are kept as strings and markups as basis-point integers, and
 * nothing here parses or range-checks them.
 */
data class S7SHRemotePurchaseSection(
    val id: String,
    val name: String,
    val type: String,
    val description: String,
    val isAvailable: Boolean,
    val fulfillmentType: String,
    val price: String,
    val minQuantity: Long,
    val maxQuantity: Long,
    val quantityStep: Long,
    val quantityFieldLabel: String,
    val amountLabel: String,
    val amountMin: String?,
    val amountMax: String?,
    val feeType: String,
    val feeValue: String,
    val unverifiedCostMarkupBasisPoints: Int = 0,
    val markupBasisPoints: Int,
    val packages: List<S7SHRemoteServicePackage>,
    val orderFields: List<S7SHRemoteOrderField>? = null,
    val uidCheck: S7SHUidCheckConfig? = null
)
