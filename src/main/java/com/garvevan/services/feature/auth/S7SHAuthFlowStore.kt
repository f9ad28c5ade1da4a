/*
 * Keeps the state of the one auth flow in progress, registration verification or password reset,
 * in a process-wide singleton that screens share. Each begin call clears everything and then fills
 * in its own fields, the update calls change only parts of the running flow, and clear returns
 * everything to NONE. Fields are volatile with private setters, so any thread sees the latest
 * single write, but a begin sequence of several writes is not atomic.
 */
package com.garvevan.services.feature.auth

import com.garvevan.services.data.remote.S7SHVerificationTicket

internal object S7SHAuthFlowStore {
    @Volatile
    var purpose: S7SHAuthFlowPurpose = S7SHAuthFlowPurpose.NONE
        private set

    @Volatile
    var email: String = ""
        private set

    @Volatile
    var channel: String = ""
        private set

    @Volatile
    var destination: String = ""
        private set

    @Volatile
    var challengeId: Long? = null
        private set

    @Volatile
    var resendAfterSeconds: Int = 0
        private set

    @Volatile
    var passwordResetToken: String? = null
        private set

    @Volatile
    var passwordResetCode: String? = null
        private set

    fun beginRegistrationVerification(
        channel: String,
        destination: String,
        challengeId: Long?,
        resendAfterSeconds: Int
    ) {
        // Clearing first drops leftovers from an earlier flow, such as a password reset token or
        // code.
        clear()
        purpose = S7SHAuthFlowPurpose.REGISTRATION_VERIFICATION
        this.channel = channel.trim().lowercase()
        this.destination = destination.trim()
        this.challengeId = challengeId
        // Negative delays are stored as 0, so an input of -5 becomes 0.
        this.resendAfterSeconds = resendAfterSeconds.coerceAtLeast(0)
    }

    fun beginEmailVerification(email: String, challengeId: Long?, resendAfterSeconds: Int = 0) {
        beginRegistrationVerification("email", email.trim(), challengeId, resendAfterSeconds)
    }

    /**
     * A blank ticket channel or masked destination keeps the previous value, while challengeId and
     * the resend delay are always overwritten, even with a null id.
     */
    fun updateRegistrationChallenge(ticket: S7SHVerificationTicket) {
        challengeId = ticket.challengeId
        ticket.channel?.trim()?.takeIf { it.isNotBlank() }?.let {
            channel = it.lowercase()
        }
        ticket.destinationMasked?.trim()?.takeIf { it.isNotBlank() }?.let {
            destination = it
        }
        resendAfterSeconds = ticket.resendAfterSeconds.coerceAtLeast(0)
    }

    fun beginPasswordReset(email: String, requestToken: String) {
        clear()
        purpose = S7SHAuthFlowPurpose.PASSWORD_RESET
        this.email = email.trim()
        // The plain email doubles as the destination, so screens that show destination work for
        // both flows.
        destination = email.trim()
        channel = "email"
        passwordResetToken = requestToken
    }

    fun updatePasswordResetToken(requestToken: String) {
        passwordResetToken = requestToken
    }

    fun setPasswordResetCode(code: String) {
        passwordResetCode = code.trim()
    }

    fun clear() {
        purpose = S7SHAuthFlowPurpose.NONE
        email = ""
        channel = ""
        destination = ""
        challengeId = null
        resendAfterSeconds = 0
        passwordResetToken = null
        passwordResetCode = null
    }
}
