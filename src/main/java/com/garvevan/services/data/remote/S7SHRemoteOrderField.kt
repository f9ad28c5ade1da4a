/*
 * Holds one order-form field's label, input type, optional length limits, choices and sort
 * position; optionLabels defaults to an empty map when omitted.
 */
package com.garvevan.services.data.remote

data class S7SHRemoteOrderField(
    val key: String,
    val label: String,
    val type: String,
    val placeholder: String?,
    val helpText: String?,
    val required: Boolean,
    val options: List<String>,
    val minLength: Int?,
    val maxLength: Int?,
    val displayOrder: Int,
    val optionLabels: Map<String, String> = emptyMap()
)
