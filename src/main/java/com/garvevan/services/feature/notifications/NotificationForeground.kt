/*
 * Holds one process-wide flag; @Volatile makes each write visible to all threads.
 */
package com.garvevan.services.feature.notifications

object NotificationForeground {
    @Volatile
    var active: Boolean = false
}
