/*
 * Renders the in-app notifications list and the important-notification popup, both from
 * NotificationsViewModel.uiState. The list screen picks one of four views: spinner, error with
 * retry, empty text, or the list. The list has a header with the unread count and a mark-all-read
 * button, then one card per notification. The popup recomputes its notification from each new
 * state and acknowledges or dismisses it through the view model. Both composables take an
 * onOpenNotification callback, and the popup's wallet button calls it with a target type and
 * reference.
 */
package com.garvevan.services.feature.notifications

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvevan.services.data.repository.S7SHInAppNotification
import com.garvevan.services.ui.components.DamascusTime
import com.garvevan.services.ui.components.S7SHLoadingIndicator
import com.garvevan.services.ui.theme.S7SHOrange

/**
 * Each new uiState value recomposes the screen; the when branches are tried in order, so the first
 * matching view wins.
 */
@Composable
fun NotificationsScreen(
    viewModel: NotificationsViewModel,
    onOpenNotification: (String?, String?) -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    // Opening the list loads it at once; the bell stops shaking for what the list now shows.
    LaunchedEffect(viewModel) {
        // Keyed on viewModel, this runs once for each view model instance rather than on every
        // recomposition, and always calls poll before acknowledgeBell.
        viewModel.poll()
        viewModel.acknowledgeBell()
    }
    when {
        // The spinner replaces the screen only while nothing is shown yet; a reload with, say, 3
        // items already present falls through to the list.
        state.isLoading && state.items.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            S7SHLoadingIndicator(color = S7SHOrange)
        }
        // The full-screen error also needs an empty list; with items present, the message is
        // skipped and the list renders.
        state.errorMessage.isNotBlank() && state.items.isEmpty() -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(state.errorMessage, color = MaterialTheme.colorScheme.error)
                // Retry calls refresh, not the poll used on entry.
                Button(onClick = viewModel::refresh, content = NotificationsScreenSingletons.retryButtonLabel)
            }
        }
        // Reached once loading has finished with no items and no error text.
        state.items.isEmpty() -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text("لا توجد إشعارات بعد", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        else -> {
            // Viewed as List<Any?> for the helpers below; the key lambda casts each entry back to
            // S7SHInAppNotification.
            val items: List<Any?> = state.items
            val itemContent = NotificationItemContent(items, viewModel, onOpenNotification)
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp)) {
                item {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "غير المقروءة: ${state.unreadCount}",
                            Modifier.weight(1f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // The button is disabled at zero unread, so it cannot fire when there is
                        // nothing to mark.
                        TextButton(
                            onClick = viewModel::markAllRead,
                            enabled = state.unreadCount > 0,
                            content = NotificationsScreenSingletons.markAllReadLabel,
                        )
                    }
                }
                // Separates the header row from the first card.
                item(content = NotificationsScreenSingletons.listItemSpacer)
                // Keys come from each notification's id, and LazyColumn requires keys to be
                // unique, so duplicate ids in one list fail at runtime. DefaultContentType returns
                // null for every item.
                items(
                    count = items.size,
                    key = ItemKeyAt({ (it as S7SHInAppNotification).id }, items),
                    contentType = ItemContentTypeAt(DefaultContentType, items),
                ) { index ->
                    itemContent(this, index)
                    // The spacer follows every card, including the last one.
                    NotificationsScreenSingletons.listItemSpacer(this)
                }
            }
        }
    }
}

/**
 * One notification: an unread one carries an orange dot and border; tapping it opens it.
 */
@Composable
internal fun NotificationCard(item: S7SHInAppNotification, onOpen: () -> Unit) {
    // The whole card is the click target. A read card uses the plain surface with a 12% outline;
    // an unread card uses a 7% orange fill with a 45% orange border.
    Surface(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = if (item.isRead) MaterialTheme.colorScheme.surface else S7SHOrange.copy(alpha = 0.07f),
        border = BorderStroke(1.dp, if (item.isRead) MaterialTheme.colorScheme.outline.copy(alpha = 0.12f) else S7SHOrange.copy(alpha = 0.45f)),
    ) {
        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only unread cards get the 8dp orange dot.
            if (!item.isRead) Surface(Modifier.padding(top = 6.dp).size(8.dp), CircleShape, S7SHOrange) {}
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(item.title, fontWeight = if (item.isRead) FontWeight.Medium else FontWeight.ExtraBold, fontSize = 15.sp)
                // A blank body is skipped entirely rather than leaving an empty line.
                if (item.body.isNotBlank()) {
                    Text(compactNotificationAmount(item.body), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 20.sp)
                }
                // Amount, coupon and creation time each appear only when non-null; the time is
                // formatted by DamascusTime.display.
                item.amountText?.let { Text(compactNotificationAmount(it), color = S7SHOrange, fontWeight = FontWeight.Bold, fontSize = 13.sp) }
                item.couponCode?.let { Text("الكوبون: $it", fontWeight = FontWeight.Bold, fontSize = 12.sp) }
                item.createdAt?.let { Text(DamascusTime.display(it), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp) }
            }
        }
    }
}

/**
 * The important notification the policy promoted, shown once over the app. "حسنًا" acknowledges
 * it (marked read), closing only dismisses it; a wallet credit also offers to open the wallet.
 */
@Composable
fun NotificationPopup(
    viewModel: NotificationsViewModel,
    onOpenNotification: (String?, String?) -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    // Shows nothing while importantPopup returns null for the current state.
    val popup = viewModel.importantPopup(state) ?: return
    // Tapping outside the dialog or pressing back goes to dismissPopup, the same as the close
    // icon.
    AlertDialog(
        onDismissRequest = viewModel::dismissPopup,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(popup.title, Modifier.weight(1f), fontWeight = FontWeight.ExtraBold)
                IconButton(onClick = viewModel::dismissPopup, content = NotificationsScreenSingletons.closeIcon)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(compactNotificationAmount(popup.body))
                popup.amountText?.let { Text(compactNotificationAmount(it), color = S7SHOrange, fontWeight = FontWeight.Bold) }
            }
        },
        confirmButton = {
            TextButton(onClick = { viewModel.acknowledgePopup(popup.id) }) { Text("حسنًا") }
        },
        dismissButton = if (popup.walletCredit) {
            {
                // Acknowledges before navigating. When targetType is null, "wallet" is used as the
                // target type.
                TextButton(
                    onClick = {
                        viewModel.acknowledgePopup(popup.id)
                        onOpenNotification(popup.targetType ?: "wallet", popup.targetReference)
                    },
                    content = NotificationsScreenSingletons.showWalletButtonLabel,
                )
            }
        } else NotificationsScreenSingletons.emptyContent,
    )
}
