/*
 * Loads the home screen data from the repository and exposes it as a StateFlow that is Loading,
 * Content or Error. Construction starts the first load. Retry reloads and shows Loading, while
 * refresh reloads without changing the state first and does nothing while a load is still running.
 * Each load cancels the previous job and maps the repository result into the screen's own types.
 * On failure it publishes an error message, except that a silent reload keeps content already on
 * screen.
 */
package com.garvevan.services.feature.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.core.network.S7SHApiException
import com.garvevan.services.data.repository.S7SHHomeRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = S7SHHomeRepository(application)
    private val _uiState = MutableStateFlow<HomeUiState>(HomeUiState.Loading)
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()
    /**
     * Holds the running load so a new load can cancel it and refresh can tell whether one is in
     * progress.
     */
    private var loadJob: Job? = null

    init {
        loadHome()
    }

    /**
     * Returns at once if a load has already finished, because StateFlow always holds its current
     * value.
     */
    suspend fun awaitLoaded(): HomeUiState = uiState.first { it !is HomeUiState.Loading }

    fun retry() = loadHome()

    fun refresh() {
        if (loadJob?.isActive == true) return
        loadHome(silent = true)
    }

    private fun loadHome(silent: Boolean = false) {
        // Cancelling first keeps an older, slower request from overwriting the newer result.
        loadJob?.cancel()
        if (!silent) _uiState.value = HomeUiState.Loading
        loadJob = viewModelScope.launch {
            try {
                val result = repository.home()
                // Warm the image cache with the first banner before showing content.
                if (result.settings.showBanners) {
                    result.banners.firstOrNull()?.imageUrl?.let { HomeImageCache.load(it) }
                }
                _uiState.value = HomeUiState.Content(
                    settings = HomeSettings(result.settings.showBanners, result.settings.bannerIntervalSeconds, result.settings.showSocial, result.settings.socialTitle, result.settings.showTicker, result.settings.tickerLabel, result.settings.tickerText, result.settings.tickerSpeedSeconds, result.settings.showCategories, result.settings.categoriesTitle, result.settings.categoriesSubtitle, result.settings.showTrust, result.settings.trustTitle, result.settings.categoriesLimit),
                    banners = result.banners.map { HomeBanner(it.id, it.title, it.subtitle, it.badge, it.imageUrl, it.backgroundStart, it.backgroundEnd, it.actionType, it.categorySlug, it.externalUrl) },
                    categories = result.categories.map { HomeCategory(it.slug, it.name, it.description.orEmpty(), it.iconKey) },
                    socialPlatforms = result.socialLinks.map { SocialPlatform(it.platform, it.title, url = it.url) },
                    trustItems = result.trustItems.map { HomeTrustItem(it.id, it.title, it.iconKey) }
                )
            } catch (error: CancellationException) {
                // Rethrown so that cancellation by a newer load, or by the scope ending, is not
                // shown as an error by the catch-all below.
                throw error
            } catch (error: Throwable) {
                // If content is already showing, a failed refresh leaves it in place. If the state
                // was Error, the new message replaces it.
                if (silent && _uiState.value is HomeUiState.Content) return@launch
                val message = if (error is S7SHApiException) {
                    error.message?.takeIf { it.isNotBlank() } ?: "تعذر تحميل الصفحة الرئيسية."
                } else "تعذر تحميل الصفحة الرئيسية. تحقق من الاتصال ثم أعد المحاولة."
                _uiState.value = HomeUiState.Error(message)
            }
        }
    }
}
