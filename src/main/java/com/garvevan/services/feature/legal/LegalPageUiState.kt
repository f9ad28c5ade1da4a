/*
 * Holds one legal page's load state; the defaults mean loading, with every text field empty.
 */
package com.garvevan.services.feature.legal

data class LegalPageUiState(
    val loading: Boolean = true,
    val title: String = "",
    val summary: String = "",
    val content: String = "",
    val version: String = "",
    val updatedAt: String = "",
    val error: String = ""
)
