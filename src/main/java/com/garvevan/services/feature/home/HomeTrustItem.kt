/*
 * Describes one item in the home trust section, pairing a title with an icon key.
 */
package com.garvevan.services.feature.home

data class HomeTrustItem(
    val id: Long,
    val title: String,
    val iconKey: String
)
