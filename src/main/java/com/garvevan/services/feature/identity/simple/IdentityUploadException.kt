/*
 * Upload failure with a status code that submitIdentityWithRecovery checks when deciding whether
 * to retry.
 */
package com.garvevan.services.feature.identity.simple

class IdentityUploadException(message: String, val status: Int) : IllegalStateException(message)
