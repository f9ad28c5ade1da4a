/*
 * Turns the home-screen JSON payload into an S7SHRemoteHome made of one settings block and four
 * lists. A missing "settings" object is replaced by an empty one, so each setting falls back to
 * its default, and numeric settings are clamped to fixed ranges. Each list is read from its own
 * array key through a nullable JSONArray extension that returns an empty list when the key is
 * absent and skips entries that are not objects. Optional text fields go through
 * optNullableString, so an absent, JSON-null or blank value becomes Kotlin null.
 */
package com.garvevan.services.data.remote

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless, so parse can be called from any thread with any payload object.
 */
internal object S7SHHomeParser {
    fun parse(data: JSONObject): S7SHRemoteHome {
        val settingsObject = data.optJSONObject("settings") ?: JSONObject()
        // Numbers are clamped after defaulting: a banner_interval_seconds of 1 becomes 2 and 30
        // becomes 15. An absent value gives 4. A value that is not a number also falls back to the
        // default before clamping.
        val settings = S7SHRemoteHomeSettings(
            showBanners = settingsObject.optBoolean("show_banners", true),
            bannerIntervalSeconds = settingsObject.optInt("banner_interval_seconds", 4).coerceIn(2, 15),
            showSocial = settingsObject.optBoolean("show_social", true),
            socialTitle = settingsObject.optString("social_title", "\u062a\u0627\u0628\u0639\u0640\u0640\u0640\u0640\u0640\u0640\u0646\u0627"),
            showTicker = settingsObject.optBoolean("show_ticker", true),
            tickerLabel = settingsObject.optString("ticker_label", "تنبيه"),
            tickerText = settingsObject.optString("ticker_text", "شحنك شات"),
            tickerSpeedSeconds = settingsObject.optInt("ticker_speed_seconds", 14).coerceIn(5, 60),
            showCategories = settingsObject.optBoolean("show_categories", true),
            categoriesTitle = settingsObject.optString("categories_title", "الخدمات الرئيسية"),
            categoriesSubtitle = settingsObject.optString("categories_subtitle", "اختر القسم للوصول لخدمتك"),
            categoriesLimit = settingsObject.optInt("categories_limit", 12).coerceIn(1, 24),
            showTrust = settingsObject.optBoolean("show_trust", true),
            trustTitle = settingsObject.optString("trust_title", "لماذا شحنك شات؟"),
        )
        // Each list keeps the order of its JSON array; display_order is only copied into the items
        // and is not used for sorting here.
        return S7SHRemoteHome(
            settings = settings,
            banners = data.optJSONArray("banners").toBanners(),
            socialLinks = data.optJSONArray("social_links").toSocialLinks(),
            categories = data.optJSONArray("categories").toCategories(),
            trustItems = data.optJSONArray("trust_items").toTrustItems(),
        )
    }

    /**
     * Fields read with optString, optLong or optInt never fail: a missing title becomes "", and a
     * missing id or display_order becomes 0. Items are therefore kept even when those keys are
     * absent.
     */
    private fun JSONArray?.toBanners(): List<S7SHRemoteHomeBanner> = buildList {
        // With a null array the builder receives nothing and the result is an empty list.
        if (this@toBanners == null) return@buildList
        for (index in 0 until length()) {
            // An array such as [{...}, 5, null] yields one banner, because the number and the null
            // are not objects.
            val item = optJSONObject(index) ?: continue
            add(
                S7SHRemoteHomeBanner(
                    id = item.optLong("id"),
                    title = item.optString("title"),
                    subtitle = item.optNullableString("subtitle"),
                    badge = item.optNullableString("badge"),
                    imageUrl = item.optNullableString("image_url"),
                    backgroundStart = item.optString("background_start", "#35103F"),
                    backgroundEnd = item.optString("background_end", "#6A1A78"),
                    actionType = item.optString("action_type", "none"),
                    categorySlug = item.optNullableString("category_slug"),
                    externalUrl = item.optNullableString("external_url"),
                    displayOrder = item.optInt("display_order"),
                ),
            )
        }
    }

    /**
     * Only url may be null. A missing platform or title gives an empty string, so callers must
     * handle links with blank labels.
     */
    private fun JSONArray?.toSocialLinks(): List<S7SHRemoteHomeSocialLink> = buildList {
        if (this@toSocialLinks == null) return@buildList
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            add(
                S7SHRemoteHomeSocialLink(
                    id = item.optLong("id"),
                    platform = item.optString("platform"),
                    title = item.optString("title"),
                    url = item.optNullableString("url"),
                    displayOrder = item.optInt("display_order"),
                ),
            )
        }
    }

    /**
     * A missing slug becomes "" rather than null. A missing icon_key falls back to "apps".
     */
    private fun JSONArray?.toCategories(): List<S7SHRemoteHomeCategory> = buildList {
        if (this@toCategories == null) return@buildList
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            add(
                S7SHRemoteHomeCategory(
                    id = item.optLong("id"),
                    name = item.optString("name"),
                    slug = item.optString("slug"),
                    description = item.optNullableString("description"),
                    iconKey = item.optString("icon_key", "apps"),
                    displayOrder = item.optInt("display_order"),
                ),
            )
        }
    }

    /**
     * A missing icon_key falls back to "verified". As in the other lists, entries that are not
     * objects are skipped.
     */
    private fun JSONArray?.toTrustItems(): List<S7SHRemoteHomeTrustItem> = buildList {
        if (this@toTrustItems == null) return@buildList
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            add(
                S7SHRemoteHomeTrustItem(
                    id = item.optLong("id"),
                    title = item.optString("title"),
                    iconKey = item.optString("icon_key", "verified"),
                    displayOrder = item.optInt("display_order"),
                ),
            )
        }
    }

    /**
     * The has and isNull checks come first, so both a missing key and a JSON null give null. After
     * that, takeIf turns blank text such as "  " into null too.
     */
    private fun JSONObject.optNullableString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key).takeIf { it.isNotBlank() }
    }
}
