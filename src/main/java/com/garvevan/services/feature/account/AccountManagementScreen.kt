/*
 * Renders an account-deletion form driven by AccountManagementViewModel's state flow. The password
 * and note are local state in this composable, while busy, loading, error, deletion and deleted
 * come from the model. The delete button only opens a confirmation dialog, and only that dialog's
 * confirm button calls model.request with the typed password and note. Once the model reports
 * deleted, the screen clears the password, calls onDeleted and shows just a short message instead
 * of the form.
 */
package com.garvevan.services.feature.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState

@Composable
fun AccountManagementScreen(
    onDeleted: () -> Unit,
    model: AccountManagementViewModel = viewModel()
) {
    // collectAsState recomposes the screen each time the model emits a new state, so the busy,
    // error and deleted checks below always read the latest value.
    val state by model.state.collectAsState()
    // Kept with remember, so the typed password survives recomposition but not leaving
    // composition; it reaches the model only through the dialog's confirm button.
    var password by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var showConfirm by remember { mutableStateOf(false) }

    // Keyed on state.deleted, so the effect restarts only when that flag changes; a change from
    // false to true calls onDeleted once rather than on every recomposition.
    LaunchedEffect(state.deleted) {
        if (state.deleted) {
            password = ""
            onDeleted()
        }
    }
    // The early return skips both the form and the dialog, so no further request or cancel can be
    // started after deletion.
    if (state.deleted) {
        Text("تم حذف حسابك. جارٍ العودة إلى تسجيل الدخول…", modifier = Modifier.padding(20.dp))
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            deleteAccountContent()
        }

        val deletion = state.deletion
        // The safe call makes a null deletion compare unequal to "pending", so the notice and
        // cancel button stay hidden.
        if (deletion?.optString("status") == "pending") {
            Text("لديك طلب سابق بمهلة انتظار. يمكنك تأكيد الحذف الفوري الآن أو إلغاء الطلب السابق.")
            TextButton(onClick = { model.cancel() }, enabled = !state.busy, content = cancelRequestButtonText)
        }

        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy,
            label = currentPasswordLabel,
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        OutlinedTextField(
            value = note,
            onValueChange = { note = it.take(1000) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy,
            label = deletionReasonLabel,
            minLines = 2
        )
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // Requires not busy, not loading and a password with at least one non-whitespace
        // character; a password of three spaces leaves the button disabled.
        Button(
            onClick = { showConfirm = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = !state.busy && !state.loading && password.isNotBlank(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
        ) {
            Text(if (state.busy) "جارٍ حذف الحساب…" else "حذف حسابي")
        }
    }

    // Dismissing the dialog, or tapping its back button, only clears showConfirm and sends
    // nothing; confirm clears it before calling request.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = immediateDeleteConfirmTitle,
            text = deleteWarningText,
            confirmButton = {
                Button(
                    onClick = { showConfirm = false; model.request(password, note) },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    content = confirmDeleteButtonText
                )
            },
            dismissButton = { TextButton(onClick = { showConfirm = false }, content = backButtonText) }
        )
    }
}
