package com.garvevan.services.data.remote

/**
 * receivedAt is monotonic milliseconds from nanoTime, comparable only with other nanoTime
 * readings, not serverTime.
 */
data class FastWindow(
    val open: Boolean,
    val mode: String,
    val serverTime: Long,
    val opensAt: Long?,
    val receivedAt: Long = System.nanoTime() / 1_000_000,
)
