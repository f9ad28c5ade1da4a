package com.garvevan.services.feature.search

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvevan.services.ui.components.S7SHLoadingIndicator
import com.garvevan.services.ui.icons.S7SHIconLibrary
import com.garvevan.services.ui.theme.S7SHOrange

/**
 * Search across the catalog. The keyboard's search action hands the typed text to onOpenQuery;
 * while typing, categories whose name holds the text are offered and a tap hands that category's
 * slug to onOpenSuggestion. A category in the browse list gives (slug, null) to onOpenCategory and
 * a service result gives (its category's slug, the service slug).
 */
@Composable
fun GlobalSearchScreen(
    onOpenQuery: (String) -> Unit,
    onOpenSuggestion: (String) -> Unit,
    onOpenCategory: (String, String?) -> Unit,
    viewModel: GlobalSearchViewModel = viewModel(),
) {
    // Suggestions and the browse list come from the same category list that the view model loads.
    val state by viewModel.state.collectAsState()
    // rememberSaveable keeps the typed text across configuration changes such as rotation.
    var query by rememberSaveable { mutableStateOf("") }
    val typed = query.trim()
    // Suggestions need at least 2 characters after trimming and match names case-insensitively.
    // For example, " ga " is tested as "ga", while "g" gives no suggestions.
    val suggestions = if (typed.length < 2) emptyList() else state.categories.filter { it.name.contains(typed, ignoreCase = true) }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        // The view model receives the raw text, while the search action sends the trimmed text and
        // ignores input that is blank after trimming.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it; viewModel.updateQuery(it) },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            placeholder = { Text("ابحث عن خدمة أو قسم") },
            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null, tint = S7SHOrange) },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // Clearing also resets the view model's query, so stale results do not return.
                    IconButton(onClick = { query = ""; viewModel.updateQuery("") }) {
                        Icon(Icons.Outlined.Close, contentDescription = "مسح البحث")
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { if (typed.isNotEmpty()) onOpenQuery(typed) }),
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Below 2 trimmed characters, the browse list of all categories replaces suggestions
            // and results.
            if (typed.length < 2) {
                item("categories-title") { Text("الأقسام", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp) }
                // Each item kind has its own key prefix, so a category and a service with the same
                // id still get distinct LazyColumn keys.
                items(state.categories, key = { "category-${it.id}" }) { category ->
                    SearchRow(category.name, category.description, category.iconKey) { onOpenCategory(category.slug, null) }
                }
            } else {
                items(suggestions, key = { "suggestion-${it.id}" }) { category ->
                    SearchRow(category.name, "قسم", category.iconKey) { onOpenSuggestion(category.slug) }
                }
                if (state.isLoading) {
                    item("loading") {
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { S7SHLoadingIndicator() }
                    }
                }
                state.errorMessage?.let { message ->
                    item("error") {
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(message, color = MaterialTheme.colorScheme.error)
                            TextButton(onClick = viewModel::retry) { Text("إعادة المحاولة", color = S7SHOrange) }
                        }
                    }
                }
                // "No results" shows only when nothing is loading, there is no error, and neither
                // results nor suggestions exist.
                if (!state.isLoading && state.errorMessage == null && state.results.isEmpty() && suggestions.isEmpty()) {
                    item("empty") {
                        Text("لا توجد نتائج مطابقة", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                items(state.results, key = { "service-${it.id}" }) { service ->
                    val category = state.categories.firstOrNull { it.id == service.categoryId }
                    // If the result's category is not in the list, the subtitle falls back to the
                    // service description and an empty category slug is passed.
                    SearchRow(service.name, category?.name ?: service.description, service.iconKey) {
                        onOpenCategory(category?.slug.orEmpty(), service.slug)
                    }
                }
            }
        }
    }
}

/**
 * Title and subtitle are each limited to one line with an ellipsis. A null or blank subtitle is
 * omitted completely.
 */
@Composable
private fun SearchRow(title: String, subtitle: String?, iconKey: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, S7SHOrange.copy(alpha = 0.20f)),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(S7SHIconLibrary.vector(iconKey), contentDescription = null, modifier = Modifier.size(24.dp), tint = S7SHOrange)
            Spacer(Modifier.size(10.dp))
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (!subtitle.isNullOrBlank()) {
                    Text(subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
