/*
 * Passes service routes from callers to collectors through a buffered channel, and each route
 * reaches only one collector; open drops pairs where either string is blank.
 */
package com.garvevan.services.navigation

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

object SupportServiceNavigation {
    private val channel = Channel<ServiceRoute>(Channel.BUFFERED)
    val routes: Flow<ServiceRoute> = channel.receiveAsFlow()

    fun open(category: String, service: String) {
        if (category.isNotBlank() && service.isNotBlank()) {
            channel.trySend(ServiceRoute(category, service))
        }
    }
}
