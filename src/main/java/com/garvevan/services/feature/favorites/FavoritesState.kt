/*
 * Immutable snapshot of the favorites screen: loading flag, raw JSON items and error text.
 */
package com.garvevan.services.feature.favorites

import org.json.JSONObject

data class FavoritesState(
    val loading:Boolean=true,
    val items:List<JSONObject> = emptyList(),
    val error:String?=null
)
