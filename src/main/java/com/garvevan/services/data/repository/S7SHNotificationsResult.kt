/*
 * Bundles a list of in-app notifications with an unread count and a user id.
 */
package com.garvevan.services.data.repository

data class S7SHNotificationsResult(
    val items: List<S7SHInAppNotification>,
    val unreadCount: Int,
    val userId: Long
)
