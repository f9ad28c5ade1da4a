package com.garvevan.services.feature.categories

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvevan.services.ui.components.FastWindowBadge
import com.garvevan.services.ui.components.S7SHLoadingIndicator
import com.garvevan.services.ui.components.S7SHPageHeader
import com.garvevan.services.ui.icons.S7SHIconLibrary
import com.garvevan.services.ui.theme.S7SHOrange
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun S7SHCategoriesScreen(
    categoryId: String,
    onBack: () -> Unit,
    onServiceClick: (String) -> Unit,
    viewModel: CategoriesViewModel = viewModel(),
) {
    val uiState by viewModel.uiState.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on both the category id and the owner, so a new category restarts observation.
    // `repeatOnLifecycle` cancels the block when the lifecycle drops below RESUMED and launches it
    // again on resume, so `observeCategory` is re-invoked after every pause and resume.
    LaunchedEffect(categoryId, lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            viewModel.observeCategory(categoryId)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .navigationBarsPadding(),
    ) {
        // Before content arrives the header still needs a title, so every non-content state uses
        // the static lookup keyed by the route id; once content exists, the loaded category's own
        // title takes over.
        val title = when (val state = uiState) {
            is CategoryUiState.Content -> state.category.title
            else -> S7SHCategories.getCategoryInfo(categoryId).title
        }
        S7SHPageHeader(
            title = title,
            onBack = onBack,
        )

        // Every branch passes `weight(1f)`, so the body fills the height left under the header
        // rather than measuring to its content.
        when (val state = uiState) {
            CategoryUiState.Loading -> LoadingState(modifier = Modifier.weight(1f))
            // Empty passes no retry text or action, so MessageState shows the inventory icon and
            // no button. Error passes both, which turns on the refresh icon and the retry button.
            CategoryUiState.Empty -> MessageState(
                title = "لا توجد خدمات حالياً",
                message = "سيتم إضافة خدمات جديدة لهذا القسم قريباً.",
                retryText = null,
                onRetry = null,
                modifier = Modifier.weight(1f),
            )
            is CategoryUiState.Error -> MessageState(
                title = "تعذر تحميل الخدمات",
                message = state.message,
                retryText = "إعادة المحاولة",
                onRetry = { viewModel.retry(categoryId) },
                modifier = Modifier.weight(1f),
            )
            is CategoryUiState.Content -> CategoryContent(
                state = state,
                onQueryChange = viewModel::updateQuery,
                onLoadMore = viewModel::loadMore,
                onRetry = { viewModel.retry(categoryId) },
                onServiceClick = onServiceClick,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun CategoryContent(
    state: CategoryUiState.Content,
    onQueryChange: (String) -> Unit,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    onServiceClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val category = state.category
    val query = state.query
    val services = state.services
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
    ) {
        // Under 380dp of available width, the compact flag tightens grid spacing from 9dp to 7dp;
        // card layout itself does not change.
        val compactGrid = maxWidth < 380.dp

        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 760.dp)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, S7SHOrange.copy(alpha = 0.24f)),
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = S7SHOrange.copy(alpha = 0.10f),
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.Category,
                                contentDescription = null,
                                modifier = Modifier.padding(10.dp).size(22.dp),
                                tint = S7SHOrange,
                            )
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = category.title,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                            Text(
                                text = "اختر الخدمة لعرض التفاصيل",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp,
                            )
                        }
                        // Shows `state.total`, not `services.size`, so the count can differ from
                        // the rows loaded so far.
                        Text(
                            text = state.total.toString(),
                            color = S7SHOrange,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    OutlinedTextField(
                        value = query,
                        onValueChange = onQueryChange,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("ابحث عن خدمة داخل هذا القسم") },
                        leadingIcon = {
                            Icon(Icons.Outlined.Search, contentDescription = null, tint = S7SHOrange)
                        },
                        trailingIcon = {
                            if (query.isNotEmpty()) {
                                // Clearing goes through the same `onQueryChange` path as typing,
                                // so the view model sees an empty query exactly as if the user had
                                // deleted the text.
                                IconButton(onClick = { onQueryChange("") }) {
                                    Icon(Icons.Outlined.Close, contentDescription = "مسح البحث", tint = S7SHOrange)
                                }
                            }
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = S7SHOrange,
                            cursorColor = S7SHOrange,
                        ),
                    )
                }
            }

            // The no-match message is suppressed while the first page loads or when a page error
            // is set. Without that check, this message would flash before results arrive or sit
            // next to the retry button.
            if (services.isEmpty() && !state.loading && state.pageError == null) {
                Text(
                    text = "لا توجد خدمات مطابقة للبحث",
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Because `key` spans both id and query, ServicesGrid's remembered state (list
            // position and the scrolled flag) is discarded on each new search. The new results
            // therefore start at the top, and paging waits for a fresh user scroll.
            key(category.id, query) {
                ServicesGrid(
                    categoryId = category.id,
                    services = services,
                    compact = compactGrid,
                    hasMore = state.hasMore,
                    loading = state.loading || state.loadingMore,
                    refreshing = state.refreshing,
                    error = state.pageError,
                    onLoadMore = onLoadMore,
                    onRetry = onRetry,
                    onServiceClick = onServiceClick,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun ServicesGrid(
    categoryId: String,
    services: List<CategoryService>,
    onServiceClick: (String) -> Unit,
    compact: Boolean,
    hasMore: Boolean,
    loading: Boolean,
    refreshing: Boolean,
    error: String?,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Splits services into rows of at most three. For example, 8 services become rows of 3, 3 and
    // 2. This is recomputed only when the list instance changes.
    val rows = remember(services) { services.chunked(3) }
    val listState = rememberLazyListState()
    // Paging stays off until the user actually scrolls. Otherwise a short first page whose rows
    // are all visible would meet the threshold at once and keep requesting pages. The flag is
    // keyed on the category id and survives configuration changes.
    var userHasScrolled by rememberSaveable(categoryId) { mutableStateOf(false) }

    // The effect restarts whenever a paging input changes, so the collector always tests the
    // current `hasMore`, `loading`, `refreshing` and `error` values rather than stale captured
    // ones.
    LaunchedEffect(listState, rows.size, hasMore, loading, refreshing, error) {
        // Emits a pair of scroll-in-progress and last visible item index, with -1 when nothing is
        // laid out. `distinctUntilChanged` keeps repeated frames with the same pair from
        // re-running the check.
        snapshotFlow { listState.isScrollInProgress to (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) }
            .distinctUntilChanged()
            .collect { (isScrolling, lastVisibleRow) ->
                if (isScrolling) userHasScrolled = true
                // Threshold example: with 10 rows, loading starts once the last visible index
                // reaches 8, meaning the next-to-last row is on screen. The trailing status item
                // sits at index 10, so it also satisfies the test.
                if (userHasScrolled && hasMore && !loading && !refreshing && error == null && lastVisibleRow >= rows.size - 2) {
                    onLoadMore()
                }
            }
    }

    // Requests the next page when the user drags upward near the end of the list.
    val nestedScrollConnection = remember(listState, rows.size, hasMore, loading, refreshing, error, onLoadMore) {
        // Rebuilt whenever any captured input changes, including `onLoadMore`, so the callback
        // never reads outdated paging flags.
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only direct user drags count, and negative y means the content is being pushed
                // toward its end. Fling and programmatic scrolls are left to the snapshotFlow
                // collector above.
                if (source == NestedScrollSource.UserInput && available.y < 0f) {
                    userHasScrolled = true
                    val lastVisibleRow = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                    // Uses the same conditions and two-row threshold as the collector, so a drag
                    // at the end can request a page even when the list cannot scroll any further
                    // and `isScrollInProgress` never changes.
                    if (hasMore && !loading && !refreshing && error == null && lastVisibleRow >= rows.size - 2) {
                        onLoadMore()
                    }
                }
                // Consumes nothing, so the LazyColumn still receives the whole drag.
                return Offset.Zero
            }
        }
    }

    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .nestedScroll(nestedScrollConnection),
        state = listState,
        contentPadding = PaddingValues(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 7.dp else 9.dp),
    ) {
        // The row key joins the ids of its services, for example `a_b_c`. When pages append to a
        // partial last row, that row's key changes and Compose treats it as a new item.
        items(rows, key = { it.joinToString("_") { service -> service.id } }) { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(if (compact) 7.dp else 9.dp),
            ) {
                row.forEach { service ->
                    ServiceGridCard(
                        categoryId = categoryId,
                        service = service,
                        onClick = { onServiceClick(service.id) },
                        compact = compact,
                        modifier = Modifier.weight(1f),
                    )
                }
                // Pads a short last row with weighted spacers, so a row of 2 gets one spacer and
                // its cards keep the same width and columns as full rows.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }

        // The trailing item is always present but empty when there is neither loading nor an
        // error. Its index counts toward the paging threshold checks above.
        item("paging-status") {
            if (loading) {
                Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    S7SHLoadingIndicator()
                }
            }
            // Both the spinner and the error button can show at once if loading and error are both
            // set. Tapping the error text calls `onRetry`, which the screen routes to
            // `viewModel.retry` with the category id.
            if (error != null) {
                TextButton(onClick = onRetry, modifier = Modifier.fillMaxWidth()) {
                    Text(text = error, color = S7SHOrange, textAlign = TextAlign.Center)
                }
            }
        }
    }
}

@Composable
internal fun ServiceGridCard(
    categoryId: String,
    service: CategoryService,
    onClick: () -> Unit,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    val cardShape = RoundedCornerShape(14.dp)
    // With `enabled` tied to availability, unavailable cards ignore taps and take muted surface,
    // border and title colors instead of the normal ones.
    Surface(
        modifier = modifier,
        enabled = service.isAvailable,
        onClick = onClick,
        shape = cardShape,
        color = if (service.isAvailable) {
            MaterialTheme.colorScheme.surface
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        },
        border = BorderStroke(1.dp, S7SHOrange.copy(alpha = if (service.isAvailable) 0.22f else 0.10f)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Surface(
                modifier = Modifier.size(36.dp),
                shape = RoundedCornerShape(11.dp),
                color = S7SHOrange.copy(alpha = 0.10f),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // The badge replaces the icon only when a fast window exists and is not open.
                    // `let` returns Unit, so the elvis branch draws the icon only when
                    // `fastWindow` is null or open.
                    service.fastWindow
                        ?.takeIf { !it.open }
                        ?.let { FastWindowBadge(window = it, modifier = Modifier.fillMaxSize()) }
                        ?: Icon(
                            imageVector = serviceIcon(categoryId, service.imageUrl),
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = S7SHOrange,
                        )
                }
            }
            Text(
                text = service.title,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (service.isAvailable) 1f else 0.65f),
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp,
                modifier = Modifier.fillMaxWidth(),
            )
            if (service.subtitle.isNotBlank()) {
                Text(
                    text = service.subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                    lineHeight = 14.sp,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Box(
                modifier = Modifier
                    .width(36.dp)
                    .height(2.dp)
                    .background(S7SHOrange, RoundedCornerShape(4.dp)),
            )
            // Label priority runs unavailable first, then special request, then execution mode. An
            // unavailable service shows its label no matter what its other flags are.
            Text(
                text = when {
                    !service.isAvailable -> "\u063a\u064a\u0631 \u0645\u062a\u0627\u062d \u062d\u0627\u0644\u064a\u064b\u0627"
                    service.isSpecialRequest -> "طلب عبر الدعم"
                    else -> service.executionMode.executionModeText()
                },
                color = if (service.isAvailable) S7SHOrange else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * The `when` has no `else`, so adding a constant to the mode type breaks compilation until a label
 * is given here. AUTOMATIC has its own text, while MANUAL and FAST return the same string.
 */
private fun CategoryServiceExecutionMode.executionModeText(): String = when (this) {
    CategoryServiceExecutionMode.AUTOMATIC -> "شحن تلقائي"
    CategoryServiceExecutionMode.MANUAL -> "شحن سريع"
    CategoryServiceExecutionMode.FAST -> "شحن سريع"
}

@Composable
private fun LoadingState(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        S7SHLoadingIndicator(color = S7SHOrange, strokeWidth = 3.dp)
    }
}

@Composable
private fun MessageState(
    title: String,
    message: String,
    retryText: String?,
    onRetry: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Surface(
            modifier = Modifier.size(58.dp),
            shape = CircleShape,
            color = S7SHOrange.copy(alpha = 0.11f),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = if (retryText == null) Icons.Outlined.Inventory2 else Icons.Outlined.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = S7SHOrange,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(text = title, color = MaterialTheme.colorScheme.onBackground, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(4.dp))
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.58f),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
        // The button needs both the text and the action. Passing only one of them shows no button,
        // though a non-null `retryText` still switches the icon to refresh.
        if (retryText != null && onRetry != null) {
            Spacer(Modifier.height(12.dp))
            Surface(
                modifier = Modifier.clickable(onClick = onRetry),
                shape = RoundedCornerShape(12.dp),
                color = S7SHOrange,
            ) {
                Text(
                    text = retryText,
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }
        }
    }
}

/**
 * Reads the icon name after `::` in the category id. For example, `games::pad` resolves `pad`,
 * while an id with no `::` or a blank suffix falls back to `fallbackForSlug` on the part before
 * `::` (here the whole id).
 */
private fun categoryIcon(categoryId: String) = S7SHIconLibrary.vector(
    categoryId.substringAfter("::", "")
        .takeIf { it.isNotBlank() }
        ?: S7SHIconLibrary.fallbackForSlug(categoryId.substringBefore("::")),
)

private fun serviceIcon(categoryId: String, iconDescriptor: String?) =
    iconDescriptor
        ?.takeIf { it.startsWith("icon://") }
        ?.removePrefix("icon://")
        ?.takeIf { it.isNotBlank() }
        ?.let(S7SHIconLibrary::vector)
        ?: categoryIcon(categoryId)
