package com.garvevan.services.feature.identity

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvevan.services.feature.auth.AccountPermissionsDialog
import com.garvevan.services.ui.components.DamascusTime
import com.garvevan.services.ui.components.S7SHLoadingIndicator
import com.garvevan.services.ui.components.S7SHPageHeader
import com.garvevan.services.ui.theme.S7SHOrange
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Identity verification screen. The full-screen photo camera takes precedence, then the video
 * recorder, then the status view.
 */
@Composable
fun KycScreen(onBack: () -> Unit, vm: KycViewModel = viewModel()) {
    val ui by vm.state.collectAsState()
    val context = LocalContext.current
    var photoField by remember { mutableStateOf<JSONObject?>(null) }
    var videoOpen by remember { mutableStateOf(false) }
    var termsShown by remember { mutableStateOf(false) }
    // Null when the context chain holds no Activity; then no secure flag is set.
    val window = remember(context) { context.findActivity()?.window }
    // Identity documents stay out of screenshots and the recents preview while this screen is shown.
    DisposableEffect(window) {
        // Read before the flag is added, so it records whether the window was already secure;
        // ScreenSecureEffect gets that value with the window.
        val secure = window != null && window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        ScreenSecureEffect(secure, window)
    }
    // Polls every 15 s while the request is under review; stops once it is reviewed.
    LaunchedEffect(ui.review) { if (ui.review) vm.pollStatusUntilCancelled() }
    // Closes the terms dialog once setup is no longer required.
    LaunchedEffect(ui.setupRequired) { if (!ui.setupRequired) termsShown = false }

    val field = photoField
    val ticket = ui.videoTicket
    // The photo camera wins over the video recorder. The recorder also needs a ticket, and the
    // status view shows if the ticket is gone.
    if (field != null) {
        // Leaving this branch drops the remembered file, so each camera opening asks for a new
        // one.
        val target = remember(field) { vm.photoCaptureFile() }
        KycPhotoCapture(
            field = field,
            target = target,
            error = ui.error,
            onCaptured = { key, file -> photoField = null; vm.capturedImage(key, file) },
            onCancel = { photoField = null; vm.clearError() },
            onError = vm::showError,
        )
    } else if (videoOpen && ticket != null) {
        Box(Modifier.fillMaxSize()) {
            KycVideoCapture(
                ticket = ticket,
                fileFactory = vm::videoCaptureFile,
                onCaptured = { file -> videoOpen = false; vm.capturedVideo(file) },
                onCancel = { videoOpen = false; vm.clearError() },
                onError = vm::showError,
            )
            // The status column is not composed here, so errors are drawn over the recorder.
            if (ui.error.isNotBlank()) {
                Surface(Modifier.align(Alignment.TopCenter).safeDrawingPadding().padding(16.dp), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.errorContainer) {
                    Text(ui.error, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer)
                }
            }
        }
    } else {
        // The dialog is shown over the status column, not instead of it.
        if (termsShown) {
            AccountPermissionsDialog(
                busy = ui.busy,
                error = ui.error,
                onComplete = vm::acceptPolicy,
                onDismiss = { termsShown = false },
            )
        }
        Column(Modifier.fillMaxSize()) {
            S7SHPageHeader(title = "توثيق الهوية", onBack = onBack)
            if (ui.loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { S7SHLoadingIndicator(color = S7SHOrange) }
            } else Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (ui.busy) {
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = S7SHOrange)
                    if (ui.uploadLabel.isNotBlank()) Text(ui.uploadLabel)
                }
                if (ui.error.isNotBlank()) {
                    Text(ui.error, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = vm::clearError, content = closeLabel)
                }
                val request = ui.request
                val status = request?.optString("status").orEmpty()
                // Order matters: level 2 hides any request, and setup comes before starting.
                // Rejected is checked before review, so a rejected request offers a new one.
                when {
                    ui.level == 2 -> KycCard {
                        Text("هويتك موثقة", fontWeight = FontWeight.Bold)
                        if (ui.identityMethod.isNotBlank()) Text("طريقة التوثيق: ${ui.identityMethod}")
                        if (ui.verifiedAt.isNotBlank()) Text("تاريخ التوثيق: ${DamascusTime.display(ui.verifiedAt)}")
                    }
                    ui.setupRequired -> KycCard {
                        Text("وافق على شروط الحساب والأذونات لبدء توثيق الهوية.")
                        Button(onClick = { termsShown = true }, enabled = !ui.busy, modifier = Modifier.fillMaxWidth(), content = showTermsLabel)
                    }
                    request == null -> KycCard {
                        Text("وثّق هويتك بصورة الهوية وفيديو قصير.")
                        Button(onClick = vm::begin, enabled = !ui.busy, modifier = Modifier.fillMaxWidth(), content = startVerificationLabel)
                    }
                    status == "rejected" -> KycCard {
                        Text("لم يُقبل طلب التوثيق.", fontWeight = FontWeight.Bold)
                        // For a JSON null, optString gives the text "null"; the isNull check keeps
                        // it from showing.
                        request.optString("review_note").takeIf { it.isNotBlank() && !request.isNull("review_note") }?.let { Text(it) }
                        Button(onClick = vm::begin, enabled = !ui.busy, modifier = Modifier.fillMaxWidth(), content = startNewRequestLabel)
                    }
                    ui.review -> KycCard {
                        Text("طلبك قيد المراجعة. ستتحدث الحالة تلقائيًا.", fontWeight = FontWeight.Bold)
                        Button(onClick = vm::refresh, enabled = !ui.busy, modifier = Modifier.fillMaxWidth(), content = updateStatusLabel)
                        OutlinedButton(onClick = vm::editData, enabled = !ui.busy, modifier = Modifier.fillMaxWidth(), content = editDataLabel)
                    }
                    else -> {
                        // One card per unfinished upload; the video uses the VIDEO key instead of
                        // a field label.
                        for (pendingField in ui.pending) KycCard {
                            Text("لم يكتمل رفع ${if (pendingField == KycViewModel.VIDEO) "الفيديو" else fieldLabel(ui.schema, pendingField)}. الملف محفوظ لإعادة الرفع.")
                            Button(onClick = { vm.retryUpload(pendingField) }, enabled = !ui.busy, modifier = Modifier.fillMaxWidth(), content = completeFileUploadLabel)
                            OutlinedButton(onClick = { vm.discardUpload(pendingField) }, enabled = !ui.busy, modifier = Modifier.fillMaxWidth(), content = cancelSavedFileLabel)
                        }
                        val fields = ui.schema.optJSONArray("fields")
                        // Without "fields" the list is empty; !! is reached only when the length
                        // is above zero.
                        val photoFields = List(fields?.length() ?: 0) { fields!!.getJSONObject(it) }
                        for (photo in photoFields) {
                            // A field without "key" makes getString throw.
                            val key = photo.getString("key")
                            KycCard {
                                Text(photo.optString("label", key), fontWeight = FontWeight.Bold)
                                if (photo.optString("help").isNotBlank()) Text(photo.optString("help"))
                                // Only guide URLs starting with "http" (http or https) are loaded.
                                photo.optString("guide_url").takeIf { it.startsWith("http") }?.let { GuideImage(it) }
                                ui.previews[key]?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp)) }
                                when {
                                    // A pending field gets no camera button here; its retry card
                                    // above handles it.
                                    vm.isAwaitingApproval(key) -> {
                                        Button(onClick = { vm.acceptImage(key) }, enabled = !ui.busy, modifier = Modifier.fillMaxWidth(), content = acceptImageLabel)
                                        // The view model is told first, then the camera reopens
                                        // for the same field.
                                        OutlinedButton(onClick = { vm.retakeImage(key); photoField = photo }, enabled = !ui.busy, modifier = Modifier.fillMaxWidth(), content = retakePhotoLabel)
                                    }
                                    key in ui.pending -> Unit
                                    else -> {
                                        if (ui.answers.containsKey(key)) Text("تم رفع الصورة ✓", color = S7SHOrange)
                                        OutlinedButton(onClick = { vm.clearError(); photoField = photo }, enabled = !ui.busy, modifier = Modifier.fillMaxWidth()) {
                                            Text(if (ui.answers.containsKey(key)) "إعادة التصوير" else "تصوير ${photo.optString("label", key)}")
                                        }
                                    }
                                }
                            }
                        }
                        if (ticket != null) KycCard {
                            Text(ticket.optString("label", "فيديو التوثيق"), fontWeight = FontWeight.Bold)
                            if (ticket.optString("help").isNotBlank()) Text(ticket.optString("help"))
                            if (ui.answers.containsKey(KycViewModel.VIDEO)) Text("تم رفع الفيديو ✓", color = S7SHOrange)
                            // The video comes last: every photo must be uploaded first.
                            val photosDone = photoFields.all { ui.answers.containsKey(it.getString("key")) }
                            // While the video upload is pending, only its retry card can act on
                            // it.
                            if (KycViewModel.VIDEO !in ui.pending) {
                                // With no photo fields, all() is true, so the video can be
                                // recorded at once.
                                Button(onClick = { vm.clearError(); videoOpen = true }, enabled = !ui.busy && photosDone, modifier = Modifier.fillMaxWidth()) {
                                    Text("تسجيل الفيديو")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun KycCard(content: @Composable () -> Unit) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)),
    ) {
        Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}

// The field's example image; a failed load (other than a missing image) can be retried.
@Composable
private fun GuideImage(url: String) {
    // Bumping attempt changes a produceState key and reloads the image.
    var attempt by remember { mutableIntStateOf(0) }
    val guide by produceState<Pair<ImageBitmap?, Boolean>?>(null, url, attempt) {
        // Cleared first, so a reload shows neither image nor retry button until it ends.
        value = null
        value = withContext(Dispatchers.IO) { loadGuideBitmap(url) }
    }
    val loaded = guide ?: return
    loaded.first?.let { Image(it, contentDescription = null, modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp)) }
    // Retry shows only when there is no image and the second value is false.
    if (loaded.first == null && !loaded.second) TextButton(onClick = { attempt++ }, content = reloadSampleLabel)
}

/**
 * Label of the field with this key. The first match wins; with no fields array, no match or no
 * label it falls back to the key.
 */
private fun fieldLabel(schema: JSONObject, key: String): String {
    val fields = schema.optJSONArray("fields") ?: return key
    for (index in 0 until fields.length()) {
        val field = fields.optJSONObject(index) ?: continue
        if (field.optString("key") == key) return field.optString("label", key)
    }
    return key
}

private fun Context.findActivity(): Activity? {
    var current: Context? = this
    // Walks the ContextWrapper chain; a base that is neither a wrapper nor an Activity ends the
    // walk with null.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * Photo camera for one field: CameraX preview and ImageCapture; the saved file goes to onCaptured
 * under the field's key through ImageSaveCallback.
 */
@Composable
internal fun KycPhotoCapture(
    field: JSONObject,
    target: File,
    error: String,
    onCaptured: (String, File) -> Unit,
    onCancel: () -> Unit,
    onError: (String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val previewView = remember { PreviewView(context) }
    // Remembered so the shutter button and the bound use case share one ImageCapture.
    val capture = remember { ImageCapture.Builder().build() }
    var bound by remember { mutableStateOf(false) }
    // Passed as state, not value, so ImageSaveCallback holds the same flag the button reads.
    val taking = remember { mutableStateOf(false) }
    // Lets the remembered save callback below call the latest lambdas without being rebuilt.
    val currentOnCaptured by rememberUpdatedState(onCaptured)
    val currentOnError by rememberUpdatedState(onError)
    val executor = remember(context) { ContextCompat.getMainExecutor(context) }
    val saveCallback = remember(field, target) {
        ImageSaveCallback({ key, file -> currentOnCaptured(key, file) }, field, target, taking) { currentOnError(it) }
    }

    DisposableEffect(lifecycleOwner) {
        // Holders shared by the listener and the dispose step, which may run in either order.
        val disposed = Ref.BooleanRef()
        val preview = Ref.ObjectRef<Preview?>()
        val provider = Ref.ObjectRef<ProcessCameraProvider?>()
        val future = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor, so binding and setting bound happen on the main
        // thread.
        future.addListener({
            // The provider may arrive after this effect was disposed; binding then would leak the camera.
            if (disposed.element) return@addListener
            try {
                val cameraProvider = future.get()
                provider.element = cameraProvider
                val useCase = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                preview.element = useCase
                // Only "front" picks the front camera; a missing or other value uses the back one.
                val selector = if (field.optString("camera", "back") == "front") CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                cameraProvider.bindToLifecycle(lifecycleOwner, selector, useCase, capture)
                bound = true
            } catch (_: Exception) {
                currentOnError("تعذر فتح الكاميرا المحددة. تحقق من صلاحية الكاميرا.")
            }
        }, executor)
        CameraDisposeEffect(disposed, preview, provider, capture)
    }

    // System back cancels, like the back button below.
    BackHandler(onBack = onCancel)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().safeDrawingPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(field.optString("label", "صورة الهوية"), color = Color.White, style = MaterialTheme.typography.titleMedium)
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            // Disabled until bound and while a capture runs, so the button cannot start a second
            // takePicture into target.
            Button(
                enabled = bound && !taking.value,
                onClick = {
                    taking.value = true
                    capture.takePicture(ImageCapture.OutputFileOptions.Builder(target).build(), executor, saveCallback)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("التقاط الصورة") }
            TextButton(onClick = onCancel, content = backLabel)
        }
    }
}
