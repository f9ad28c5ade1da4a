/*
 * Holds everything shown and checked for one orderable service as a single immutable value:
 * identity, display text, quantity and custom-amount limits, pricing figures, contact and
 * verification requirements, input fields, options and availability. It has no logic of its own
 * beyond what a Kotlin data class generates, so any use of these fields happens in the code that
 * reads them.
 */
package com.garvevan.services.feature.service

import com.garvevan.services.data.remote.FastWindow
import com.garvevan.services.data.remote.S7SHUidCheckConfig

/**
 * Only id, remoteId, categoryId and title lack defaults, so a caller can build an instance from
 * those four and set the rest with named arguments or copy(). Nullable prices and quantity bounds
 * stay null unless a value is given, and the basis-point fields default to 0, where 250 basis
 * points means 2.5%. Generated equals and hashCode cover every property, lists included, so two
 * instances that differ only in notes are unequal.
 */
data class ServiceDetails(
    val requestKind: String = "standard",
    val requestSchemaHash: String = "",
    val purchaseSections: List<ServicePurchaseSection>? = null,
    val selectedSectionId: String? = null,
    val selectedSectionName: String = "",
    val selectedSectionDescription: String = "",
    val uidCheck: S7SHUidCheckConfig? = null,
    val beforeInstructions: String = "",
    val importantWarning: String = "",
    val id: String,
    val remoteId: Long,
    val categoryId: String,
    val title: String,
    val subtitle: String = "",
    val description: String = "",
    val imageUrl: String? = null,
    val iconKey: String = "apps",
    val quantityFieldLabel: String = "الكمية",
    val quantityLabel: String = "الشحن بالكمية",
    val offersLabel: String = "باقات العروض",
    val customerAmountEnabled: Boolean = false,
    val customerAmountAvailable: Boolean = false,
    val customerAmountLabel: String = "مبلغ مخصص",
    val customerAmountFieldLabel: String = "اكتب سعر العرض",
    val quantityPackages: Boolean = false,
    val quantityAvailable: Boolean = true,
    val orderMode: ServiceOrderMode = ServiceOrderMode.OPTIONS,
    val minQuantity: Long? = null,
    val maxQuantity: Long? = null,
    val quantityStep: Long = 1,
    val unitPrice: Double? = null,
    val quantityUnitLabel: String = "وحدة",
    val fixedPrice: Double? = null,
    val customerAmountMin: Double? = null,
    val customerAmountMax: Double? = null,
    val customerFeeType: String = "none",
    val customerFeeValue: Double = 0.0,
    val customerMarkupBasisPoints: Int = 0,
    val unverifiedCostMarkupBasisPoints: Int = 0,
    val userDiscountBasisPoints: Int = 0,
    val currencyPrecision: Int = 2,
    val requiresVerificationCode: Boolean = false,
    val requiresCustomerContact: Boolean = false,
    val requiresCodeDuringExecution: Boolean = false,
    val customerContactNote: String = "",
    val executionCodeNote: String = "",
    val currency: String = "USD",
    val inputFields: List<ServiceInputField> = emptyList(),
    val options: List<ServiceOption> = emptyList(),
    val contactMode: ServiceContactMode = ServiceContactMode.NONE,
    val contactMessage: String = "سيتم التواصل معك لإكمال تفاصيل تنفيذ الخدمة.",
    val executionMode: ServiceExecutionMode = ServiceExecutionMode.MANUAL,
    val notes: List<String> = emptyList(),
    val deliveryTime: String = "",
    val specialRequestEnabled: Boolean = false,
    val isAvailable: Boolean = true,
    val unavailableText: String = "غير متاح حالياً",
    val supportServiceEnabled: Boolean = false,
    val fastWindow: FastWindow? = null
)
