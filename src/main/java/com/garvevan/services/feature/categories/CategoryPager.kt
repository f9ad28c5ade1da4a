/*
 * Loads a category's services page by page through the injected suspend fetch function and
 * publishes each result as an immutable snapshot in a StateFlow. open and search request a first
 * page that replaces the list, loadMore appends the page at the stored cursor, and a forced open
 * or retry can refresh by refetching as many pages as were loaded. All paths share one job, the
 * current slug, a page count and a generation counter. A coroutine writes its result only if the
 * generation it captured is still current, and clear resets everything.
 */
package com.garvevan.services.feature.categories

import com.garvevan.services.data.remote.S7SHCategoryServices
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CategoryPager(
    private val scope: CoroutineScope,
    private val fetch: suspend (slug: String, query: String, cursor: String?) -> S7SHCategoryServices
) {
    private val mutableState = MutableStateFlow(CategoryPageState())
    val state: StateFlow<CategoryPageState> = mutableState.asStateFlow()
    /**
     * Latest launched request; first-page requests cancel it, while retry and forced open do
     * nothing while it is active.
     */
    private var job: Job? = null
    private var slug = ""
    // Bumped for every new request; results carrying an older token are discarded.
    private var generation = 0L
    /**
     * Pages merged into the list, which refresh uses to decide how many pages to refetch.
     */
    private var pages = 1

    fun open(category: String, force: Boolean = false) {
        val nextSlug = category.trim()
        // Reopening the same non-empty slug keeps the list and refreshes only when forced and
        // idle; an empty slug always falls through to a new request.
        if (nextSlug == slug && slug.isNotEmpty()) {
            if (force && job?.isActive != true) refresh()
            return
        }
        slug = nextSlug
        pages = 1
        requestFirst(query = "", debounce = false, keepCategory = false)
    }

    fun search(value: String) {
        // The untrimmed, capped text is compared and stored, but the trimmed text is sent to
        // fetch.
        val query = value.take(100)
        if (query == state.value.query) return
        pages = 1
        requestFirst(query, debounce = true, keepCategory = true)
    }

    private fun requestFirst(query: String, debounce: Boolean, keepCategory: Boolean) {
        // Cancelling and bumping the generation together ensure an old coroutine that still
        // finishes fails the token check.
        job?.cancel()
        val token = ++generation
        val requestedSlug = slug
        // search keeps the category header while the new query loads; open drops it because it
        // belongs to the previous slug.
        mutableState.value = CategoryPageState(
            category = if (keepCategory) state.value.category else null,
            query = query
        )
        job = scope.launch {
            try {
                // Each keystroke cancels the job during this wait, so only the last query within
                // 250 ms reaches fetch.
                if (debounce) delay(250)
                val page = fetch(requestedSlug, query.trim(), null)
                // Checked after the suspension, since generation may have moved on while fetch
                // ran.
                if (token != generation) return@launch
                mutableState.value = CategoryPageState(
                    category = page.category,
                    services = page.services.distinctBy { it.id },
                    query = query,
                    nextCursor = page.nextCursor,
                    total = page.total,
                    loading = false,
                    loadingMore = false,
                    refreshing = false
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (token == generation) {
                    mutableState.value = state.value.copy(
                        loading = false,
                        errorMessage = "تعذر تحميل الخدمات. تحقق من الاتصال وأعد المحاولة."
                    )
                }
            }
        }
    }

    fun loadMore() {
        val current = state.value
        val cursor = current.nextCursor ?: return
        if (current.loading || current.loadingMore || current.refreshing) return
        // Captured without incrementing, so a new search, open or clear discards this page.
        val token = generation
        val requestedSlug = slug
        mutableState.value = current.copy(loadingMore = true)
        job = scope.launch {
            try {
                val page = fetch(requestedSlug, current.query.trim(), cursor)
                if (token != generation) return@launch
                // A repeated cursor would make loadMore loop on the same page; check throws
                // IllegalStateException, which the generic catch turns into the error message.
                check(page.nextCursor == null || page.nextCursor != cursor) { "Repeated category cursor" }
                pages += 1
                // Built from the snapshot taken before launch; duplicate ids across pages keep
                // their first occurrence.
                mutableState.value = current.copy(
                    services = (current.services + page.services).distinctBy { it.id },
                    nextCursor = page.nextCursor,
                    total = page.total,
                    loadingMore = false,
                    errorMessage = null
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (token == generation) {
                    mutableState.value = current.copy(
                        loadingMore = false,
                        errorMessage = "تعذر تحميل بقية الخدمات. اضغط لإعادة المحاولة."
                    )
                }
            }
        }
    }

    private fun refresh() {
        val current = state.value
        // With nothing shown to preserve, refresh becomes a plain first-page reload.
        if (current.category == null || current.services.isEmpty()) {
            requestFirst(current.query, debounce = false, keepCategory = true)
            return
        }
        val token = generation
        val requestedSlug = slug
        mutableState.value = current.copy(refreshing = true)
        job = scope.launch {
            try {
                var page = fetch(requestedSlug, current.query.trim(), null)
                val collected = page.services.toMutableList()
                var refreshedPages = 1
                // Reload as many pages as were loaded before the refresh.
                while (refreshedPages < pages && page.nextCursor != null) {
                    page = fetch(requestedSlug, current.query.trim(), page.nextCursor)
                    collected += page.services
                    refreshedPages += 1
                }
                if (token == generation) {
                    pages = refreshedPages
                    mutableState.value = current.copy(
                        category = page.category,
                        services = collected.distinctBy { it.id },
                        nextCursor = page.nextCursor,
                        total = page.total,
                        refreshing = false,
                        errorMessage = null
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (token == generation) {
                    mutableState.value = current.copy(
                        refreshing = false,
                        errorMessage = "تعذر تحديث القائمة. الخدمات المعروضة باقية؛ اضغط لإعادة المحاولة."
                    )
                }
            }
        }
    }

    fun retry() {
        if (job?.isActive == true) return
        when {
            // The state decides what to rerun: an empty list reloads the first page, a remaining
            // cursor loads more, otherwise refresh.
            state.value.services.isEmpty() -> requestFirst(state.value.query, debounce = false, keepCategory = true)
            state.value.nextCursor != null -> loadMore()
            else -> refresh()
        }
    }

    fun clear() {
        // Bumped as well as cancelling, so a coroutine that completes anyway drops its result.
        generation += 1
        job?.cancel()
        slug = ""
        pages = 1
        mutableState.value = CategoryPageState()
    }
}
