/*
 * Three execution modes a service can have: automatic, manual or fast.
 */
package com.garvevan.services.feature.service

enum class ServiceExecutionMode {
    AUTOMATIC,
    MANUAL,
    FAST,
}
