/*
 * Shows a sign-in security challenge as a dialog and reports the proof to the caller through
 * onProof. A biometric challenge signs the challenge nonce through CustomerBiometric and passes
 * the resulting token with true. Any challenge accepts a six-digit email code, which is passed
 * with false. The email code can be requested by posting the challenge id to auth/security/email.
 * SecurityContacts lists the challenge's support links.
 */
package com.garvevan.services.feature.auth

import android.os.CancellationSignal
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.garvevan.services.core.network.S7SHApiClient
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun SecurityContacts(contacts: JSONArray?) {
    val uri = LocalUriHandler.current
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A null array gives zero iterations, so nothing is drawn.
        for (i in 0 until (contacts?.length() ?: 0)) {
            // Entries that are not JSON objects are skipped.
            val item = contacts?.optJSONObject(i) ?: continue
            val url = item.optString("url")
            // Only https URLs get a button, and a failure to open the link is swallowed by
            // runCatching.
            if (url.startsWith("https://")) TextButton(onClick = { runCatching { uri.openUri(url) } }) { Text("↗ " + item.optString("label", "التواصل مع الدعم")) }
        }
    }
}
@Composable
fun CustomerSecurityChallenge(challenge: JSONObject, email: String, busy: Boolean, error: String, onCancel: () -> Unit, onProof: (String, Boolean) -> Unit) {
    // The code is keyed on challenge, so a new challenge clears it, while localError and sending
    // carry over.
    val context = LocalContext.current; val scope = rememberCoroutineScope(); var code by remember(challenge) { mutableStateOf("") }; var localError by remember { mutableStateOf("") }; var sending by remember { mutableStateOf(false) }; var signal by remember { mutableStateOf<CancellationSignal?>(null) }
    // Cancels any pending biometric request when the challenge changes or the dialog leaves
    // composition.
    DisposableEffect(challenge) { onDispose { signal?.cancel() } }
    // Dismissing is ignored while a proof is being checked.
    AlertDialog(onDismissRequest = { if (!busy) onCancel() }, title = { Text("تأكيد الأمان") }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Text("أكمل التحقق خلال 5 دقائق. لا تشارك الرمز مع أي شخص.")
            if (challenge.optString("method") == "biometric") {
                // The previous signal is cancelled first, so at most one biometric request stays
                // pending. Errors show in localError.
                Button(onClick = { signal?.cancel(); signal = CustomerBiometric.sign(context, email, challenge.optString("nonce"), { token -> onProof(token, true) }) { localError = it } }, modifier = Modifier.fillMaxWidth(), enabled = !busy && !sending) { Text("تأكيد ببصمة الجهاز") }
                // sending disables both buttons until the request ends, and finally clears it on
                // success or failure.
                TextButton(onClick = { sending = true; scope.launch { try { S7SHApiClient(context).post("auth/security/email", JSONObject().put("challenge", challenge.optString("challenge"))); localError = "تم إرسال رمز البريد." } catch (e: Exception) { localError = e.message ?: "تعذر إرسال الرمز." } finally { sending = false } } }, enabled = !sending && !busy) { Text("إرسال رمز إلى البريد") }
            }
            // Keeps digits only, up to six, so pasting "12-34 567" yields "123456".
            OutlinedTextField(code, { code = it.filter { c -> c in '0'..'9' }.take(6) }, label = { Text("رمز البريد") }, modifier = Modifier.fillMaxWidth(), enabled = !busy, singleLine = true)
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
            if (localError.isNotEmpty()) Text(localError)
            SecurityContacts(challenge.optJSONArray("contacts"))
        }
    }, confirmButton = { Button({ onProof(code, false) }, enabled = !busy && code.length == 6) { Text(if (busy) "جارٍ التحقق…" else "تأكيد الدخول") } }, dismissButton = { TextButton(onCancel, enabled = !busy) { Text("إلغاء") } })
}
