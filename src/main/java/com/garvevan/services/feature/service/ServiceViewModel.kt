/*
 * Loads one service's details for a screen and publishes them as a StateFlow that moves between
 * Loading, Content and Error. loadService trims the ids, skips the call when the same service is
 * already shown or still being fetched, and cancels any earlier job. It then emits a cached copy
 * before the network result from the repository. content maps the remote service into
 * ServiceDetails on Dispatchers.Default. loadedServiceSlug, loadingSlug and loadJob together
 * decide whether a call is skipped, and retry clears loadedServiceSlug so the next load is not
 * skipped.
 */
package com.garvevan.services.feature.service

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.core.network.S7SHApiException
import com.garvevan.services.data.remote.S7SHRemoteService
import com.garvevan.services.data.repository.S7SHCatalogRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ServiceViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = S7SHCatalogRepository(application)
    private val _uiState = MutableStateFlow<ServiceUiState>(ServiceUiState.Loading)
    val uiState: StateFlow<ServiceUiState> = _uiState.asStateFlow()
    /**
     * Set only after a network fetch succeeds and cleared on failure or retry. A cached copy alone
     * never sets it, so a service shown only from cache is still reloaded on the next call.
     */
    private var loadedServiceSlug: String? = null
    /**
     * Never cleared, so the duplicate check below also requires the job to be active.
     */
    private var loadingSlug: String? = null
    private var loadJob: Job? = null

    fun loadService(categoryId: String, serviceId: String, force: Boolean = false) {
        val targetService = serviceId.trim()
        val targetCategory = categoryId.trim()
        if (targetService.isBlank()) {
            _uiState.value = ServiceUiState.Error("الخدمة المطلوبة غير موجودة")
            return
        }
        // For example, a second call for the same slug after a successful load returns here unless
        // force is true.
        if (!force && loadedServiceSlug == targetService && _uiState.value is ServiceUiState.Content) return
        // A repeat call while a fetch for the same slug is running is ignored, even when force is
        // true.
        if (loadingSlug == targetService && loadJob?.isActive == true) return
        // Cancelling the earlier job stops a slower request for another service from overwriting
        // the state of this newer one.
        loadJob?.cancel()
        loadingSlug = targetService
        loadJob = viewModelScope.launch {
            try {
                // When the same service is already shown, its content stays visible during a
                // forced refresh instead of falling back to Loading.
                if (loadedServiceSlug != targetService || _uiState.value !is ServiceUiState.Content) _uiState.value = ServiceUiState.Loading
                // Show the cached copy first, then refresh from the network
                repository.cachedService(targetService)?.let { cached -> _uiState.value = withContext(Dispatchers.Default) { content(cached, targetCategory) } }
                // If this call throws after the cached copy was emitted, the Error state replaces
                // that cached content.
                val service = repository.service(targetService)
                loadedServiceSlug = targetService
                _uiState.value = withContext(Dispatchers.Default) { content(service, targetCategory) }
            } catch (error: CancellationException) {
                // Cancellation, whether from a newer load or from the ViewModel being cleared, is
                // rethrown so it never becomes an Error state.
                throw error
            } catch (error: Throwable) {
                // Clearing the slug ensures the next call fetches again rather than trusting stale
                // content.
                loadedServiceSlug = null
                _uiState.value = ServiceUiState.Error(userMessage(error, "تعذر تحميل تفاصيل الخدمة. أعد المحاولة."))
            }
        }
    }

    fun retry(categoryId: String, serviceId: String) { loadedServiceSlug = null; loadService(categoryId, serviceId) }

    /**
     * Only messages from S7SHApiException reach the user, and a blank message also falls back. Any
     * other Throwable shows the fallback text.
     */
    private fun userMessage(error: Throwable, fallback: String): String = (error as? S7SHApiException)?.message?.takeIf { it.isNotBlank() } ?: fallback

    private fun content(service: S7SHRemoteService, categoryId: String): ServiceUiState {
        // When price cannot be parsed, priceMinor is divided by 100; for example, 1250 gives 12.5
        // regardless of currencyPrecision.
        val numericPrice = service.price.toDoubleOrNull() ?: service.priceMinor / 100.0
        val pricingMode = service.pricingMode.lowercase()
        // Any other value, including "fixed", maps to DIRECT.
        val mode = when (pricingMode) {
            "package" -> ServiceOrderMode.OPTIONS
            "quantity" -> ServiceOrderMode.QUANTITY
            "customer_amount" -> ServiceOrderMode.CUSTOM_AMOUNT
            else -> ServiceOrderMode.DIRECT
        }
        // Quantity limits apply only to the "quantity" mode, and maxQuantity is never below the
        // clamped minimum, so min 0 and max 0 become 1 and 1. fixedPrice is set only for "fixed".
        // Amount strings that cannot be parsed become null, and the fee becomes 0.0. Input fields
        // are ordered by displayOrder. The description fills both subtitle and description.
        // executionMode treats "api" and "automatic" as automatic, "manual" as manual, and
        // anything else as fast.
        val details = ServiceDetails(
            id = service.slug,
            remoteId = service.id,
            categoryId = categoryId,
            title = service.name,
            subtitle = service.description.orEmpty(),
            description = service.description.orEmpty(),
            imageUrl = service.imageUrl,
            iconKey = service.iconKey,
            quantityFieldLabel = service.quantityFieldLabel,
            quantityLabel = service.quantityLabel,
            offersLabel = service.offersLabel,
            customerAmountEnabled = service.customerAmountEnabled,
            customerAmountAvailable = service.customerAmountAvailable,
            customerAmountLabel = service.customerAmountLabel,
            customerAmountFieldLabel = service.customerAmountFieldLabel,
            quantityPackages = service.quantityPackages,
            quantityAvailable = service.quantityAvailable,
            orderMode = mode,
            minQuantity = if (pricingMode == "quantity") service.minQuantity.coerceAtLeast(1) else null,
            maxQuantity = if (pricingMode == "quantity") service.maxQuantity.coerceAtLeast(service.minQuantity.coerceAtLeast(1)) else null,
            quantityStep = if (pricingMode == "quantity") service.quantityStep.coerceAtLeast(1) else 1,
            unitPrice = if (pricingMode == "quantity") numericPrice else null,
            quantityUnitLabel = "وحدة",
            fixedPrice = if (pricingMode == "fixed") numericPrice else null,
            customerAmountMin = service.customerAmountMin?.toDoubleOrNull(),
            customerAmountMax = service.customerAmountMax?.toDoubleOrNull(),
            customerFeeType = service.customerFeeType,
            customerFeeValue = service.customerFeeValue.toDoubleOrNull() ?: 0.0,
            customerMarkupBasisPoints = service.customerMarkupBasisPoints,
            unverifiedCostMarkupBasisPoints = service.unverifiedCostMarkupBasisPoints,
            userDiscountBasisPoints = service.userDiscountBasisPoints,
            currencyPrecision = service.currencyPrecision,
            requiresVerificationCode = service.requiresVerificationCode,
            requiresCustomerContact = service.requiresCustomerContact,
            requiresCodeDuringExecution = service.requiresCodeDuringExecution,
            customerContactNote = service.customerContactNote,
            executionCodeNote = service.executionCodeNote,
            currency = service.currency,
            inputFields = service.orderFields.sortedBy { it.displayOrder }.map(::toServiceInputField),
            options = service.packages.map {
                // Each package takes its currency from the parent service, and a price that cannot
                // be parsed becomes 0.0.
                ServiceOption(
                    groupLabel = it.groupLabel,
                    fulfillmentType = it.fulfillmentType,
                    id = it.id.toString(),
                    title = it.name,
                    subtitle = it.description.orEmpty(),
                    price = it.price.toDoubleOrNull() ?: 0.0,
                    currency = service.currency,
                    isAvailable = it.isAvailable,
                )
            },
            contactMode = ServiceContactMode.NONE,
            executionMode = when (service.fulfillmentType.lowercase()) {
                "api", "automatic" -> ServiceExecutionMode.AUTOMATIC
                "manual" -> ServiceExecutionMode.MANUAL
                else -> ServiceExecutionMode.FAST
            },
            specialRequestEnabled = service.specialRequestEnabled,
            requestKind = service.requestKind,
            requestSchemaHash = service.requestSchemaHash,
            isAvailable = service.isAvailable,
            unavailableText = "غير متاح حالياً",
            supportServiceEnabled = service.supportServiceEnabled,
            fastWindow = service.fastWindow,
            beforeInstructions = service.beforeInstructions,
            importantWarning = service.importantWarning,
        )
        // Purchase sections are applied last, on top of the fully built details.
        return ServiceUiState.Content(details.withPurchaseSections(service.purchaseSections))
    }
}
