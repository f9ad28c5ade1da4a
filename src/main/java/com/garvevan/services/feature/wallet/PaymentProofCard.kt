/*
 * Lets the user attach a payment proof to a transfer request and upload it through the view model.
 * The request's payment_proof.mode sets the behaviour: "hidden" shows nothing, and any other value
 * only changes the hint text. The picked file is read into base64 by loadPaymentImage or
 * loadPaymentPdf and stored in the caller-owned selected state. A successful upload copies that
 * content into saved, so both values outlive this card. Whether the saved banner and the save
 * button appear depends on comparing the selected content with saved.
 */
package com.garvevan.services.feature.wallet

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvevan.services.ui.components.S7SHLoadingIndicator
import com.garvevan.services.ui.theme.S7SHOrange
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Proof of payment for a manual transfer: pick an image or a PDF, save it to the request
 * (POST payments/{ref}/proof). selected holds the picked file (kind to base64) until it is saved;
 * saved holds the last content the server accepted.
 */
@Composable
fun PaymentProofCard(
    request: JSONObject,
    vm: ShamCashViewModel,
    selected: MutableState<Pair<String, String>?>,
    saved: MutableState<String?>,
) {
    val proof = request.optJSONObject("payment_proof")
    // A missing payment_proof object and a missing mode key both default to "optional".
    val mode = proof?.optString("mode", "optional") ?: "optional"
    // This return comes before any remember call, so when mode switches to or from "hidden" the
    // local picker state below is dropped and created again.
    if (mode == "hidden") return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // processing is handed to the loaders. While it is true, both pickers are disabled and the
    // spinner shows.
    val processing = remember { mutableStateOf(false) }
    // selectionError is also handed to the loaders. When it is non-blank, it replaces
    // vm.proofError in the message at the bottom.
    val selectionError = remember { mutableStateOf("") }
    val preview = remember { mutableStateOf(false) }
    // The uri is null when the user backs out of the picker, and it is passed to the loader
    // unchanged.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        scope.launch { loadPaymentImage(uri, context, processing, selectionError, { selected.value = "image" to it }, {}) }
    }
    val pdfPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        scope.launch { loadPaymentPdf(uri, context, processing, selectionError, { selected.value = "pdf" to it }, {}) }
    }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), border = BorderStroke(1.dp, S7SHOrange.copy(alpha = .25f))) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = RoundedCornerShape(14.dp), color = S7SHOrange.copy(alpha = .1f), content = ComposableSingletonsPaymentProofCardKt.ProofIcon)
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Text("إشعار الدفع", fontWeight = FontWeight.Bold)
                    Text(if (mode == "required") "إرفاق الإشعار مطلوب قبل الإرسال" else "إرفاق الإشعار اختياري", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The banner shows only when the server reports attached and the user has either
            // selected nothing or selected exactly the content last saved. Picking a different
            // file hides the banner until that file is saved.
            if (proof?.optBoolean("attached") == true && (selected.value == null || selected.value?.second == saved.value)) {
                Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.primaryContainer, content = ComposableSingletonsPaymentProofCardKt.SavedBanner)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Picking is blocked while a file is being read and while the view model is busy,
                // so a new pick cannot start during either.
                OutlinedButton(onClick = { imagePicker.launch("image/*") }, modifier = Modifier.weight(1f), enabled = !processing.value && !vm.busy, content = ComposableSingletonsPaymentProofCardKt.PickImageButtonContent)
                OutlinedButton(onClick = { pdfPicker.launch("application/pdf") }, modifier = Modifier.weight(1f), enabled = !processing.value && !vm.busy, content = ComposableSingletonsPaymentProofCardKt.PickPdfButtonContent)
            }
            if (processing.value || vm.proofUploading) S7SHLoadingIndicator(Modifier.heightIn(max = 28.dp), strokeWidth = 2.dp)
            // The selection splits into kind ("image" or "pdf", as set by the two pickers) and
            // base64 content.
            selected.value?.let { (kind, content) ->
                Text(if (kind == "pdf") "تم اختيار ملف PDF" else "تم اختيار صورة", fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (kind == "image") TextButton(onClick = { preview.value = true }, content = ComposableSingletonsPaymentProofCardKt.PreviewButtonContent)
                    // Clearing the selection also clears the view model's proof error but keeps
                    // saved. Re-picking the same file therefore still counts as saved.
                    TextButton(onClick = { selected.value = null; vm.clearProofError() }, content = ComposableSingletonsPaymentProofCardKt.ClearSelectionButtonContent)
                }
                // The trailing callback given to uploadProof sets saved to this content, which
                // hides this button. Picking the same content again does not bring the button
                // back.
                if (content != saved.value) {
                    Button(onClick = { vm.uploadProof(request.optString("reference"), kind, content) { saved.value = content } }, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy) { Text("حفظ إشعار الدفع") }
                }
                if (preview.value && kind == "image") {
                    // The decode is remembered per content string. Bad base64 or an image that
                    // cannot be decoded gives null, and the dialog then shows only its close
                    // button.
                    val bitmap = remember(content) { runCatching { Base64.decode(content, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }.getOrNull() }
                    AlertDialog(
                        onDismissRequest = { preview.value = false },
                        text = { bitmap?.let { Image(it, contentDescription = "معاينة إشعار الدفع", modifier = Modifier.fillMaxWidth()) } },
                        confirmButton = { TextButton(onClick = { preview.value = false }, content = ComposableSingletonsPaymentProofCardKt.ClosePreviewButtonContent) },
                    )
                }
            }
            // Example: if selectionError is "" and proofError is "X", the card shows "X". Any
            // non-blank selectionError hides the view model's error.
            val message = selectionError.value.ifBlank { vm.proofError }
            if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
    }
}
