/*
 * Describes one service form input: type, optional length bounds, and select options with display
 * labels.
 */
package com.garvevan.services.feature.service

data class ServiceInputField(
    val id: String,
    val label: String,
    val placeholder: String = "",
    val type: ServiceInputType = ServiceInputType.TEXT,
    val isRequired: Boolean = true,
    val minLength: Int? = null,
    val maxLength: Int? = null,
    val helperText: String = "",
    val options: List<String> = emptyList(),
    val optionLabels: Map<String, String> = emptyMap()
) {
    fun displayOption(value: String): String {
        // Missing or blank labels fall back to the raw value itself.
        return optionLabels[value]?.takeIf(String::isNotBlank) ?: value
    }
}
