/*
 * Decides whether a remote user has finished the verification that their registration needs, and
 * turns any thrown error into a single message for display.
 */
package com.garvevan.services.feature.auth

import com.garvevan.services.core.network.S7SHApiException
import com.garvevan.services.data.remote.S7SHRemoteUser

internal fun S7SHRemoteUser.hasCompletedRegistrationVerification(): Boolean {
    // An explicit server flag, true or false, overrides every local rule below.
    registrationAccessAllowed?.let { return it }
    return when (registrationMethod.orEmpty()) {
        "phone" -> phoneVerified
        "email" -> emailVerified
        "email_phone" -> emailVerified && phoneVerified
        else -> if (email.isNotBlank() && !phone.isNullOrBlank()) {
            emailVerified && phoneVerified
        } else {
            emailVerified || phoneVerified
        }
    }
}

internal fun Throwable.s7shAuthMessage(fallback: String = "تعذر تنفيذ الطلب. حاول مرة أخرى."): String {
    val api = this as? S7SHApiException
    // The first non-blank field error beats the general message, and map iteration order decides
    // which field counts as first.
    api?.fieldErrors?.values?.asSequence()?.flatten()?.firstOrNull { it.isNotBlank() }
        ?.let { return it }
    return api?.message?.takeIf { it.isNotBlank() }
        ?: message?.takeIf { it.isNotBlank() }
        ?: fallback
}
