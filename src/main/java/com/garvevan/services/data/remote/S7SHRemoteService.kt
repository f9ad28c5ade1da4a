/*
 * Describes one purchasable service as plain immutable data, with no behaviour of its own. It
 * carries the service's identity, its price in two forms with currency settings, quantity limits,
 * packages, customer-entered amount options, the order form fields and fulfillment flags.
 * Properties with defaults, mostly labels, notes and feature flags, may be left out when
 * constructing; the rest must be supplied.
 */
package com.garvevan.services.data.remote

/**
 * As a data class, equality, hashing and copy cover every constructor property, including the
 * lists. Nothing here checks that price matches priceMinor or that minQuantity, maxQuantity and
 * quantityStep are consistent, so callers must not assume either.
 */
data class S7SHRemoteService(
    val purchaseSections: List<S7SHRemotePurchaseSection>? = null,
    val uidCheck: S7SHUidCheckConfig? = null,
    val beforeInstructions: String = "",
    val importantWarning: String = "",
    val id: Long,
    val categoryId: Long,
    val name: String,
    val slug: String,
    val description: String?,
    val imageUrl: String?,
    val iconKey: String,
    val price: String,
    val priceMinor: Long,
    val currency: String,
    val pricingMode: String,
    val quantityFieldLabel: String = "الكمية",
    val quantityLabel: String = "الشحن بالكمية",
    val offersLabel: String = "باقات العروض",
    val customerAmountEnabled: Boolean = false,
    val customerAmountAvailable: Boolean = false,
    val customerAmountLabel: String = "مبلغ مخصص",
    val customerAmountFieldLabel: String = "اكتب سعر العرض",
    val quantityPackages: Boolean = false,
    val quantityAvailable: Boolean = true,
    val packages: List<S7SHRemoteServicePackage>,
    val customerAmountMin: String?,
    val customerAmountMax: String?,
    val customerFeeType: String,
    val customerFeeValue: String,
    val customerMarkupBasisPoints: Int = 0,
    val unverifiedCostMarkupBasisPoints: Int = 0,
    val userDiscountBasisPoints: Int = 0,
    val currencyPrecision: Int = 2,
    val requiresVerificationCode: Boolean,
    val minQuantity: Long,
    val maxQuantity: Long,
    val quantityStep: Long,
    val displayOrder: Int,
    val isAvailable: Boolean,
    val fulfillmentType: String,
    val orderFields: List<S7SHRemoteOrderField>,
    val requiresCustomerContact: Boolean = false,
    val requiresCodeDuringExecution: Boolean = false,
    val customerContactNote: String = "",
    val specialRequestEnabled: Boolean = false,
    val requestKind: String = "standard",
    val requestSchemaHash: String = "",
    val executionCodeNote: String = "",
    val supportServiceEnabled: Boolean = false,
    val fastWindow: FastWindow? = null
)
