/*
 * Normalizes text so Arabic letter variants, diacritics and punctuation compare equal. Service
 * JSON items are kept when every query term appears in their title, reference or category.
 */
package com.garvevan.services.feature.wallet

import java.text.Normalizer
import java.util.Locale
import org.json.JSONObject

fun supportSearchText(value: String): String {
    return Normalizer.normalize(value, Normalizer.Form.NFKD)
        .replace(Regex("[\\p{M}\u0640]"), "")
        .lowercase(Locale.ROOT)
        .replace('أ', 'ا')
        .replace('إ', 'ا')
        .replace('آ', 'ا')
        .replace('ى', 'ي')
        .replace('ة', 'ه')
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim()
}

fun supportServiceMatches(items: List<JSONObject>, query: String): List<JSONObject> {
    val normalized = supportSearchText(query)
    val terms = normalized.split(' ').filter(String::isNotBlank)
    // A query with no letters or digits returns every item in its original order.
    if (terms.isEmpty()) return items
    return items
        .filter { item ->
            val searchable = supportSearchText(
                "${item.optString("title")} ${item.optString("reference")} ${item.optString("category")}"
            )
            terms.all(searchable::contains)
        }
        .sortedWith(
            compareBy<JSONObject> { !supportSearchText(it.optString("title")).startsWith(normalized) }
        )
}
