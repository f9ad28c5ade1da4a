/*
 * Shows a dialog that loads the customer's account security settings and lets them switch extra
 * sign-in protection between an email code, an Android biometric key, or off. The settings are
 * loaded once through S7SHApiClient when the dialog opens. A change then takes two steps that
 * share the remembered state: posting the password and chosen mode returns a challenge, and
 * posting that challenge with a six-digit emailed code confirms it. The busy flag disables the
 * inputs and both buttons, and blocks dismissal, while any request runs. Whether a challenge is
 * present decides which step is shown.
 */
package com.garvevan.services.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.garvevan.services.core.network.S7SHApiClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun CustomerSecuritySettingsDialog(email: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val api = androidx.compose.runtime.remember { S7SHApiClient(context) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Holds the server's data object. It stays null until the load succeeds, and while null the
    // mode radios and the confirm button stay disabled.
    val settings = androidx.compose.runtime.remember { mutableStateOf<JSONObject?>(null) }
    // Starts true so the controls stay locked and the dialog cannot be dismissed until the first
    // load finishes.
    val busy = androidx.compose.runtime.remember { mutableStateOf(true) }
    val error = androidx.compose.runtime.remember { mutableStateOf("") }
    val password = androidx.compose.runtime.remember { mutableStateOf("") }
    val code = androidx.compose.runtime.remember { mutableStateOf("") }
    val mode = androidx.compose.runtime.remember { mutableStateOf("email") }
    // A non-null challenge means the user has passed the password step and must now enter the
    // emailed code.
    val challenge = androidx.compose.runtime.remember { mutableStateOf<String?>(null) }
    // Keeps the second value returned by CustomerBiometric.create until the server confirms the
    // change.
    val pendingKey = androidx.compose.runtime.remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // Cancellation is rethrown so that closing the dialog ends the coroutine instead of
        // showing a message. Other failures show the exception text or a fallback.
        try { settings.value = api.get("account/security", authenticated = true).getJSONObject("data") }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { error.value = e.message ?: "تعذر تحميل الإعدادات." }
        finally { busy.value = false }
    }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text("حماية حساب العميل") },
        text = {
            val current = settings.value
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                // optString returns an empty string for a missing key, so a missing or unloaded
                // mode falls to the password label.
                Text("الحماية الحالية: ${when (current?.optString("mode")) { "email" -> "رمز البريد"; "biometric" -> "بصمة الإصبع / تحقق Android الحيوي مع بديل البريد"; else -> "كلمة المرور" }}")
                Text("يستخدم هذا الخيار مستشعر البصمة وليس معرف الهاتف. يختار Android وسيلة التحقق الحيوي القوية المتاحة وقد يعرض الوجه على جهاز يدعمه. لا تُرسل بصمتك إلى السيرفر. يستخدم الهاتف مفتاحًا محميًا بالبصمة لتوقيع طلب الدخول. عند تغيير الهاتف أو البصمات يمكنك استخدام رمز البريد.", style = MaterialTheme.typography.bodySmall)
                // Only an explicit false shows this notice. Unloaded settings show nothing here
                // but still disable the radios.
                if (current?.optBoolean("available") == false) Text("المصادقة الإضافية متوقفة من الإدارة حاليًا.")
                if (challenge.value == null) {
                    listOf("email" to "رمز البريد الإلكتروني", "biometric" to "بصمة الإصبع عبر Android", "off" to "إلغاء المصادقة الإضافية").forEach { (value, label) ->
                        Row(verticalAlignment = Alignment.Top) { RadioButton(mode.value == value, { mode.value = value }, enabled = !busy.value && current?.optBoolean("available") == true); Text(label, Modifier.padding(top = 12.dp)) }
                    }
                    OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("كلمة المرور") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                } else {
                    Text("أرسلنا رمزًا لبريدك لتأكيد التغيير. لن يتغير الإعداد قبل التحقق.")
                    // Keeps digits only and at most six of them, so typing "12-34 567" leaves
                    // "123456". The confirm button needs exactly six.
                    OutlinedTextField(code.value, { code.value = it.filter { c -> c in '0'..'9' }.take(6) }, Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("رمز التأكيد") }, singleLine = true)
                }
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
                SecurityContacts(current?.optJSONArray("contacts"))
            }
        },
        confirmButton = {
            Button(enabled = !busy.value && settings.value?.optBoolean("available") == true && if (challenge.value == null) password.value.isNotBlank() else code.value.length == 6, onClick = {
                busy.value = true; error.value = ""
                scope.launch {
                    try {
                        if (challenge.value == null) {
                            val body = JSONObject().put("password", password.value).put("mode", mode.value)
                            // The first value of the pair is sent to the server as public_key. The
                            // second is kept for activation after the code is confirmed.
                            if (mode.value == "biometric") CustomerBiometric.create(context, email).also { body.put("public_key", it.first); pendingKey.value = it.second }
                            challenge.value = api.post("account/security", body, authenticated = true).getJSONObject("data").getString("challenge")
                            // The password is cleared once a challenge arrives. It is left in
                            // place if the request throws, so the user can retry.
                            password.value = ""
                        } else {
                            // The confirm response replaces settings, so the current-protection
                            // line shows the newly saved mode.
                            settings.value = api.post("account/security/confirm", JSONObject().put("challenge", challenge.value).put("code", code.value), authenticated = true).getJSONObject("data")
                            // The pending key is activated only after the server accepts the code,
                            // and only if biometric is still the selected mode.
                            pendingKey.value?.let { if (mode.value == "biometric") CustomerBiometric.usePending(context, email, it) }
                            // The success message is shown through the error state, so it appears
                            // in the error color.
                            challenge.value = null; code.value = ""; error.value = "تم حفظ إعداد الحماية."
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        error.value = e.message ?: "تعذر حفظ الإعداد."
                    } finally {
                        // Runs after both steps, whether they succeed or fail, so the controls are
                        // re-enabled for another try.
                        busy.value = false
                    }
                }
            }) { Text(if (challenge.value == null) "متابعة التحقق" else "تأكيد وحفظ") }
        },
        dismissButton = { TextButton(onDismiss, enabled = !busy.value) { Text("إغلاق") } },
    )
}
