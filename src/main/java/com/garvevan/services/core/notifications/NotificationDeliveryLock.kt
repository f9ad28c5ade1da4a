package com.garvevan.services.core.notifications

/**
 * Monitor held while a notification's seen state is read, ingested and persisted, so no other
 * holder reads a half-updated seen set.
 */
object NotificationDeliveryLock
