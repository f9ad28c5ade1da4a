/*
 * Shows a blocking dialog whenever the authenticated "orders/attention" endpoint lists an order
 * that has a code request, and otherwise opens Support for a new ticket invitation. A polling loop
 * that runs only while the screen is resumed, and a one-shot fetch triggered by the focus signal,
 * both write the shared pending state. The dialog reads that state and posts the user's answer.
 * The in-memory deferred and acknowledgedInvitations sets stop the same request or invitation from
 * firing again while this host stays composed. The function returns whether the dialog is
 * currently shown.
 */
package com.garvevan.services.feature.orders

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.garvevan.services.core.network.S7SHApiClient
import com.garvevan.services.ui.components.CopyValueRow
import com.garvevan.services.ui.theme.S7SHOrange
import com.garvevan.services.ui.theme.s7shOrangeContent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Modal interactif: quand une commande est « en attente de code », on affiche un
 * dialogue pour que le client fournisse le code, signale qu'il n'a rien reçu ou
 * reporte la demande. Retourne true tant que le dialogue est affiché.
 */
@Composable
fun OrderAttentionHost(
    enabled: Boolean,
    onOpenSupport: (String) -> Unit,
): Boolean {
    val context = LocalContext.current
    // The client is created once per composition of this host and is shared by both effects and
    // the dialog's send action.
    val api = remember { S7SHApiClient(context) }

    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Holds the single order object the dialog shows, where null means no dialog. The focus
    // effect, the polling loop and the dialog buttons all write it.
    val pending = remember { mutableStateOf<JSONObject?>(null) }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Demandes de code déjà traitées ou reportées dans cette session (évite de
    // les ré-afficher immédiatement).
    val deferred = remember { mutableSetOf<String>() }

    // Invitation ids already acknowledged and opened. The set lives only in memory, so it is lost
    // when the host leaves composition.
    val acknowledgedInvitations = remember { mutableSetOf<String>() }
    // The polling loop keeps running across recompositions, so it reads the latest callback
    // through this state instead of the lambda captured when it started.
    val openSupport by rememberUpdatedState(onOpenSupport)

    // Focus on an order: poll immediately for that reference without waiting
    // for the 6s cadence.
    val focusedOrder by OrderAttentionSignals.focus.collectAsState()
    // Runs again each time the focused value changes and is cancelled when it changes mid-request.
    LaunchedEffect(focusedOrder) {
        val reference = focusedOrder?.first ?: return@LaunchedEffect
        try {
            val response = api.get("orders/attention", authenticated = true)
            val data = response.optJSONArray("data")
            val items = (0 until (data?.length() ?: 0)).mapNotNull { data?.optJSONObject(it) }
            // Only an order with a non-null code request is shown. Its id is removed from
            // deferred, so focusing an order brings back a prompt the user postponed. This path
            // does not check submitting.
            items.firstOrNull { it.optString("reference") == reference }?.takeIf { !it.isNull("code_request_id") }
                ?.also { deferred.remove(it.optString("code_request_id")); pending.value = it }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the effect stops it and is not swallowed as a network
            // failure.
            throw e
        } catch (_: Exception) { /* the 6s poll retries */ }
    }

    // Restarts when enabled or the lifecycle owner changes. Setting enabled to false cancels the
    // loop and starts nothing new.
    LaunchedEffect(lifecycleOwner, enabled) {
        if (!enabled) return@LaunchedEffect
        // repeatOnLifecycle cancels this loop while backgrounded and resumes on
        // return: no polling (and no spurious modal/invitation) while off-screen.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        while (true) {
            try {
                val response = api.get("orders/attention", authenticated = true)
                val data = response.optJSONArray("data")
                val items = (0 until (data?.length() ?: 0)).mapNotNull { data?.optJSONObject(it) }
                val promptCode = items.firstOrNull {
                    val id = it.optString("code_request_id")
                    // org.json's optString turns a JSON null into the text "null", so both blank
                    // and "null" mean there is no request. Requests the user deferred are skipped.
                    id.isNotBlank() && id != "null" && !deferred.contains(id)
                }
                // Ne pas remplacer le prompt pendant un envoi en cours.
                if (!submitting) { pending.value = promptCode }
                // Invitations are only checked when no code prompt is pending, so at most one of
                // the two actions happens per tick.
                if (promptCode == null) {
                    // Invitation with a ticket reference: open Support directly,
                    // once per invitation.
                    val invite = items.firstOrNull {
                        val invitationId = it.optString("invitation_id")
                        val ticket = it.optString("ticket_reference")
                        invitationId.isNotBlank() && invitationId != "null"
                            && !acknowledgedInvitations.contains(invitationId)
                            && ticket.isNotBlank() && ticket != "null"
                    }
                    if (invite != null) {
                        // getString throws if a key is missing. The catch below then skips both
                        // the ack and the navigation for this tick.
                        val invitationId = invite.getString("invitation_id")
                        // Ack first, then navigate.
                        api.post(
                            "orders/${invite.getString("reference")}/attention-ack",
                            JSONObject().put("invitation_id", invitationId),
                            authenticated = true,
                        )
                        // This is reached only after the post returns without throwing. A failed
                        // ack leaves the invitation unacknowledged, so it is retried 6 s later.
                        acknowledgedInvitations.add(invitationId)
                        openSupport(invite.getString("ticket_reference"))
                    }
                }
            } catch (e: CancellationException) {
                // Lets repeatOnLifecycle cancel the loop when the screen drops below RESUMED.
                throw e
            } catch (_: Exception) {
                // On réessaie au prochain tour.
            }
            // The wait applies after both success and failure. Because delay can be cancelled,
            // backgrounding the screen stops the loop here.
            delay(6000)
        }
        }
    }

    val item = pending.value
    // The dialog needs both conditions, and the return value on the last line mirrors the same
    // test.
    if (enabled && item != null) {
        val requestId = item.optString("code_request_id")
        // The input resets whenever a different request id is shown.
        var code by remember(requestId) { mutableStateOf("") }

        Dialog(
            // Fermer le dialogue reporte la demande (sauf pendant un envoi).
            onDismissRequest = {
                if (!submitting) {
                    // Treats dismissal as "later". The poll skips this id from then on, but the
                    // focus effect can bring it back.
                    deferred.add(requestId)
                    pending.value = null
                }
            },
        ) {
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(2.dp, S7SHOrange.copy(alpha = 0.5f)),
            ) {
            Column(
                modifier = Modifier
                    .imePadding()
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Surface(modifier = Modifier.size(56.dp), shape = CircleShape, color = S7SHOrange.copy(alpha = 0.14f)) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(Icons.Default.Key, contentDescription = null, tint = S7SHOrange)
                    }
                }
                Text("الإدارة بانتظار الكود", color = S7SHOrange, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(item.optString("service"), fontWeight = FontWeight.SemiBold)
                CopyValueRow("رقم الطلب", item.optString("reference"))
                Text(item.optString("instructions"), fontSize = 13.sp)

                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.take(128) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !submitting,
                    singleLine = true,
                    label = { Text("الكود المطلوب") },
                )
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)

                // A nested helper shared by the two answer buttons. The submitting flag blocks
                // double sends and also stops the poll and dismissal from replacing the prompt
                // during a send.
                fun send(outcome: String) {
                    if (submitting) return
                    submitting = true
                    error = ""
                    scope.launch {
                        try {
                            val payload = JSONObject().put("request_id", requestId).put("outcome", outcome)
                            // The typed code, trimmed, is sent only with the "received" outcome.
                            // The "not_received" outcome sends just the id and outcome.
                            if (outcome == "received") payload.put("code", code.trim())
                            api.post("orders/${item.getString("reference")}/code-response", payload, authenticated = true)
                            // The request is deferred and hidden only after the post succeeds. On
                            // failure the dialog stays open with an error and the same request id.
                            deferred.add(requestId)
                            pending.value = null
                            code = ""
                            Toast.makeText(context, "وصل ردك إلى الإدارة", Toast.LENGTH_SHORT).show()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (exception: Exception) {
                            // Shows the exception's own message when it has one, and otherwise the
                            // fixed fallback text.
                            error = exception.message ?: "تعذر الإرسال؛ حاول مجددًا"
                        } finally {
                            // Runs on success, failure and cancellation, so the buttons and the
                            // input never stay disabled.
                            submitting = false
                        }
                    }
                }

                Button(
                    onClick = { send("received") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !submitting && code.trim().length >= 2,
                    colors = ButtonDefaults.buttonColors(containerColor = S7SHOrange, contentColor = s7shOrangeContent()),
                ) { Text(if (submitting) "جارٍ الإرسال…" else "إرسال الكود للإدارة") }

                OutlinedButton(
                    onClick = { send("not_received") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !submitting,
                ) { Text("لم أستلم الكود / لم يصلني شيء") }

                TextButton(
                    onClick = { deferred.add(requestId); pending.value = null },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !submitting,
                ) { Text("لاحقًا") }
            }
            }
        }
    }
    // The caller gets true only while the dialog is actually composed.
    return enabled && item != null
}
