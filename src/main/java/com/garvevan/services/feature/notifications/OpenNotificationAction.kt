/*
 * Click action that marks one notification read, then hands its target type and reference to a
 * handler.
 */
package com.garvevan.services.feature.notifications

import com.garvevan.services.data.repository.S7SHInAppNotification

// Marks the notification as read, then opens its target.
internal class OpenNotificationAction(
    private val viewModel: NotificationsViewModel,
    private val item: S7SHInAppNotification,
    private val onOpenTarget: (String?, String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        viewModel.markRead(item.id)
        // Both values are nullable, and onOpenTarget decides how to handle null.
        onOpenTarget(item.targetType, item.targetReference)
    }
}
