/*
 * Immutable notifications screen state that starts loading, with no items, zero unread, no bell
 * shake and no popup.
 */
package com.garvevan.services.feature.notifications

import com.garvevan.services.data.repository.S7SHInAppNotification

data class NotificationsUiState(
    val isLoading: Boolean = true,
    val items: List<S7SHInAppNotification> = emptyList(),
    val unreadCount: Int = 0,
    val shakeBell: Boolean = false,
    val errorMessage: String = "",
    val popup: S7SHInAppNotification? = null,
)
