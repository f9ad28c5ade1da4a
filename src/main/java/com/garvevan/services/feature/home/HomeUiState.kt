/*
 * Models the home screen as exactly one of four states: loading, empty, an error message, or
 * content holding settings, lists and dashboard values.
 */
package com.garvevan.services.feature.home

sealed interface HomeUiState {
    data object Loading : HomeUiState
    data object Empty : HomeUiState
    /**
     * The dashboard fields have defaults, so Content can be built from the settings and four lists
     * alone.
     */
    data class Content(
        val settings: HomeSettings,
        val banners: List<HomeBanner>,
        val categories: List<HomeCategory>,
        val socialPlatforms: List<SocialPlatform>,
        val trustItems: List<HomeTrustItem>,
        // User Dashboard Data
        val userName: String = "",
        val balance: String = "0.00",
        val currency: String = "USD",
        val activeOrdersCount: Int = 0
    ) : HomeUiState
    data class Error(val message: String) : HomeUiState
}
