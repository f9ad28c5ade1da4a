/*
 * Screen state for a service: loading, loaded details, nothing to show, or an error message.
 */
package com.garvevan.services.feature.service

sealed interface ServiceUiState {
    data object Loading : ServiceUiState

    data class Content(
        val service: ServiceDetails
    ) : ServiceUiState

    data object Empty : ServiceUiState

    data class Error(
        val message: String
    ) : ServiceUiState
}
