/*
 * Turns decoded JSON from the remote API into the app's S7SH remote model objects: users with
 * wallets, categories, services with their pricing and purchase sections, orders, and wallet
 * transactions. The list parsers take a possibly null JSONArray, skip entries that are not
 * objects, and hand each object to the matching single-item parser. The item parsers read every
 * key with org.json opt accessors, so missing keys become defaults rather than errors. A few
 * required keys are read with getString instead, and those throw JSONException when absent,
 * aborting the whole item. Two private helpers turn absent, JSON-null or blank values into Kotlin
 * null, and order parsing asks CompletionLinkPolicy whether a completion link may be shown.
 */
package com.garvevan.services.data.remote

import com.garvevan.services.core.links.CompletionLinkPolicy
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton; each parser depends only on its argument, so calls need no order.
 */
internal object S7SHApiParsers {
    /**
     * Maps a user object, nesting the wallet parser when a "wallet" object is present.
     * customerNumber and registrationAccessAllowed are null when the key is missing or JSON null,
     * because optLong and optBoolean alone would report 0 and false. identityVerified is true only
     * when "identity_verification" is an object whose "level" is 2; a missing level defaults to 1,
     * so an object without it reads as unverified.
     */
    fun user(json: JSONObject): S7SHRemoteUser =
        S7SHRemoteUser(
            id = json.optLong("id"),
            customerNumber = json.optLong("customer_number").takeIf { json.has("customer_number") && !json.isNull("customer_number") },
            name = json.optString("name"),
            email = json.optNullableString("email").orEmpty(),
            phone = json.optNullableString("phone"),
            phoneCountryIso = json.optNullableString("phone_country_iso"),
            registrationAccessAllowed = json.optBoolean("registration_access_allowed").takeIf { json.has("registration_access_allowed") && !json.isNull("registration_access_allowed") },
            registrationMethod = json.optNullableString("registration_method"),
            identityVerified = json.optJSONObject("identity_verification")?.optInt("level", 1) == 2,
            accountStatus = json.optString("account_status", "active"),
            emailVerified = json.optBoolean("email_verified"),
            emailVerifiedAt = json.optNullableString("email_verified_at"),
            phoneVerified = json.optBoolean("phone_verified"),
            isActive = json.optBoolean("is_active", true),
            mustChangePassword = json.optBoolean("must_change_password"),
            termsAcceptedAt = json.optNullableString("terms_accepted_at"),
            createdAt = json.optNullableString("created_at"),
            lastLoginAt = json.optNullableString("last_login_at"),
            wallet = json.optJSONObject("wallet")?.let(::wallet),
        )

    /**
     * Balances are kept in integer minor units as sent; no sum check is made between available,
     * held and total, and missing amounts read as 0.
     */
    fun wallet(json: JSONObject): S7SHRemoteWallet =
        S7SHRemoteWallet(
            currency = json.optString("currency", "USD"),
            availableBalanceMinor = json.optLong("available_balance_minor"),
            heldBalanceMinor = json.optLong("held_balance_minor"),
            totalBalanceMinor = json.optLong("total_balance_minor"),
        )

    /**
     * A missing "show_on_home" counts as shown; a missing display order sorts as 0.
     */
    fun category(json: JSONObject): S7SHRemoteCategory =
        S7SHRemoteCategory(
            id = json.optLong("id"),
            name = json.optString("name"),
            slug = json.optString("slug"),
            description = json.optNullableString("description"),
            imageUrl = json.optNullableString("image_url"),
            iconKey = json.optString("icon_key", "apps"),
            showOnHome = json.optBoolean("show_on_home", true),
            displayOrder = json.optInt("display_order"),
        )

    /**
     * Builds a service in three passes (top-level packages, purchase sections, fast window and uid
     * check) and then assembles them with the flat fields. Parsing fails with JSONException if any
     * purchase section lacks "id", "name" or "type", or any section package lacks "name", since
     * those use getString.
     */
    fun service(json: JSONObject): S7SHRemoteService {
        // pricing can be null; every read from it below is null-safe and falls back to a default.
        val pricing = json.optJSONObject("pricing")
        val customerAmount = pricing?.optJSONObject("customer_amount")
        // Top-level packages are read leniently: missing names become empty and missing
        // "is_available" means available.
        val packages = buildList {
            val packageArray = pricing?.optJSONArray("packages")
            if (packageArray != null) {
                for (i in 0 until packageArray.length()) {
                    // Entries that are not JSON objects are skipped rather than failing the list.
                    val item = packageArray.optJSONObject(i) ?: continue
                    add(
                        S7SHRemoteServicePackage(
                            id = item.optString("id"),
                            name = item.optString("name"),
                            groupLabel = item.optNullableString("group_label").orEmpty(),
                            description = item.optNullableString("description"),
                            value = item.optNullableString("value"),
                            price = item.optString("price", "0"),
                            fulfillmentType = item.optString("fulfillment_type", "manual"),
                            isAvailable = item.optBoolean("is_available", true),
                        ),
                    )
                }
            }
        }
        // purchaseSections stays null when the key is absent, which differs from an empty list
        // when the array is present but empty.
        val purchaseSections = json.optJSONArray("purchase_sections")?.let { array ->
            buildList {
                for (i in 0 until array.length()) {
                    val section = array.optJSONObject(i) ?: continue
                    // Per-section amount settings come from the section's own "customer_amount"
                    // object; without it, default label, "none" fee type and "0" fee value are
                    // used.
                    val sectionCustomerAmount = section.optJSONObject("customer_amount")
                    val sectionPackages = section.optJSONArray("packages")
                    // Unlike the service itself, a section missing "is_available" counts as
                    // unavailable, and its packages go through toRemotePackages, which also
                    // defaults to unavailable.
                    add(
                        S7SHRemotePurchaseSection(
                            id = section.getString("id"),
                            name = section.getString("name"),
                            type = section.getString("type"),
                            description = section.optString("description"),
                            isAvailable = section.optBoolean("is_available", false),
                            fulfillmentType = section.optString("fulfillment_type", "manual"),
                            price = section.optString("price", "0"),
                            minQuantity = section.optLong("min_quantity", 1),
                            maxQuantity = section.optLong("max_quantity", 1),
                            quantityStep = section.optLong("quantity_step", 1),
                            quantityFieldLabel = section.optString("quantity_field_label", "الكمية"),
                            amountLabel = sectionCustomerAmount?.optString("label", "أدخل المبلغ") ?: "أدخل المبلغ",
                            amountMin = sectionCustomerAmount?.optNullableString("min"),
                            amountMax = sectionCustomerAmount?.optNullableString("max"),
                            feeType = sectionCustomerAmount?.optString("fee_type", "none") ?: "none",
                            feeValue = sectionCustomerAmount?.optString("fee_value", "0") ?: "0",
                            unverifiedCostMarkupBasisPoints = section.optInt("unverified_cost_markup_basis_points", 0),
                            markupBasisPoints = section.optInt("customer_markup_basis_points", 0),
                            packages = sectionPackages.toRemotePackages(),
                            orderFields = section.optJSONArray("order_fields")?.toOrderFields(),
                            uidCheck = section.optJSONObject("uid_check")?.let { uid ->
                                S7SHUidCheckConfig(
                                    idField = uid.optString("id_field"),
                                    requiresZone = uid.optBoolean("requires_zone", false),
                                    zoneField = uid.optNullableString("zone_field"),
                                )
                            },
                        ),
                    )
                }
            }
        }
        // opens_at becomes null only when the key holds JSON null; a missing key gives optLong's
        // 0.
        val fastWindow = json.optJSONObject("fast_order_window")?.let { window ->
            FastWindow(
                open = window.optBoolean("open", false),
                mode = window.optString("mode", "closed"),
                serverTime = window.optLong("server_time"),
                opensAt = window.optLong("opens_at").takeIf { !window.isNull("opens_at") },
            )
        }
        // The uid check is dropped when "id_field" is blank or missing, so a non-null config
        // always has an id field. Section-level uid checks above have no such filter.
        val uidCheck = json.optJSONObject("uid_check")?.let { uid ->
            val idField = uid.optString("id_field")
            // zoneField is kept even when requiresZone is false; consumers decide whether to use
            // it.
            if (idField.isBlank()) null else S7SHUidCheckConfig(
                idField = idField,
                requiresZone = uid.optBoolean("requires_zone", false),
                zoneField = uid.optNullableString("zone_field"),
            )
        }
        // pricingMode prefers pricing.mode and otherwise derives from max_quantity, e.g. max 5
        // with no mode gives "quantity", max 1 gives "fixed". customerAmountAvailable is false
        // with no customer_amount object but true when the object lacks "is_available". The user
        // discount is clamped to 0..10000 (12000 becomes 10000), precision to 0..6, and a quantity
        // step of 0 becomes 1. supportServiceEnabled falls back to is_available, defaulting false
        // here although isAvailable defaults true. Blank label strings fall back to the fixed
        // default labels.
        return S7SHRemoteService(
            id = json.optLong("id"),
            categoryId = json.optLong("category_id"),
            name = json.optString("name"),
            slug = json.optString("slug"),
            description = json.optNullableString("description"),
            imageUrl = json.optNullableString("image_url"),
            iconKey = json.optString("icon_key", "apps"),
            price = json.optString("price", "0"),
            priceMinor = json.optLong("price_minor"),
            currency = json.optString("currency", "USD"),
            pricingMode = (if (json.optLong("max_quantity", 1) > 1) "quantity" else "fixed").let { pricing?.optString("mode", it) ?: it },
            quantityFieldLabel = pricing?.optNullableString("quantity_field_label")?.trim().orEmpty().ifBlank { "الكمية" },
            quantityLabel = pricing?.optNullableString("quantity_label")?.trim().orEmpty().ifBlank { "الشحن بالكمية" },
            offersLabel = pricing?.optNullableString("offers_label")?.trim().orEmpty().ifBlank { "باقات العروض" },
            customerAmountEnabled = pricing?.optBoolean("customer_amount_enabled", false) ?: false,
            customerAmountAvailable = customerAmount?.optBoolean("is_available", true) ?: false,
            customerAmountLabel = pricing?.optNullableString("customer_amount_label") ?: "مبلغ مخصص",
            customerAmountFieldLabel = customerAmount?.optNullableString("label") ?: "اكتب سعر العرض",
            quantityPackages = pricing?.optBoolean("quantity_packages", false) ?: false,
            quantityAvailable = pricing?.optBoolean("quantity_available", true) ?: true,
            packages = packages,
            customerAmountMin = customerAmount?.optNullableString("min"),
            customerAmountMax = customerAmount?.optNullableString("max"),
            customerFeeType = customerAmount?.optString("fee_type", "none") ?: "none",
            customerFeeValue = customerAmount?.optString("fee_value", "0") ?: "0",
            customerMarkupBasisPoints = pricing?.optInt("customer_markup_basis_points", 0) ?: 0,
            unverifiedCostMarkupBasisPoints = pricing?.optInt("unverified_cost_markup_basis_points", 0) ?: 0,
            userDiscountBasisPoints = pricing?.optInt("user_discount_basis_points", 0)?.coerceIn(0, 10_000) ?: 0,
            currencyPrecision = pricing?.optInt("currency_precision", 2)?.coerceIn(0, 6) ?: 2,
            requiresVerificationCode = customerAmount?.optBoolean("requires_verification_code", false) ?: false,
            minQuantity = json.optLong("min_quantity", 1),
            maxQuantity = json.optLong("max_quantity", 1),
            quantityStep = json.optLong("quantity_step", 1).coerceAtLeast(1),
            displayOrder = json.optInt("display_order"),
            isAvailable = json.optBoolean("is_available", true),
            fulfillmentType = json.optString("fulfillment_type", "manual"),
            orderFields = json.optJSONArray("order_fields").toOrderFields(),
            requiresCustomerContact = json.optBoolean("requires_customer_contact"),
            requiresCodeDuringExecution = json.optBoolean("requires_code_during_execution"),
            customerContactNote = json.optString("customer_contact_note"),
            specialRequestEnabled = json.optBoolean("special_request_enabled", false),
            requestKind = json.optString("request_kind", "standard"),
            requestSchemaHash = json.optString("request_schema_hash", ""),
            executionCodeNote = json.optString("execution_code_note"),
            supportServiceEnabled = json.optBoolean("support_service_enabled", json.optBoolean("is_available", false)),
            fastWindow = fastWindow,
            uidCheck = uidCheck,
            beforeInstructions = json.optJSONObject("instructions")?.optNullableString("before_order").orEmpty(),
            importantWarning = json.optJSONObject("instructions")?.optNullableString("warning").orEmpty(),
            purchaseSections = purchaseSections,
        )
    }

    /**
     * Parses an order, merging submitted fields from either object or array form into one ordered
     * map and checking the completion link against the order status.
     */
    fun order(json: JSONObject): S7SHRemoteOrder {
        // A missing service object is replaced by an empty one, so the nested service gets id 0,
        // empty names and the default icon.
        val service = json.optJSONObject("service") ?: JSONObject()
        // linkedMapOf keeps fields in insertion order, which matches the server's key or array
        // order for display.
        val fields = linkedMapOf<String, String>()
        // Object form maps each key straight to its text value.
        val fieldsObject = json.optJSONObject("submitted_fields")
        if (fieldsObject != null) {
            val keys = fieldsObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                fields[key] = fieldsObject.optString(key)
            }
        }
        
        // Array form: optJSONObject and optJSONArray on the same key cannot both succeed, so only
        // one branch fills the map.
        val fieldsArray = json.optJSONArray("submitted_fields")
        if (fieldsArray != null) {
            for (i in 0 until fieldsArray.length()) {
                val item = fieldsArray.optJSONObject(i) ?: continue
                var label = item.optString("label")
                // Missing label falls back to the item's key, then to a fixed default text.
                if (label.isBlank()) label = item.optString("key", "بيانات الطلب")
                // Duplicate labels get a 1-based array position suffix, e.g. a second "Phone" at
                // index 2 becomes "Phone (3)", so earlier entries are not overwritten.
                if (fields.containsKey(label)) {
                    label = "$label (${i + 1})"
                }
                // org.json renders a JSON null value as the text "null"; that is turned into an
                // empty string.
                val value = item.optString("value").takeIf { it != "null" }.orEmpty()
                fields[label] = value
            }
        }

        // The link is read only when "completion_link" is an object; label and url are trimmed
        // before the policy check.
        val completionLinkJson = json.optJSONObject("completion_link")
        val completionLink = completionLinkJson?.let {
            val label = it.optString("label").trim()
            val url = it.optString("url").trim()
            val icon = it.optString("icon")
            // The policy receives the raw order status alongside the link; the link is kept only
            // when it returns true.
            if (
                CompletionLinkPolicy.allowed(
                    json.optString("status"),
                    label,
                    url,
                    icon,
                )
            ) {
                S7SHCompletionLink(
                    label = label,
                    url = url,
                    icon = icon,
                )
            } else {
                // A rejected link is dropped entirely rather than partly shown.
                null
            }
        }
        val executionResultArray = json.optJSONArray("execution_result")
        val executionResult = if (executionResultArray != null) {
            // Non-string entries are converted to text by optString, and blank ones are removed.
            List(executionResultArray.length()) { index -> executionResultArray.optString(index) }
                .filter { it.isNotBlank() }
        } else {
            emptyList()
        }

        // Public status and its label fall back to the internal ones when absent. Coupon discount
        // is 0 with no coupon, and source is "app" when missing or blank. Follow-up text and url
        // drop the literal "null" text that JSON nulls produce.
        return S7SHRemoteOrder(
            id = json.optLong("id"),
            reference = json.optString("reference"),
            status = json.optString("status"),
            statusLabel = json.optString("status_label"),
            publicStatus = json.optString("public_status", json.optString("status")),
            publicStatusLabel = json.optString("public_status_label", json.optString("status_label")),
            service = S7SHRemoteOrderService(
                id = service.optLong("id"),
                name = service.optString("name"),
                categoryName = service.optString("category_name"),
                iconKey = service.optString("icon_key", "apps"),
            ),
            packageName = json.optJSONObject("package")?.optNullableString("name"),
            quantity = json.optLong("quantity"),
            unitPriceMinor = json.optLong("unit_price_minor"),
            subtotalMinor = json.optLong("subtotal_minor"),
            discountMinor = json.optLong("discount_minor"),
            couponCode = json.optJSONObject("coupon")?.optNullableString("code"),
            couponDiscountMinor = json.optJSONObject("coupon")?.optLong("discount_minor") ?: 0,
            totalMinor = json.optLong("total_minor"),
            currency = json.optString("currency", "USD"),
            submittedFields = fields,
            createdAt = json.optNullableString("created_at"),
            completedAt = json.optNullableString("completed_at"),
            cancelledAt = json.optNullableString("cancelled_at"),
            providerResults = List(json.optJSONArray("provider_result")?.length() ?: 0) {
                // The provider_result array is looked up again for each element; blank results are
                // filtered out below.
                json.optJSONArray("provider_result")?.optString(it).orEmpty()
            }.filter { it.isNotBlank() },
            providerMessage = json.optNullableString("provider_message"),
            providerStatus = json.optNullableString("provider_status"),
            providerOrderId = json.optNullableString("provider_order_id"),
            conversationOpen = json.optBoolean("conversation_open"),
            codeResponseStatus = json.optString("code_response_status", ""),
            codeRequested = json.optBoolean("code_requested"),
            accountIdentifier = json.optNullableString("account_identifier"),
            completionLink = completionLink,
            source = json.optNullableString("source") ?: "app",
            merchantOrderRef = json.optNullableString("merchant_order_ref"),
            merchantItemRef = json.optNullableString("merchant_item_ref"),
            playerName = json.optNullableString("player_name"),
            shareText = json.optNullableString("share_text").orEmpty(),
            executionResults = executionResult,
            followupText = json.optJSONObject("followup")?.optString("text").takeIf { it != "null" }.orEmpty(),
            followupUrl = json.optJSONObject("followup")?.optString("url").takeIf { it != "null" }.orEmpty(),
            followupHasImage = json.optJSONObject("followup")?.optBoolean("has_image") ?: false,
            followupVersion = json.optJSONObject("followup")?.optString("version") ?: "",
            afterInstructions = json.optNullableString("after_order_instructions").orEmpty(),
            supportRemainingSeconds = json.optJSONObject("support")?.optLong("remaining_seconds", 0) ?: 0,
        )
    }

    /**
     * Amounts are signed minor units taken as sent; availableAfterMinor is the server's figure and
     * is not recomputed here.
     */
    fun walletTransaction(json: JSONObject): S7SHRemoteWalletTransaction =
        S7SHRemoteWalletTransaction(
            reference = json.optString("reference"),
            type = json.optString("type"),
            typeLabel = json.optString("type_label"),
            amountMinor = json.optLong("amount_minor"),
            availableAfterMinor = json.optLong("available_after_minor"),
            reason = json.optNullableString("reason"),
            createdAt = json.optNullableString("created_at"),
        )

    /**
     * Null input yields an empty list; non-object elements are skipped. The other list parsers
     * below follow the same pattern.
     */
    fun categories(array: JSONArray?): List<S7SHRemoteCategory> =
        buildList {
            if (array == null) return@buildList
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { add(category(it)) }
            }
        }

    /**
     * An exception from service() for one malformed element propagates and discards the whole
     * list.
     */
    fun services(array: JSONArray?): List<S7SHRemoteService> =
        buildList {
            if (array == null) return@buildList
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { add(service(it)) }
            }
        }

    /**
     * Order entries map one-to-one except for skipped non-objects, keeping server order.
     */
    fun orders(array: JSONArray?): List<S7SHRemoteOrder> =
        buildList {
            if (array == null) return@buildList
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { add(order(it)) }
            }
        }

    /**
     * Transactions are kept in array order; no sorting by date is done.
     */
    fun walletTransactions(array: JSONArray?): List<S7SHRemoteWalletTransaction> =
        buildList {
            if (array == null) return@buildList
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { add(walletTransaction(it)) }
            }
        }

    /**
     * Section-level packages: unlike top-level ones, "name" is required via getString, and a
     * missing "is_available" means unavailable.
     */
    private fun JSONArray?.toRemotePackages(): List<S7SHRemoteServicePackage> =
        buildList {
            // Extension on a nullable receiver so callers can pass optJSONArray results directly.
            if (this@toRemotePackages == null) return@buildList
            for (i in 0 until length()) {
                val item = optJSONObject(i) ?: continue
                add(
                    S7SHRemoteServicePackage(
                        id = item.optString("id"),
                        name = item.getString("name"),
                        groupLabel = item.optNullableString("group_label").orEmpty(),
                        description = item.optNullableString("description"),
                        value = item.optNullableString("value"),
                        price = item.optString("price", "0"),
                        fulfillmentType = item.optString("fulfillment_type", "manual"),
                        isAvailable = item.optBoolean("is_available", false),
                    ),
                )
            }
        }

    /**
     * Builds order form fields; a null array gives an empty list, and entries that are not objects
     * are skipped.
     */
    private fun JSONArray?.toOrderFields(): List<S7SHRemoteOrderField> =
        buildList {
            if (this@toOrderFields == null) return@buildList
            for (i in 0 until length()) {
                val item = optJSONObject(i) ?: continue
                // Options are stringified with optString, so a numeric option 5 becomes "5" and
                // also serves as its map key.
                val opts = item.optJSONArray("options")
                val optionsList = buildList {
                    // Without an "options" array the field has no options and an empty label map.
                    if (opts != null) for (j in 0 until opts.length()) {
                        add(opts.optString(j))
                    }
                }
                // Key and label default to empty strings when missing; the type defaults to
                // "text".
                val key = item.optString("key")
                val label = item.optString("label")
                val type = item.optString("type", "text")
                val placeholder = item.optNullableString("placeholder")
                val helpText = item.optNullableString("help_text")
                val required = item.optBoolean("required")
                
                // A blank or missing display label falls back to the option value itself.
                val labelsMap = mutableMapOf<String, String>()
                // Each option is looked up in "option_labels" under its own value, e.g. option
                // "ar" with labels {"ar":"Arabic"} maps to "Arabic".
                optionsList.forEach { opt ->
                    val translated = item.optJSONObject("option_labels")?.optString(opt, opt)
                    // Duplicate option values collapse to one map entry while staying repeated in
                    // optionsList.
                    labelsMap[opt] = translated?.takeIf { it.isNotBlank() } ?: opt
                }

                // minLength and maxLength stay null when absent instead of becoming 0.
                add(
                    S7SHRemoteOrderField(
                        key = key,
                        label = label,
                        type = type,
                        placeholder = placeholder,
                        helpText = helpText,
                        required = required,
                        options = optionsList,
                        minLength = item.optNullableInt("min_length"),
                        maxLength = item.optNullableInt("max_length"),
                        displayOrder = item.optInt("display_order"),
                        optionLabels = labelsMap
                    )
                )
            }
        }

    /**
     * Returns null for a missing key, JSON null, or a blank value, so "  " also becomes null;
     * otherwise the untrimmed text.
     */
    private fun JSONObject.optNullableString(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

    /**
     * Null only when missing or JSON null; a non-numeric value gives optInt's 0 rather than null.
     */
    private fun JSONObject.optNullableInt(key: String): Int? =
        if (has(key) && !isNull(key)) optInt(key) else null
}
