package com.garvevan.services.feature.notifications

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.garvevan.services.data.repository.S7SHInAppNotification

// LazyColumn per-item content adapter: shows a NotificationCard with a
// remembered open action for the item at the given index.
internal class NotificationItemContent(
    private val items: List<Any?>,
    private val viewModel: NotificationsViewModel,
    private val onOpenTarget: (String?, String?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if an element is not an S7SHInAppNotification.
        val item = items[index] as S7SHInAppNotification
        // Keyed on all three inputs, so a new action is built only when one of them changes, and
        // the card gets a stable callback otherwise.
        val onOpen = remember(viewModel, item, onOpenTarget) {
            OpenNotificationAction(viewModel, item, onOpenTarget)
        }
        NotificationCard(item, onOpen)
    }
}
