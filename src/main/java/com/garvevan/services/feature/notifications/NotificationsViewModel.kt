/*
 * Holds the notification list for the UI and keeps it current by polling a repository, marking
 * items read and choosing at most one popup. poll() runs under a coroutine mutex: it loads the
 * list, switches per-user preferences and a NotificationPresentationPolicy when the user id
 * changes, overlays locally pending reads, builds policy events and publishes a new
 * NotificationsUiState. Read marks are stored in a pending_reads set first and then sent by
 * retryReads, so a failed send is retried on the next poll.
 */
package com.garvevan.services.feature.notifications

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.core.notifications.NotificationDeliveryLock
import com.garvevan.services.core.notifications.NotificationPresentationPolicy
import com.garvevan.services.data.repository.S7SHInAppNotification
import com.garvevan.services.data.repository.S7SHNotificationsRepository
import com.garvevan.services.feature.wallet.FundingReceiptSignals
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NotificationsViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = S7SHNotificationsRepository(application)
    private val lock = Mutex()
    /**
     * Compared with each response's user id; a change rebuilds prefs and policy.
     */
    private var ownerId: Long? = null
    private var prefs: SharedPreferences? = null
    private var policy: NotificationPresentationPolicy? = null
    /**
     * Together with paymentDecisionActive this gates ingest: a popup may be promoted only while
     * this is true and no payment decision is active.
     */
    private var allowPopup = true
    private var paymentDecisionActive = false
    private var polling: Job? = null

    private val _uiState = MutableStateFlow(NotificationsUiState())
    val uiState: StateFlow<NotificationsUiState> = _uiState.asStateFlow()

    fun setPaymentDecisionActive(active: Boolean) {
        paymentDecisionActive = active
        // Starting a payment decision also removes a popup already shown; ending one only reopens
        // the gate for later polls.
        if (active) dismissPopup()
    }

    fun setPopupAllowed(allowed: Boolean) {
        allowPopup = allowed
        if (!allowed) {
            policy?.dismiss()
            _uiState.value = _uiState.value.copy(popup = null)
        }
    }

    /**
     * Called on every destination change: while signed in the list is polled every 15 seconds; a
     * signed-out session stops polling and clears the list. No popup is promoted over the list
     * itself.
     */
    fun setLoggedIn(loggedIn: Boolean, viewingList: Boolean) {
        // Runs before the early returns, so the popup gate is updated even when polling is already
        // active.
        setPopupAllowed(loggedIn && !viewingList)
        if (!loggedIn) {
            polling?.cancel()
            polling = null
            _uiState.value = NotificationsUiState(isLoading = false)
            return
        }
        // Repeated calls while signed in keep the existing loop instead of starting a second
        // poller.
        if (polling?.isActive == true) return
        polling = viewModelScope.launch {
            while (true) {
                poll()
                delay(15_000)
            }
        }
    }

    fun refresh() {
        viewModelScope.launch { poll() }
    }

    private fun persist() {
        val currentPolicy = policy ?: return
        val preferences = prefs ?: return
        // commit writes synchronously, so the seen markers are stored before poll leaves its
        // NotificationDeliveryLock section.
        preferences.edit()
            .putLong("seen_id", currentPolicy.lastSeenId())
            .putStringSet("seen_events", currentPolicy.seenKeys())
            .commit()
    }

    suspend fun poll() {
        lock.withLock {
        try {
            val response = repository.list()
            // A new user id switches to that user's own preference file, e.g. user 42 uses
            // s7sh_alerts_42, and resets the visible state.
            if (ownerId != response.userId) {
                ownerId = response.userId
                prefs = getApplication<Application>()
                    .getSharedPreferences("s7sh_alerts_${response.userId}", Context.MODE_PRIVATE)
                val restored = prefs!!
                policy = NotificationPresentationPolicy(
                    restored.getLong("seen_id", -1L),
                    restored.getStringSet("seen_events", emptySet()).orEmpty()
                )
                _uiState.value = NotificationsUiState()
            }
            // Ids marked read locally but not yet confirmed are shown as read until retryReads
            // removes them.
            val pendingReads = prefs!!.getStringSet("pending_reads", emptySet()).orEmpty()
            val items = response.items.map { notification ->
                if (pendingReads.contains(notification.id.toString())) notification.copy(isRead = true) else notification
            }
            // createdAt falls back to 0 when it does not parse; an event may pop up only if not
            // suppressed by funding signals, not an attention prompt, and important or of a listed
            // type compared in lower case, so "Wallet" qualifies.
            val events = items.map { notification ->
                NotificationPresentationPolicy.Event(
                    notification.id,
                    notification.eventKey,
                    notification.presentationGroup,
                    runCatching { OffsetDateTime.parse(notification.createdAt).toInstant().toEpochMilli() }.getOrDefault(0L),
                    !notification.isRead,
                    !FundingReceiptSignals.suppresses(getApplication(), notification.targetReference, notification.walletCredit) &&
                        !notification.attentionPrompt &&
                        (notification.important || notification.type.lowercase() in setOf("admin", "wallet", "payment", "order", "support"))
                )
            }
            // Merging persisted markers, ingesting and persisting happen in one section, so they
            // do not interleave with other code synchronised on the same lock.
            val decision = synchronized(NotificationDeliveryLock) {
                policy!!.mergeProcessed(prefs!!.getLong("seen_id", -1L), prefs!!.getStringSet("seen_events", emptySet()).orEmpty())
                policy!!.ingest(events, System.currentTimeMillis(), allowPopup && !paymentDecisionActive).also { persist() }
            }
            // The promoted event is mapped back to its item and checked again; a read or
            // suppressed item gives no popup.
            val popup = decision?.let { promoted -> items.firstOrNull { it.id == promoted.id } }
                ?.takeIf { !it.isRead && !FundingReceiptSignals.suppresses(getApplication(), it.targetReference, it.walletCredit) }
            // Only unread ids above the last acknowledged maximum shake the bell; with the default
            // 0 every unread item counts.
            val acknowledgedBell = prefs!!.getLong("bell_acknowledged_id", 0L)
            _uiState.value = NotificationsUiState(
                isLoading = false,
                items = items,
                unreadCount = items.count { !it.isRead },
                shakeBell = items.any { !it.isRead && it.id > acknowledgedBell },
                errorMessage = "",
                popup = popup
            )
            // Runs while the mutex is still held, so sends do not overlap with another poll or
            // markRead retry.
            retryReads()
        } catch (failure: CancellationException) {
            // Rethrown so cancelling the polling job is not shown as a load error.
            throw failure
        } catch (failure: Exception) {
            val state = _uiState.value
            _uiState.value = state.copy(
                isLoading = false,
                errorMessage = if (state.items.isEmpty()) failure.message ?: "تعذر تحميل الإشعارات" else ""
            )
        }
        }
    }

    // Stops at the first failure; the remaining ids stay pending for the next attempt.
    private suspend fun retryReads() {
        val preferences = prefs ?: return
        val pending = preferences.getStringSet("pending_reads", emptySet()).orEmpty()
        pending.toList().forEach { id ->
            try {
                repository.markRead(id.toLong())
                // Removes the id from a freshly read set rather than the snapshot, so ids queued
                // by markRead meanwhile are kept.
                preferences.edit().putStringSet("pending_reads", preferences.getStringSet("pending_reads", emptySet()).orEmpty() - id).commit()
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                return
            }
        }
    }

    fun acknowledgeBell() {
        // Stores the highest listed id, so only later notifications shake the bell again.
        prefs?.edit()?.putLong("bell_acknowledged_id", _uiState.value.items.maxOfOrNull { it.id } ?: 0L)?.apply()
        _uiState.value = _uiState.value.copy(shakeBell = false)
    }

    fun markRead(id: Long) {
        val notification = _uiState.value.items.firstOrNull { it.id == id } ?: return
        if (notification.isRead) return
        // The id is queued before any network call, so the read mark persists if the send fails.
        val pending = prefs?.getStringSet("pending_reads", emptySet()).orEmpty() + id.toString()
        prefs?.edit()?.putStringSet("pending_reads", pending)?.commit()
        // Every item sharing the event key is marked read; with three unread items, two of them
        // keyed A, marking one A item leaves an unreadCount of 1.
        val updated = _uiState.value.copy(
            items = _uiState.value.items.map { if (it.eventKey == notification.eventKey) it.copy(isRead = true) else it },
            unreadCount = _uiState.value.items.count { alert -> !(if (alert.eventKey == notification.eventKey) true else alert.isRead) },
            popup = _uiState.value.popup?.takeIf { it.eventKey != notification.eventKey }
        )
        if (_uiState.value.popup?.eventKey == notification.eventKey) policy?.dismiss()
        _uiState.value = updated
        // Waits on the same mutex as poll before sending.
        viewModelScope.launch {
            lock.withLock { retryReads() }
        }
    }

    fun markAllRead() {
        policy?.dismiss()
        // Each call sees the state left by the previous one, so items sharing an event key already
        // handled return early.
        _uiState.value.items.filterNot { it.isRead }.forEach { markRead(it.id) }
        _uiState.value = _uiState.value.copy(shakeBell = false, popup = null)
    }

    fun importantPopup(state: NotificationsUiState = _uiState.value): S7SHInAppNotification? {
        return state.popup
    }

    fun dismissPopup() {
        policy?.dismiss()
        _uiState.value = _uiState.value.copy(popup = null)
    }

    fun acknowledgePopup(id: Long) {
        // For a wallet-credit item with a target reference, the receipt is recorded as handled and
        // the tracked funding flow is finished when it matches that reference.
        _uiState.value.items.firstOrNull { it.id == id && it.walletCredit }
            ?.targetReference
            ?.let { reference ->
                FundingReceiptSignals.handled(getApplication(), reference, credited = true)
                if (FundingReceiptSignals.tracked(getApplication()) == reference) FundingReceiptSignals.finish(getApplication())
            }
        policy?.dismiss()
        _uiState.value = _uiState.value.copy(popup = null)
        markRead(id)
    }
}
