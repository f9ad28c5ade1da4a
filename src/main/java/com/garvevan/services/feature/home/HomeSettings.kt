package com.garvevan.services.feature.home

/**
 * Every field has a default, so HomeSettings() alone yields a complete home screen configuration;
 * bannerIntervalSeconds and tickerSpeedSeconds hold durations in seconds, and categoriesLimit caps
 * how many categories the home page lists.
 */
data class HomeSettings(
    val showBanners: Boolean = true,
    val bannerIntervalSeconds: Int = 4,
    val showSocial: Boolean = true,
    val socialTitle: String = "تابع\u0640\u0640\u0640\u0640\u0640\u0640نا",
    val showTicker: Boolean = true,
    val tickerLabel: String = "تنبيه",
    val tickerText: String = "متجر النجمة",
    val tickerSpeedSeconds: Int = 14,
    val showCategories: Boolean = true,
    val categoriesTitle: String = "الخدمات الرئيسية",
    val categoriesSubtitle: String = "اختر القسم للوصول لخدمتك",
    val showTrust: Boolean = true,
    val trustTitle: String = "لماذا متجر النجمة؟",
    val categoriesLimit: Int = 12
)
