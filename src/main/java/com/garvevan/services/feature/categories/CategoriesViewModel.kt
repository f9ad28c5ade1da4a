/*
 * Turns the category pager's page state into screen state and passes user actions on to that
 * pager. Pages come from the repository's categoryPage through CategoryPager into uiState, where
 * each becomes loading, error or content, and each remote service in a page becomes a display
 * model.
 */
package com.garvevan.services.feature.categories

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.data.remote.S7SHRemoteService
import com.garvevan.services.data.repository.S7SHCatalogRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class CategoriesViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = S7SHCatalogRepository(application)
    /**
     * The pager runs its loads in viewModelScope, so they are cancelled when this ViewModel is
     * cleared, and it fetches through the repository's categoryPage.
     */
    private val pager = CategoryPager(viewModelScope, repository::categoryPage)

    /**
     * Collected eagerly from creation, with Loading as the first value; a page with no category
     * shows Loading while it loads and Error otherwise, using a fixed fallback text when there is
     * no message.
     */
    val uiState: StateFlow<CategoryUiState> = pager.state
        .map { page ->
            if (page.category == null) {
                if (page.loading) CategoryUiState.Loading
                else CategoryUiState.Error(page.errorMessage ?: "تعذر تحميل القسم")
            } else {
                // hasMore stays true while the page still has a next cursor, and the category id
                // joins slug and iconKey, so slug games with icon pad gives games::pad.
                CategoryUiState.Content(
                    category = CategoryInfo(
                        id = "${page.category.slug}::${page.category.iconKey}",
                        title = page.category.name,
                        subtitle = page.category.description.orEmpty()
                    ),
                    services = page.services.map { it.toCategoryService() },
                    query = page.query,
                    total = page.total,
                    hasMore = page.nextCursor != null,
                    loading = page.loading,
                    loadingMore = page.loadingMore,
                    refreshing = page.refreshing,
                    pageError = page.errorMessage
                )
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, CategoryUiState.Loading)

    fun loadCategory(categoryId: String, force: Boolean = false) = pager.open(categoryId, force)
    fun updateQuery(query: String) = pager.search(query)
    fun loadMore() = pager.loadMore()
    fun retry(categoryId: String) = pager.retry()
    fun clear() = pager.clear()

    /** Loads the category and reloads it every 30 seconds until the caller is cancelled. */
    suspend fun observeCategory(categoryId: String) = reloadCategoryPeriodically(this, categoryId)

    /**
     * The execution mode is matched on the lowercased type: manual, then api or automatic, else
     * FAST; fastWindow is cleared only when fulfillmentType is exactly automatic.
     */
    private fun S7SHRemoteService.toCategoryService() = CategoryService(
        id = slug,
        title = name,
        subtitle = description.orEmpty(),
        imageUrl = "icon://$iconKey",
        priceText = "${formatUnitPrice(price)} $currency",
        displayOrder = displayOrder,
        executionMode = when (fulfillmentType.lowercase()) {
            "manual" -> CategoryServiceExecutionMode.MANUAL
            "api", "automatic" -> CategoryServiceExecutionMode.AUTOMATIC
            else -> CategoryServiceExecutionMode.FAST
        },
        isAvailable = isAvailable,
        isSpecialRequest = requestKind == "support_quote",
        unavailableText = "غير متاح حالياً",
        fastWindow = if (fulfillmentType == "automatic") null else fastWindow
    )

    // Normalises the decimal separator and drops trailing zeros after the point.
    private fun formatUnitPrice(amount: String): String {
        val clean = amount.trim().replace(',', '.')
        if (clean.isBlank()) return "0"
        // Values without a point are returned unchanged, so a whole number such as 100 keeps its
        // zeros.
        if (!clean.contains('.')) return clean
        // For example, 12,50 becomes 12.5, 10.00 becomes 10, and 0.00 trims to nothing and falls
        // back to 0.
        return clean.trimEnd('0').trimEnd('.').ifBlank { "0" }
    }
}
