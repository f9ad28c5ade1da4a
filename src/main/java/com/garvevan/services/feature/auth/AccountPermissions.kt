/*
 * Shows a consent dialog for account terms: it fetches the current policy from the account-policy
 * endpoint without authentication, lets the user read it and tick agreement, then requests any
 * runtime permissions not yet granted before handing an acceptance object to the caller.
 * AccountPermissionsDialog owns the loading, retry and consent state, acceptance builds the result
 * from the loaded policy, and PolicyDetailsDialog renders the summary and legal pages. Completion
 * reaches onComplete in one of two ways: directly when nothing is missing, or from the permission
 * launcher's callback after the system prompt returns, whatever the user chose there.
 */
package com.garvevan.services.feature.auth

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.garvevan.services.core.network.S7SHApiClient
import com.garvevan.services.ui.components.S7SHLoadingIndicator
import com.garvevan.services.ui.theme.S7SHOrange
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun AccountPermissionsDialog(
    busy: Boolean = false,
    error: String = "",
    onComplete: (JSONObject) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // A null policy means the terms are not loaded yet, and the details button, checkbox and
    // confirm button stay disabled while it is null.
    var policy by remember { mutableStateOf<JSONObject?>(null) }
    var policyError by remember { mutableStateOf("") }
    // retry is the key of the loading effect below, so each increment reruns the fetch.
    var retry by remember { mutableIntStateOf(0) }
    var accepted by remember { mutableStateOf(false) }
    var requesting by remember { mutableStateOf(false) }
    var showDetails by remember { mutableStateOf(false) }

    // Runs on first composition and again whenever retry changes. A success clears the error
    // message. A failure leaves any previously loaded policy in place.
    LaunchedEffect(retry) {
        try {
            val response = S7SHApiClient(context).get("account-policy", authenticated = false)
            policy = response.getJSONObject("data")
            policyError = ""
        } catch (e: Exception) {
            // Once this is set while policy is still null, the progress bar disappears and the
            // retry button appears instead.
            policyError = "تعذر تحميل الشروط الحالية. تحقق من الاتصال ثم أعد المحاولة."
        }
    }
    // The caller's error is checked for "version" or a fixed phrase to detect stale terms. A match
    // unticks the checkbox, drops the policy so the confirm button disables, and triggers a
    // refetch. The empty default matches neither, so first composition does nothing here.
    LaunchedEffect(error) {
        if (error.contains("version") || error.contains("تغيرت الشروط")) {
            accepted = false
            policy = null
            retry += 1
        }
    }
    // The launcher callback is registered once, so it reads onComplete through this state to reach
    // the latest lambda rather than the one captured on first composition.
    val currentOnComplete by rememberUpdatedState(onComplete)
    // The grant results are ignored. The callback only clears requesting and completes with an
    // acceptance built from whatever policy is loaded at that moment.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { requesting = false; currentOnComplete(acceptance(context, policy)) }

    val text = policy?.optString("text").orEmpty()
    if (showDetails) {
        PolicyDetailsDialog(
            summary = text,
            pages = policy?.optJSONArray("legal_pages"),
            onDismiss = { showDetails = false },
        )
    }

    // Back presses and outside taps do nothing while the caller is busy or a permission request is
    // open.
    AlertDialog(
        onDismissRequest = { if (!busy && !requesting) onDismiss() },
        shape = RoundedCornerShape(28.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        icon = { Icon(Icons.Filled.Security, null, tint = S7SHOrange) },
        title = { Text("شروط الحساب والإذن", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                Modifier
                    .heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "قبل إنشاء حسابك، اطّلع على الشروط وسياسة الاستخدام ثم وافق للمتابعة.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The bar shows only while a load is pending with no error.
                if (policy == null && policyError.isBlank()) {
                    LinearProgressIndicator(
                        Modifier.fillMaxWidth(),
                        color = S7SHOrange,
                    )
                }
                TextButton(
                    onClick = { showDetails = true },
                    enabled = policy != null,
                ) { Text("عرض الشروط وسياسة الاستخدام") }
                if (policyError.isNotBlank()) {
                    Text(policyError)
                    TextButton(onClick = { retry += 1 }) { Text("إعادة المحاولة") }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = accepted,
                        onCheckedChange = { accepted = it },
                        enabled = policy != null && !busy && !requesting,
                    )
                    Text(
                        "قرأت الشروط وسياسة الاستخدام وأوافق عليهما",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
                if (busy || requesting) S7SHLoadingIndicator()
            }
        },
        confirmButton = {
            Button(
                enabled = policy != null && accepted && !busy && !requesting,
                onClick = {
                    val missing = AccountPermissionPolicy.permissions.filter {
                        // Only permissions not yet granted are collected. For example, if two are
                        // listed and one is already granted, the prompt asks for just one.
                        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
                    }
                    if (missing.isEmpty()) {
                        onComplete(acceptance(context, policy))
                    } else {
                        // Set before launching so every control stays disabled until the callback
                        // clears it.
                        requesting = true
                        launcher.launch(missing.toTypedArray())
                    }
                },
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = S7SHOrange),
            ) { Text("موافقة وإنشاء الحساب", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy && !requesting) { Text("إلغاء") }
        },
    )
}

/**
 * Precondition: policy must be loaded and carry a string "version", since getString throws
 * JSONException otherwise. The result is the payload plus a legal_pages array holding one
 * slug/version pair per page. Two pages give two entries, and their titles and content are not
 * copied.
 */
private fun acceptance(context: android.content.Context, policy: JSONObject?): JSONObject {
    val payload = AccountPermissionPolicy.payload(context, policy!!.getString("version"))
    val pages = JSONArray()
    // An absent legal_pages array yields an empty list rather than an error.
    val items = policy.optJSONArray("legal_pages") ?: JSONArray()
    repeat(items.length()) { index ->
        val item = items.getJSONObject(index)
        pages.put(
            JSONObject()
                .put("slug", item.getString("slug"))
                .put("version", item.getString("version")),
        )
    }
    return payload.put("legal_pages", pages)
}

@Composable
fun PolicyDetailsDialog(summary: String, pages: JSONArray?, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("إغلاق") }
        },
        title = { Text("الشروط وسياسة الاستخدام", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                Modifier
                    .heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The summary comes from the policy's "text" field, which becomes an empty string
                // when missing, so a blank summary is skipped entirely.
                if (summary.isNotBlank()) Text(summary)
                // Null pages give zero iterations, so the non-null assertion inside never runs on
                // null.
                repeat(pages?.length() ?: 0) { index ->
                    val page = pages!!.getJSONObject(index)
                    Text(page.optString("title"), style = MaterialTheme.typography.titleSmall)
                    // Page content is parsed as HTML in legacy mode and flattened with toString,
                    // so tags and styling are dropped and only plain text is shown.
                    Text(
                        android.text.Html.fromHtml(
                            page.optString("content"),
                            android.text.Html.FROM_HTML_MODE_LEGACY,
                        ).toString(),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}
