/*
 * Holds one labelled value that an order records for an input field.
 */
package com.garvevan.services.feature.orders

data class S7SHOrderField(
    val id: String,
    val label: String,
    val value: String
)
