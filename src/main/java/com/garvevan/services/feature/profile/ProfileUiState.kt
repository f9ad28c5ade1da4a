/*
 * Immutable snapshot of the profile screen's state; its defaults describe a loading screen on the
 * home page with no user, messages or sessions.
 */
package com.garvevan.services.feature.profile

import com.garvevan.services.data.remote.S7SHRemoteUser

data class ProfileUiState(
    val isLoading: Boolean = true,
    val busy: Boolean = false,
    val user: S7SHRemoteUser? = null,
    val errorMessage: String = "",
    val message: String = "",
    val page: String = "home",
    val expired: Boolean = false,
    val emailStage: String = "password",
    val challengeId: String = "",
    val sessions: List<ProfileSession> = emptyList(),
)
