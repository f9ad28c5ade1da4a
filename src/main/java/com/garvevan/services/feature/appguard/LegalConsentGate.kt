/*
 * Shows a modal consent dialog that cannot be dismissed while the view model's state reports that
 * consent is required. The state is collected from LegalGateViewModel, and the view model's
 * refresh and accept handle retrying and accepting. The loaded policy pages are passed to
 * PolicyDetailsDialog as a JSON array.
 */
package com.garvevan.services.feature.appguard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel

import com.garvevan.services.feature.auth.PolicyDetailsDialog
import com.garvevan.services.ui.theme.S7SHOrange
import com.garvevan.services.ui.theme.s7shOrangeContent

import org.json.JSONArray

@Composable
fun LegalConsentGate(model: LegalGateViewModel = viewModel()) {
    // Collecting the state as Compose state recomposes the gate on each emission, so the dialog
    // disappears as soon as required turns false.
    val state by model.state.collectAsState()
    if (!state.required) return
    // Because this remember comes after the early return, the flag is dropped whenever the gate
    // hides, and it starts false again if consent becomes required later.
    var showPages by remember { mutableStateOf(false) }

    if (showPages) {
        // The array is rebuilt on every recomposition while the pages are shown, keeping the order
        // of state.pages.
        val pagesJson = JSONArray().apply { state.pages.forEach { put(it) } }
        PolicyDetailsDialog("", pagesJson) { showPages = false }
    }
    // The dismiss request is ignored, so the gate stays until the terms are accepted.
    Dialog(
        onDismissRequest = { /* cannot be dismissed */ },
    ) {
        Surface(
            shape = RoundedCornerShape(22.dp),
            color = androidx.compose.material3.MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, S7SHOrange.copy(alpha = 0.3f)),
        ) {
            Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("تحديث الشروط والسياسة", style = androidx.compose.material3.MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text("أوافق على شروط التطبيق وسياسة الاستخدام وشروط الاستخدام", style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
                // The button stays disabled until pages has one entry per item; for example, 2
                // pages for 3 items keeps it off.
                TextButton(onClick = { showPages = true }, enabled = state.pages.size == state.items.size) {
                    Text("عرض الشروط")
                }
                // While an error is set, a retry button calls refresh, and accepting stays
                // blocked.
                state.error?.let { Text(it, color = androidx.compose.material3.MaterialTheme.colorScheme.error); TextButton(onClick = model::refresh) { Text("إعادة المحاولة") } }
                // Disabling the button while accepting stops repeated taps from sending a second
                // accept during the save.
                Button(onClick = model::accept, modifier = Modifier.fillMaxWidth(),
                    enabled = !state.accepting && state.pages.size == state.items.size && state.error == null,
                    colors = ButtonDefaults.buttonColors(containerColor = S7SHOrange, contentColor = s7shOrangeContent())) {
                    Text(if (state.accepting) "جارٍ الحفظ…" else "أوافق وأتابع")
                }
            }
        }
    }
}
