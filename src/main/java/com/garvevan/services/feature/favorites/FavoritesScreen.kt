package com.garvevan.services.feature.favorites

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvevan.services.ui.components.S7SHLoadingIndicator
import com.garvevan.services.ui.icons.S7SHIconLibrary
import com.garvevan.services.ui.theme.S7SHOrange

/**
 * The favourite services; a row opens the service with (category slug, service slug) and the star
 * removes it from the list.
 */
@Composable
fun FavoritesScreen(
    onOpenService: (String, String) -> Unit,
    viewModel: FavoritesViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsState()
    when {
        state.loading && state.items.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            S7SHLoadingIndicator()
        }
        state.items.isEmpty() -> Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(state.error ?: "لا توجد خدمات في المفضلة بعد", color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (state.error != null) {
                TextButton(onClick = viewModel::refresh) { Text("إعادة المحاولة", color = S7SHOrange) }
            }
        }
        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            state.error?.let { message ->
                item("error") { Text(message, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
            }
            items(state.items, key = { it.optLong("id") }) { item ->
                val category = item.optString("category_slug").takeIf { it.isNotBlank() && it != "null" }
                    ?: item.optString("category_id")
                Surface(
                    onClick = { onOpenService(category, item.optString("slug")) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, S7SHOrange.copy(alpha = 0.20f)),
                ) {
                    Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(S7SHIconLibrary.vector(item.optString("icon_key")), null, Modifier.size(24.dp), tint = S7SHOrange)
                        Spacer(Modifier.size(10.dp))
                        Column(Modifier.weight(1f).padding(vertical = 10.dp)) {
                            Text(item.optString("name"), fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            val price = item.optString("price")
                            if (price.isNotBlank()) {
                                Text("$price ${item.optString("currency")}", fontSize = 12.sp, color = S7SHOrange)
                            }
                        }
                        IconButton(onClick = { viewModel.remove(item.optLong("id")) }) {
                            Icon(Icons.Filled.Star, contentDescription = "إزالة من المفضلة", tint = S7SHOrange)
                        }
                    }
                }
            }
        }
    }
}
