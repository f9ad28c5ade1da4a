/*
 * Settings load state: still loading, falling back, or ready with received settings.
 */
package com.garvevan.services.feature.orders

sealed interface OrderExperienceUiState {
    data object Loading : OrderExperienceUiState
    data object Fallback : OrderExperienceUiState
    data class Ready(val settings: OrderExperienceUi) : OrderExperienceUiState
}
