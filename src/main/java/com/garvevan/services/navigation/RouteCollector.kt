/*
 * Turns each ServiceRoute a collected flow emits into a navigation call, with launchSingleTop so a
 * route already on top is not stacked again.
 */
package com.garvevan.services.navigation

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

internal class RouteCollector<T>(
    private val navController: NavHostController
) : FlowCollector<ServiceRoute> {
    override suspend fun emit(value: ServiceRoute) {
        navController.navigate(value) { launchSingleTop = true }
    }
}
