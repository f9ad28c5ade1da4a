/*
 * Describes one contact entry; all four fields are non-null strings.
 */
package com.garvevan.services.data.remote

data class S7SHRemoteOrderContact(
    val type: String,
    val label: String,
    val target: String,
    val iconKey: String,
)
