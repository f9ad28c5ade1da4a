/*
 * Ways an order for a service can be placed.
 */
package com.garvevan.services.feature.service

enum class ServiceOrderMode {
    QUANTITY,
    OPTIONS,
    DIRECT,
    CUSTOM_AMOUNT
}
