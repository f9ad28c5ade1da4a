/*
 * Groups visibility flags with the text and numeric values for banner, social, ticker, categories
 * and trust sections; each show flag is followed by its section's fields.
 */
package com.garvevan.services.data.remote

data class S7SHRemoteHomeSettings(
    val showBanners: Boolean,
    val bannerIntervalSeconds: Int,
    val showSocial: Boolean,
    val socialTitle: String,
    val showTicker: Boolean,
    val tickerLabel: String,
    val tickerText: String,
    val tickerSpeedSeconds: Int,
    val showCategories: Boolean,
    val categoriesTitle: String,
    val categoriesSubtitle: String,
    val categoriesLimit: Int,
    val showTrust: Boolean,
    val trustTitle: String,
)
