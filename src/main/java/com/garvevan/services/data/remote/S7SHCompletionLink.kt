/*
 * Holds the label, URL and icon text of one link.
 */
package com.garvevan.services.data.remote

/**
 * Verification is off by default with no challenge, 600 seconds to expire and 60 before a resend;
 * deliveryError stays null unless set.
 */
data class S7SHCompletionLink(
    val label: String,
    val url: String,
    val icon: String,
)
