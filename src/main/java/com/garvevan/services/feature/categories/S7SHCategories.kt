/*
 * Maps string category ids to a CategoryInfo that holds the id with an Arabic title and subtitle,
 * and checks ids against the six known constants. getCategoryInfo never fails: an unknown id gets
 * a generic title and subtitle but keeps its own id, so isValidCategory is the only way to tell a
 * known id from a fallback. Both methods list the six ids separately, so adding a category means
 * editing each of them.
 */
package com.garvevan.services.feature.categories

/**
 * Categories feature - category identifiers and utilities
 */
object S7SHCategories {
    // Category identifiers
    const val APPS = "apps"
    const val GAMES = "games"
    const val MOBILE = "mobile"
    const val GIFT_CARDS = "gift_cards"
    const val SUBSCRIPTIONS = "subscriptions"
    const val MORE = "more"
    
    // Get category-specific information
    fun getCategoryInfo(categoryId: String): CategoryInfo {
        // Matching uses String equality and is case sensitive, so "Apps" falls through to the
        // generic branch and keeps the id "Apps".
        return when (categoryId) {
            APPS -> CategoryInfo(
                id = APPS,
                title = "التطبيقات",
                subtitle = "شحن واشتراكات أشهر التطبيقات والخدمات الرقمية"
            )
            GAMES -> CategoryInfo(
                id = GAMES,
                title = "الألعاب",
                subtitle = "اشحن ألعابك المفضلة بسرعة وأمان"
            )
            MOBILE -> CategoryInfo(
                id = MOBILE,
                title = "الجوال والاتصالات",
                subtitle = "خدمات الاتصالات وشحن الرصيد والباقات"
            )
            GIFT_CARDS -> CategoryInfo(
                id = GIFT_CARDS,
                title = "بطاقات الهدايا",
                subtitle = "بطاقات رقمية لمختلف المتاجر والمنصات"
            )
            SUBSCRIPTIONS -> CategoryInfo(
                id = SUBSCRIPTIONS,
                title = "الاشتراكات",
                subtitle = "اشتراكات رقمية بخيارات متعددة"
            )
            MORE -> CategoryInfo(
                id = MORE,
                title = "المزيد",
                subtitle = "اكتشف المزيد من خدمات شحنك شات"
            )
            else -> CategoryInfo(
                id = categoryId,
                title = "الخدمات",
                subtitle = "خدمات شحنك شات الرقمية"
            )
        }
    }
    
    // Validate if category exists
    fun isValidCategory(categoryId: String): Boolean {
        // A new six-element list is built on each call and searched linearly, with the same
        // case-sensitive equality as getCategoryInfo.
        return categoryId in listOf(APPS, GAMES, MOBILE, GIFT_CARDS, SUBSCRIPTIONS, MORE)
    }
}
