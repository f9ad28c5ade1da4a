/*
 * True only when access is ready, creation allowed, service enabled and verification not required.
 */
package com.garvevan.services.feature.service

internal fun canShowSpecialRequestButton(
    accessReady: Boolean,
    canCreate: Boolean,
    verificationRequired: Boolean,
    serviceEnabled: Boolean
): Boolean {
    return accessReady && canCreate && !verificationRequired && serviceEnabled
}
