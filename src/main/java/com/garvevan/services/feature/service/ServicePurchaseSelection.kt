/*
 * Derives purchase-specific copies of ServiceDetails: which order modes a service offers, a copy
 * narrowed to one mode or one remote section, whether a user's selection is available, and the
 * input map sent when ordering. withPurchaseSections turns remote rows into sections, and each
 * section holds a full ServiceDetails copy already narrowed by forPurchaseMode. Once sections
 * exist, forSection and forSelection work from those sections instead of the modes.
 * purchaseChoices produces ids that forSection accepts back. Each narrowing step returns a copy
 * and signals failure with isAvailable = false rather than throwing.
 */
package com.garvevan.services.feature.service

import com.garvevan.services.data.remote.S7SHRemoteOrderField
import com.garvevan.services.data.remote.S7SHRemotePurchaseSection

/**
 * The primary orderMode always comes first. OPTIONS is added only alongside QUANTITY with
 * quantityPackages, and CUSTOM_AMOUNT only when enabled and not already primary, so no mode
 * repeats; QUANTITY with both flags gives [QUANTITY, OPTIONS, CUSTOM_AMOUNT].
 */
fun ServiceDetails.purchaseModes(): List<ServiceOrderMode> =
    buildList {
        add(orderMode)
        if (quantityPackages && orderMode == ServiceOrderMode.QUANTITY) add(ServiceOrderMode.OPTIONS)
        if (customerAmountEnabled && orderMode != ServiceOrderMode.CUSTOM_AMOUNT) add(ServiceOrderMode.CUSTOM_AMOUNT)
    }

fun ServiceDetails.forPurchaseMode(mode: ServiceOrderMode): ServiceDetails {
    // A mode that purchaseModes does not offer yields an unavailable copy, with everything else
    // unchanged.
    if (mode !in purchaseModes()) return copy(isAvailable = false)
    if (mode == ServiceOrderMode.CUSTOM_AMOUNT) {
        // Reuses an existing amount field or builds a DECIMAL one, then puts it first in the list
        // so it appears exactly once.
        val amountField = inputFields.firstOrNull { it.id == "_customer_amount" }
            ?: ServiceInputField(
                id = "_customer_amount",
                label = customerAmountFieldLabel,
                placeholder = customerAmountFieldLabel,
                type = ServiceInputType.DECIMAL,
                maxLength = 40,
                helperText = "أدخل المبلغ المطلوب؛ يظهر الإجمالي مع ربح الخدمة قبل التأكيد.",
            )
        // Custom amounts always run manually. Availability also requires customerAmountAvailable
        // unless custom amount is already the primary mode.
        return copy(
            orderMode = ServiceOrderMode.CUSTOM_AMOUNT,
            executionMode = ServiceExecutionMode.MANUAL,
            isAvailable = isAvailable && (orderMode == ServiceOrderMode.CUSTOM_AMOUNT || customerAmountAvailable),
            inputFields = listOf(amountField) + inputFields.filterNot { it.id == "_customer_amount" },
        )
    }
    // DIRECT takes the else branch and shares the quantity flag; OPTIONS needs only one available
    // option.
    val availableForMode = isAvailable && when (mode) {
        ServiceOrderMode.QUANTITY -> quantityAvailable
        ServiceOrderMode.OPTIONS -> options.any(ServiceOption::isAvailable)
        else -> quantityAvailable
    }
    return copy(
        orderMode = mode,
        isAvailable = availableForMode,
        inputFields = inputFields.filterNot { it.id == "_customer_amount" },
    )
}

fun ServiceDetails.forSelection(
    packageId: String?,
    inputs: Map<String, String> = emptyMap(),
): ServiceDetails {
    val sections = purchaseSections
    if (sections != null) {
        // With sections, a missing "_section_id" input fails before any section is looked up.
        val sectionId = inputs["_section_id"] ?: return copy(isAvailable = false)
        val selected = forSection(sectionId)
        if (selected.orderMode == ServiceOrderMode.OPTIONS) {
            // packageId takes priority over the "_section_option_id" input, but giving both with
            // different values fails. For example, "a" against "b" is unavailable, while a null
            // packageId with input "b" checks option "b".
            val optionId = if (packageId == null) inputs["_section_option_id"] else packageId
            if (packageId != null && inputs["_section_option_id"] != null && packageId != inputs["_section_option_id"]) {
                return selected.copy(isAvailable = false)
            }
            return selected.copy(
                isAvailable = selected.isAvailable &&
                    selected.options.any { it.id == optionId && it.isAvailable } &&
                    !inputs.containsKey("_customer_amount"),
            )
        }
        // Non-package sections reject any option id. The amount input must be present exactly when
        // the section is custom amount, so a QUANTITY section with an amount input compares false
        // == true and fails.
        if (packageId != null || inputs.containsKey("_section_option_id")) return selected.copy(isAvailable = false)
        return if ((selected.orderMode == ServiceOrderMode.CUSTOM_AMOUNT) == inputs.containsKey("_customer_amount")) selected else selected.copy(isAvailable = false)
    }
    // Without sections, an amount input outranks a packageId, which in turn outranks the primary
    // mode.
    val targetMode = when {
        inputs.containsKey("_customer_amount") -> ServiceOrderMode.CUSTOM_AMOUNT
        packageId != null -> ServiceOrderMode.OPTIONS
        else -> orderMode
    }
    val primaryMode = forPurchaseMode(targetMode)
    if (targetMode == ServiceOrderMode.CUSTOM_AMOUNT && packageId != null) return primaryMode.copy(isAvailable = false)
    // Options are checked only when a packageId is given, so a primary OPTIONS service with no
    // packageId is returned unchanged.
    if (targetMode == ServiceOrderMode.OPTIONS && packageId != null) {
        return primaryMode.copy(isAvailable = primaryMode.isAvailable && options.any { it.id == packageId && it.isAvailable })
    }
    return primaryMode
}

/**
 * Call this on the copy returned by forSelection or forSection, because orderMode and
 * selectedSectionId decide what is kept.
 */
fun ServiceDetails.purchasePayload(inputs: Map<String, String>, optionId: String? = null): Map<String, String> {
    val knownFields = inputFields.map(ServiceInputField::id).toSet()
    // Quantity and section keys are always stripped. The amount survives only in CUSTOM_AMOUNT
    // mode, and "_uid_receipt" only when uidCheck is set.
    return inputs.filter { (id, value) ->
        id != "quantity" && id != "_section_id" && id != "_section_option_id" &&
            (id != "_customer_amount" || orderMode == ServiceOrderMode.CUSTOM_AMOUNT) &&
            (
                id in knownFields ||
                    id == "_requires_contact" || id == "_verification_code" ||
                    (id == "_customer_amount" && orderMode == ServiceOrderMode.CUSTOM_AMOUNT) ||
                    (id == "_uid_receipt" && uidCheck != null)
                )
    }.toMutableMap().apply {
        // The section id comes from the copy's own selection, not from the caller's inputs.
        selectedSectionId?.let { put("_section_id", it) }
        // The option id is sent only when it does not parse as a Long: "pkg-1" is added, "42" is
        // not.
        if (selectedSectionId != null && orderMode == ServiceOrderMode.OPTIONS && optionId != null && optionId.toLongOrNull() == null) {
            put("_section_option_id", optionId)
        }
    }
}

/**
 * Mode choices use the enum name as their id, which forSection resolves back, and they are always
 * marked available.
 */
fun ServiceDetails.purchaseChoices(): List<ServicePurchaseChoice> = purchaseSections?.map {
    ServicePurchaseChoice(it.id, it.name, it.settings.orderMode, it.settings.isAvailable)
} ?: purchaseModes().map { mode ->
    ServicePurchaseChoice(
        id = mode.name,
        name = when (mode) {
            ServiceOrderMode.QUANTITY -> quantityLabel
            ServiceOrderMode.OPTIONS -> offersLabel
            ServiceOrderMode.CUSTOM_AMOUNT -> customerAmountLabel
            ServiceOrderMode.DIRECT -> "طلب مباشر"
        },
        mode = mode,
        available = true,
    )
}

fun ServiceDetails.forSection(id: String): ServiceDetails {
    // Without sections, the id is read as a mode name, falling back to the primary mode when it
    // matches none.
    if (purchaseSections == null) return forPurchaseMode(ServiceOrderMode.entries.firstOrNull { it.name == id } ?: orderMode)
    // An unknown section id also clears the options so nothing can be picked.
    val section = purchaseSections?.firstOrNull { it.id == id }
        ?: return copy(isAvailable = false, options = emptyList())
    // The receiver's own availability still applies, and purchaseSections is nulled so the result
    // is never re-sectioned.
    return section.settings.copy(
        purchaseSections = null,
        selectedSectionId = section.id,
        selectedSectionName = section.name,
        selectedSectionDescription = section.description,
        isAvailable = isAvailable && section.settings.isAvailable,
    )
}

/**
 * Each section starts as a copy of the receiver, so values such as currency come from the parent.
 * "fixed" and unknown types map to DIRECT, but only the four listed types can be available.
 */
fun ServiceDetails.withPurchaseSections(rows: List<S7SHRemotePurchaseSection>?): ServiceDetails =
    if (rows == null) this else copy(purchaseSections = rows.map { row ->
        val mode = when (row.type) {
            "quantity" -> ServiceOrderMode.QUANTITY
            "package" -> ServiceOrderMode.OPTIONS
            "customer_amount" -> ServiceOrderMode.CUSTOM_AMOUNT
            else -> ServiceOrderMode.DIRECT
        }
        // Row fields are sorted by displayOrder; a row without fields inherits the parent's
        // fields.
        val fields = row.orderFields?.sortedBy { it.displayOrder }?.map(::toServiceInputField) ?: inputFields
        // The single price string fills both fixedPrice and unitPrice. Because quantityPackages is
        // false, purchaseModes returns only the row's mode, so the final forPurchaseMode call just
        // adjusts that mode and re-adds the amount field for custom amount rows.
        ServicePurchaseSection(
            id = row.id,
            name = row.name,
            description = row.description,
            settings = copy(
            purchaseSections = null,
            selectedSectionId = row.id,
            orderMode = mode,
            inputFields = fields.filterNot { it.id == "_customer_amount" },
            customerAmountFieldLabel = row.amountLabel,
            fixedPrice = row.price.toDoubleOrNull(),
            unitPrice = row.price.toDoubleOrNull(),
            minQuantity = row.minQuantity,
            maxQuantity = row.maxQuantity,
            quantityFieldLabel = row.quantityFieldLabel,
            quantityStep = row.quantityStep,
            quantityPackages = false,
            customerAmountEnabled = mode == ServiceOrderMode.CUSTOM_AMOUNT,
            customerAmountAvailable = row.isAvailable,
            customerAmountMin = row.amountMin?.toDoubleOrNull(),
            customerAmountMax = row.amountMax?.toDoubleOrNull(),
            customerFeeType = row.feeType,
            customerFeeValue = row.feeValue.toDoubleOrNull() ?: 0.0,
            customerMarkupBasisPoints = row.markupBasisPoints,
            unverifiedCostMarkupBasisPoints = row.unverifiedCostMarkupBasisPoints,
            quantityAvailable = row.isAvailable,
            options = row.packages.map { option ->
                ServiceOption(
                    id = option.id,
                    title = option.name,
                    subtitle = option.description.orEmpty(),
                    price = option.price.toDoubleOrNull() ?: 0.0,
                    currency = currency,
                    fulfillmentType = option.fulfillmentType,
                    groupLabel = option.groupLabel,
                    isAvailable = option.isAvailable,
                )
            },
            executionMode = if (row.fulfillmentType == "automatic") ServiceExecutionMode.AUTOMATIC else ServiceExecutionMode.MANUAL,
            isAvailable = row.isAvailable && row.type in listOf("fixed", "quantity", "customer_amount", "package"),
        ).forPurchaseMode(mode))
    })

/**
 * Type matching ignores case and unknown types become TEXT; a null placeholder or help text
 * becomes empty.
 */
fun toServiceInputField(field: S7SHRemoteOrderField): ServiceInputField = ServiceInputField(
    id = field.key,
    label = field.label,
    placeholder = field.placeholder.orEmpty(),
    type = when (field.type.lowercase()) {
        "textarea" -> ServiceInputType.MULTILINE
        "select" -> ServiceInputType.SELECT
        "phone" -> ServiceInputType.PHONE
        "decimal" -> ServiceInputType.DECIMAL
        "number" -> ServiceInputType.NUMBER
        "email" -> ServiceInputType.EMAIL
        else -> ServiceInputType.TEXT
    },
    isRequired = field.required,
    minLength = field.minLength,
    maxLength = field.maxLength,
    helperText = field.helpText.orEmpty(),
    options = field.options,
    optionLabels = field.optionLabels,
)
