/*
 * Lists the four states an order's status can take.
 */
package com.garvevan.services.feature.orders

enum class S7SHOrderStatus {
    PENDING,
    PROCESSING,
    COMPLETED,
    CANCELED
}
