/*
 * Shows a text page identified by slug. It asks the view model to load the page and then draws one
 * of three states from vm.state: a centered loading indicator, an error message with a retry
 * button, or a scrollable column of cards. The cards hold the title and summary, the body content,
 * and a version line. The system back gesture is routed to onBack in every state.
 */
package com.garvevan.services.feature.legal

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvevan.services.ui.components.DamascusTime
import com.garvevan.services.ui.components.S7SHLoadingIndicator
import com.garvevan.services.ui.theme.S7SHOrange

@Composable
fun LegalPageScreen(
    slug: String,
    fallbackTitle: String,
    vm: LegalPageViewModel = viewModel(),
    onBack: () -> Unit
) {
    // Keyed on slug, so load runs on first composition and again whenever slug changes.
    // Recomposing with the same slug does not call load again.
    LaunchedEffect(slug) {
        vm.load(slug)
    }
    val state = vm.state
    // Registered before the state branches, so back calls onBack even while loading or after an
    // error.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize()) {
        // Loading is checked first, so a non-blank error stays hidden while loading is true.
        // Content shows only when loading is false and error is blank.
        if (state.loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                S7SHLoadingIndicator(color = S7SHOrange)
            }
        } else if (state.error.isNotBlank()) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.error, color = MaterialTheme.colorScheme.error)
                    // Retry reuses the screen's current slug rather than anything stored in the
                    // error state.
                    Button(onClick = { vm.retry(slug) }) { Text("إعادة المحاولة") }
                }
            }
        } else {
            // verticalScroll comes before padding, so the 14dp inset scrolls with the content
            // instead of staying fixed around the viewport.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    color = S7SHOrange.copy(alpha = 0.08f),
                    border = BorderStroke(1.dp, S7SHOrange.copy(alpha = 0.18f))
                ) {
                    Row(Modifier.padding(15.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        Icon(Icons.Outlined.Description, null, tint = S7SHOrange)
                        // The weight lets the text column take the row width left after the icon,
                        // so long titles wrap instead of pushing past the card edge.
                        Column(Modifier.weight(1f)) {
                            // A blank title from state, such as an empty or all-space string,
                            // falls back to the caller's fallbackTitle.
                            Text(state.title.ifBlank { fallbackTitle }, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                            // When the summary is blank, both the spacer and the text are skipped,
                            // so the title sits alone with no empty gap.
                            if (state.summary.isNotBlank()) {
                                Spacer(Modifier.height(5.dp))
                                Text(state.summary, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 18.sp)
                            }
                        }
                    }
                }
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
                ) {
                    Text(
                        state.content,
                        Modifier.padding(17.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 14.sp,
                        lineHeight = 23.sp
                    )
                }
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    // With version "3" and a blank updatedAt, the line ends right after "3". A
                    // blank version shows a dash instead. A non-blank updatedAt adds a separator
                    // and DamascusTime.display of it.
                    Text(
                        "الإصدار: ${state.version.ifBlank { "—" }}${state.updatedAt.takeIf { it.isNotBlank() }?.let { "  •  آخر تحديث ${DamascusTime.display(it)}" }.orEmpty()}",
                        Modifier.padding(12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp
                    )
                }
                // Adds space after the last card so it does not sit flush with the bottom once
                // scrolled to the end.
                Spacer(Modifier.height(18.dp))
            }
        }
    }
}
