/*
 * Drives account deletion through one state flow that the screen observes. Construction loads the
 * server's deletion status. Requesting or cancelling a deletion sets busy, runs the repository
 * call in the view model scope, and clears busy on success or failure. A confirmed deletion also
 * wipes the local session, the remember-me flag and the auth flow store, and blocks further
 * requests.
 */
package com.garvevan.services.feature.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.data.repository.S7SHAuthRepository
import com.garvevan.services.data.repository.S7SHExperienceRepository
import com.garvevan.services.feature.auth.S7SHAuthFlowStore
import com.garvevan.services.feature.auth.S7SHAuthSessionManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AccountManagementViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = S7SHExperienceRepository(app)
    private val mutable = MutableStateFlow(AccountManagementState())
    val state = mutable.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            try {
                val deletion = repository.deletionStatus()
                // A success builds a fresh state, so busy, deleted and error return to their
                // defaults; cancel relies on this to clear busy.
                mutable.value = AccountManagementState(loading = false, deletion = deletion)
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the coroutine is not shown to the user as an error.
                throw error
            } catch (error: Exception) {
                // Keeps any previously loaded deletion; error stays null if the exception has no
                // message.
                mutable.value = mutable.value.copy(loading = false, busy = false, error = error.message)
            }
        }
    }

    fun request(password: String, reason: String) {
        // Ignores calls while a request runs or after deletion is done, preventing duplicate
        // requests.
        if (mutable.value.busy || mutable.value.deleted) return
        mutable.value = mutable.value.copy(busy = true, error = null)

        viewModelScope.launch {
            try {
                val response = repository.requestDeletion(password, reason)
                // A missing data or status key, or any status other than processed, ends in the
                // catch below with busy cleared.
                val status = response.getJSONObject("data").getString("status")
                check(status == "processed") { "لم يصل تأكيد اكتمال الحذف. أعد التحقق من حالة الحساب." }

                // The server confirmed the deletion; clear the local session state.
                S7SHAuthRepository(getApplication()).clearLocalSession()
                S7SHAuthSessionManager.setRememberMe(getApplication(), false)
                S7SHAuthFlowStore.clear()
                mutable.value = mutable.value.copy(busy = false, deleted = true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutable.value = mutable.value.copy(
                    busy = false,
                    error = error.message ?: "تعذر إكمال الحذف. تحقق من الاتصال ثم أعد المحاولة."
                )
            }
        }
    }

    fun cancel() {
        if (mutable.value.busy) return
        mutable.value = mutable.value.copy(busy = true, error = null)
        viewModelScope.launch {
            try {
                repository.cancelDeletion()
                // refresh launches its own coroutine, so busy stays true until that reload
                // replaces the state or fails.
                refresh()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutable.value = mutable.value.copy(busy = false, error = error.message)
            }
        }
    }
}
