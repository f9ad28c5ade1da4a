/*
 * Shows the simple identity check as one of three full-screen modes: the photo camera, the
 * gesture-video recorder, or the form with its status cards. Everything the form shows comes from
 * the view model's ui state. Which mode is open, and whether a dialog is showing, are kept locally
 * in remember flags. Each capture hands its file back through vm.captured and closes its mode, and
 * the form only sends a new request through vm.submit while no verified status or open request
 * blocks it.
 */
package com.garvevan.services.feature.identity.simple

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvevan.services.feature.identity.KycPhotoCapture
import com.garvevan.services.ui.theme.S7SHOrange
import com.garvevan.services.ui.theme.s7shOrangeContent
import org.json.JSONObject

@Composable
fun SimpleIdentityScreen(vm: SimpleIdentityViewModel = viewModel()) {
    // Every field below is read from this one snapshot, and it recomposes on each state emission.
    val state by vm.ui.collectAsState()
    // These flags live only in this composition, so they reset to false when the screen is left
    // and rebuilt.
    var photoOpen by remember { mutableStateOf(false) }
    var videoOpen by remember { mutableStateOf(false) }
    var instructionsShown by remember { mutableStateOf(false) }
    var detailsShown by remember { mutableStateOf(false) }
    val onNameChange = remember(vm) { NameReference(vm) }

    // The camera replaces the whole screen, and the form is not composed while it is open.
    if (photoOpen) {
        // Remembered without a key, so one target file is kept for each opening of the camera and
        // a fresh one is asked for the next time.
        val target = remember { vm.captureFile(false) }
        // Rebuilt only when the form changes; it gives the camera the form's photo label, or the
        // default label, and the back camera.
        val field = remember(state.form) {
            JSONObject().put("key", "photo").put("label", state.form.optString("photo_label", "صورة الهوية")).put("camera", "back")
        }
        // Cancel clears the shown error so the form doesn't reopen with a camera error.
        KycPhotoCapture(
            field = field,
            target = target,
            error = state.error,
            onCaptured = { _, file -> photoOpen = false; vm.captured(file, false) },
            onCancel = { photoOpen = false; vm.error("") },
            onError = vm::error,
        )
    } else if (videoOpen) {
        // The Box lets the error surface sit over the recorder's preview.
        Box(Modifier.fillMaxSize()) {
            // The recorder asks fileFactory for its own file; the gesture ticket comes from the
            // state's challenge.
            SimpleIdentityVideoCapture(
                ticket = state.challenge,
                fileFactory = { vm.captureFile(true) },
                onCaptured = { file -> videoOpen = false; vm.captured(file, true) },
                onCancel = { videoOpen = false; vm.error("") },
                onError = vm::error,
            )
            // Over the preview's middle, so the error leaves the close and record buttons free for a retry.
            if (state.error.isNotBlank()) {
                // safeDrawingPadding keeps the message out of system bars and cutouts.
                Surface(Modifier.align(Alignment.Center).safeDrawingPadding().padding(16.dp), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.errorContainer) {
                    Text(state.error, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer)
                }
            }
        }
    } else {
        if (instructionsShown) {
            // With no steps array the loop below runs zero times and only the intro line shows.
            val steps = state.challenge.optJSONArray("steps")
            AlertDialog(
                onDismissRequest = { instructionsShown = false },
                confirmButton = { TextButton(onClick = { instructionsShown = false }, content = SimpleIdentityScreenSingletons.closeDialogButtonText) },
                title = SimpleIdentityScreenSingletons.instructionsTitle,
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The length comes from the challenge's video_seconds, or 20 when absent.
                        Text("اكتب اسمك كما في الهوية، ثم صوّر الهوية، ثم سجّل فيديو مدته ${state.challenge.optInt("video_seconds", 20)} ثانية تنفّذ فيه الحركات التالية بالترتيب:")
                        // The !! only runs when steps is non-null, since the range is empty
                        // otherwise.
                        for (index in 0 until (steps?.length() ?: 0)) Text("${index + 1}. ${steps!!.optString(index)}")
                    }
                },
            )
        }
        // The local val lets the null check below smart-cast request inside the dialog.
        val request = state.request
        // The details dialog needs both the flag and a request, so it hides on its own if the
        // request goes away.
        if (detailsShown && request != null) {
            AlertDialog(
                onDismissRequest = { detailsShown = false },
                confirmButton = { TextButton(onClick = { detailsShown = false }, content = SimpleIdentityScreenSingletons.closeButtonText) },
                title = { Text("طلب التوثيق") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Falls back to the raw status when no status_label is given.
                        Text("الحالة: ${request.optString("status_label", request.optString("status"))}")
                        // isNull guards against a JSON null, which optString turns into the text
                        // "null".
                        if (!request.isNull("name") && request.optString("name").isNotBlank()) Text("الاسم: ${request.optString("name")}")
                        if (!request.isNull("review_note") && request.optString("review_note").isNotBlank()) Text(request.optString("review_note"))
                    }
                },
            )
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("توثيق الهوية", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                IconButton(onClick = { instructionsShown = true }, content = SimpleIdentityScreenSingletons.infoIcon)
                // Disabled while a refresh or a send is running, so the two never overlap from
                // this button.
                IconButton(onClick = vm::refresh, enabled = !state.refreshing && !state.sending, content = SimpleIdentityScreenSingletons.refreshIcon)
            }
            if (state.refreshing) LinearProgressIndicator(Modifier.fillMaxWidth(), color = S7SHOrange)
            if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error)
            // A verified state takes precedence, and an open request's card is not shown then.
            if (state.verified) {
                IdentityCard { Text("هويتك موثقة ✓", fontWeight = FontWeight.Bold, color = S7SHOrange) }
            } else if (request != null) {
                IdentityCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("طلب التوثيق: ${request.optString("status_label", request.optString("status"))}", Modifier.weight(1f))
                        TextButton(onClick = { detailsShown = true }, content = SimpleIdentityScreenSingletons.detailsButtonText)
                    }
                }
            }
            // A new request can be sent while none is open or after a rejection.
            if (!state.verified && (request == null || request.optString("status") == "rejected")) {
                // Typing is locked while sending, so the sent name and the field stay the same.
                OutlinedTextField(
                    value = state.name,
                    onValueChange = { onNameChange(it) },
                    enabled = !state.sending,
                    singleLine = true,
                    label = { Text(state.form.optString("name_label", "الاسم الكامل")) },
                    supportingText = SimpleIdentityScreenSingletons.asInIdentityText,
                    modifier = Modifier.fillMaxWidth(),
                )
                IdentityCard {
                    Text(state.form.optString("photo_label", "صورة الهوية"), fontWeight = FontWeight.Bold)
                    // Shown only after a photo exists.
                    state.photo?.let { photo ->
                        val thumbnail = remember(photo.path, photo.lastModified()) {
                            // inSampleSize 8 decodes an eighth of each side, e.g. 2400 x 1800
                            // becomes 300 x 225; the key on lastModified re-decodes a retake
                            // written to the same path. decodeFile returns null for an unreadable
                            // file, and no image is shown then.
                            BitmapFactory.decodeFile(photo.path, BitmapFactory.Options().apply { inSampleSize = 8 })
                        }
                        // Keyed on the bitmap, so it is disposed and restarted for each new
                        // thumbnail and when the card leaves.
                        DisposableEffect(thumbnail) { BitmapRecycler(thumbnail) }
                        thumbnail?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.size(120.dp)) }
                    }
                    OutlinedButton(
                        onClick = { vm.error(""); photoOpen = true },
                        enabled = !state.sending && !state.preparing,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (state.photo == null) "تصوير الهوية" else "إعادة تصوير الهوية") }
                }
                IdentityCard {
                    Text(state.form.optString("video_label", "فيديو التحقق"), fontWeight = FontWeight.Bold)
                    if (state.video != null) Text("تم تسجيل الفيديو ✓", color = S7SHOrange)
                    OutlinedButton(
                        onClick = {
                            // A video needs a valid gesture challenge; without one the reason is shown.
                            try {
                                // Called only to validate: an IllegalArgumentException keeps the
                                // recorder closed and shows its message, and the file it returns
                                // is not used.
                                vm.captureFile(true)
                                vm.error("")
                                videoOpen = true
                            } catch (e: IllegalArgumentException) {
                                vm.error(e.message.orEmpty())
                            }
                        },
                        enabled = !state.sending && !state.preparing,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (state.video == null) "تسجيل فيديو الإيماءة" else "إعادة تسجيل الفيديو") }
                }
                if (state.preparing) Text("جارٍ تجهيز الملف…")
                if (state.sending) {
                    // progress runs 0..100 and is scaled to the indicator's 0..1.
                    LinearProgressIndicator(progress = { state.progress / 100f }, modifier = Modifier.fillMaxWidth(), color = S7SHOrange)
                    // The confirm phase replaces the percentage once the upload itself is done.
                    Text(if (state.uploadPhase == "confirm") "جارٍ تأكيد الطلب…" else "جارٍ الرفع ${state.progress}%")
                }
                // Enabled regardless of whether a photo or video exists; submit works from
                // whatever the state holds.
                Button(
                    onClick = vm::submit,
                    enabled = !state.sending && !state.preparing,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = S7SHOrange, contentColor = s7shOrangeContent()),
                ) { Text("إرسال طلب التوثيق") }
            }
        }
    }
}

/**
 * Wraps its content in a full-width, rounded surface with a faint outline and stacks it with 10 dp
 * gaps.
 */
@Composable
private fun IdentityCard(content: @Composable () -> Unit) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)),
    ) {
        Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}
