/*
 * Records one fixed-length identity video with CameraX, plays it back, and hands the file on only
 * after an explicit submit. The composable binds a front or back camera preview together with a
 * Recorder, starts a take on tap and stops it itself at 20 seconds. On the take's final event it
 * decides whether the file is long enough and small enough to preview. Watchdog effects and the
 * lifecycle, back and close handlers mark a take as aborted, so its final event neither previews
 * nor reports. A retake bumps an attempt counter, which produces a fresh file and binds the camera
 * again, and two helper functions pick the on-screen gesture prompt and whether the requirement
 * bar shows.
 */
package com.garvevan.services.feature.identity.simple

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.garvevan.services.ui.theme.S7SHOrange
import com.garvevan.services.ui.theme.s7shOrangeContent
import java.io.File
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * onError receives user-facing messages, and an empty string whenever a new take starts;
 * onCaptured receives the file only from the submit button, and after that this composable no
 * longer deletes the file.
 */
@Composable
fun SimpleIdentityVideoCapture(
    ticket: JSONObject,
    fileFactory: () -> File,
    onCaptured: (File) -> Unit,
    onCancel: () -> Unit,
    onError: (String) -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val previewView = remember {
        // COMPATIBLE mode draws the preview through a TextureView, so the Compose overlays stacked
        // in the Box below can sit on top of it.
        PreviewView(context).apply { implementationMode = PreviewView.ImplementationMode.COMPATIBLE }
    }
    var streaming by remember { mutableStateOf(false) }
    var videoCapture by remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    var activeRecording by remember { mutableStateOf<Recording?>(null) }
    // Whole seconds recorded in the current take, fed by Status events; it also keys the stall
    // watchdog and selects the gesture step.
    var elapsedSeconds by remember { mutableIntStateOf(0) }
    var hasRecordingStarted by remember { mutableStateOf(false) }
    var isRecording by remember { mutableStateOf(false) }
    // Set by each exit path (back, close, ON_STOP, stall) and cleared when a take starts; while it
    // is true, the Finalize handler neither previews the file nor reports an error.
    var aborted by remember { mutableStateOf(false) }
    // Becomes true once a take passes the Finalize checks; it switches the screen to playback and,
    // because it keys the binding effect, also releases the camera.
    var isReady by remember { mutableStateOf(false) }
    var isSubmitted by remember { mutableStateOf(false) }
    // Prevents stop() from being called again for every Status event that still arrives after the
    // 20-second mark.
    var stopRequested by remember { mutableStateOf(false) }
    var captureAttempt by remember { mutableIntStateOf(0) }
    // Each new attempt number calls fileFactory for a new file; the effect keyed on file deletes
    // the old one unless it was submitted.
    val file = remember(captureAttempt) { fileFactory() }
    // The camera listener, the lifecycle observer and the delayed checks outlive a single
    // composition, so they read the latest onError through this state.
    val currentOnError by rememberUpdatedState(onError)
    // The provider listener and the recording events run on the main thread, so they can write
    // Compose state directly.
    val executor = remember(context) { ContextCompat.getMainExecutor(context) }
    DisposableEffect(owner, previewView) {
        // streaming drives the open-camera watchdog, the loading text and the record button's
        // enabled state.
        val observer = Observer<PreviewView.StreamState> { state -> streaming = state == PreviewView.StreamState.STREAMING }
        previewView.previewStreamState.observe(owner, observer)
        onDispose { previewView.previewStreamState.removeObserver(observer) }
    }
    // Keyed on isReady so that entering playback disposes the binding, and on captureAttempt so
    // that a retake (with isReady false again) binds anew; while isReady is true, only the
    // lifecycle observer is installed.
    DisposableEffect(owner, captureAttempt, isReady) {
        var disposed = false
        var provider: ProcessCameraProvider? = null
        var preview: Preview? = null
        var capture: VideoCapture<Recorder>? = null
        if (!isReady) {
            val providerFuture = ProcessCameraProvider.getInstance(context)
            providerFuture.addListener({
                // The provider future can complete after this effect was disposed; binding at that
                // point would leave use cases bound with nothing left to unbind them.
                if (disposed) return@addListener
                try {
                    provider = providerFuture.get()
                    preview = Preview.Builder().build().apply { setSurfaceProvider(previewView.surfaceProvider) }
                    // جودة SD بمعدل بت 1.2 ميغابت/ثانية.
                    val recorder = Recorder.Builder()
                        .setTargetVideoEncodingBitRate(1_200_000)
                        .setQualitySelector(QualitySelector.from(Quality.SD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)))
                        .build()
                    capture = VideoCapture.withOutput(recorder)
                    // Only the value "back" selects the rear camera; a missing field or any other
                    // value uses the front camera.
                    val defaultSelector = if (ticket.optString("camera", "front") == "back") CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA
                    provider!!.bindToLifecycle(owner, defaultSelector, preview!!, capture!!)
                    // Assigned last, so the record button stays disabled unless binding succeeded.
                    videoCapture = capture
                } catch (_: Exception) {
                    // Any failure while getting the provider, building the use cases or binding
                    // leaves videoCapture null, so no recording can start.
                    currentOnError("تعذر فتح الكاميرا المحددة. تحقق من صلاحية الكاميرا.")
                }
            }, executor)
        }

        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && activeRecording != null) {
                aborted = true
                activeRecording?.close()
                currentOnError("توقف التصوير عند مغادرة الشاشة. أعد تسجيل الفيديو كاملًا.")
            }
        }
        owner.lifecycle.addObserver(observer)
        // Closes any running take and unbinds only the preview and capture that this run bound,
        // leaving any other use cases on the shared provider alone.
        onDispose {
            disposed = true
            owner.lifecycle.removeObserver(observer)
            val boundPreview = preview
            activeRecording?.close()
            val boundCapture = capture
            if (boundPreview != null && boundCapture != null) provider?.unbind(boundPreview, boundCapture)
            videoCapture = null
        }
    }

    // Runs whenever a new file replaces the old one and when the screen leaves composition; a
    // submitted file survives because isSubmitted is set before onCaptured is called.
    DisposableEffect(file) { onDispose { if (!isSubmitted) file.delete() } }
    LaunchedEffect(streaming, isReady) {
        // Restarts whenever streaming or isReady changes, so the error fires only after 10
        // continuous seconds without a stream while not in playback.
        if (!streaming && !isReady) {
            delay(10_000)
            if (!streaming && !isReady) currentOnError("تعذر تجهيز الكاميرا. أغلق أي تطبيق يستخدمها ثم أعد المحاولة.")
        }
    }

    // يُلغى التسجيل إذا لم يصل أي تحديث خلال 12 ثانية.
    LaunchedEffect(isRecording, elapsedSeconds, isReady) {
        // Each Status update that changes elapsedSeconds cancels and restarts this effect, so the
        // 12-second delay measures the time since the last whole-second advance.
        if (!isRecording || isReady) return@LaunchedEffect
        delay(12_000)
        if (isRecording && !isReady) {
            aborted = true
            activeRecording?.close()
            currentOnError("توقف تسجيل الفيديو. أغلق أي تطبيق يستخدم الكاميرا وأعد المحاولة.")
        }
    }

    // Marking the take aborted before close() keeps its Finalize from previewing or reporting
    // after the screen is gone.
    BackHandler { aborted = true; activeRecording?.close(); onCancel() }
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // While recording, the title gives way to a spacer, which keeps the close button at
            // the end of the row.
            if (isRecording && !isReady) {
                Spacer(modifier = Modifier.weight(1f))
            } else {
                Text(
                    if (isReady) "معاينة الفيديو" else "فيديو التوثيق",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
            IconButton({ aborted = true; activeRecording?.close(); onCancel() }) { Icon(Icons.Outlined.Close, contentDescription = "إغلاق") }
        }

        if (isReady) {
            // One VideoView per file, so a later file gets a fresh player rather than reusing the
            // old URI.
            val videoView = remember(file) { VideoView(context) }
            // Stops playback when leaving playback or the screen, so the player lets go of the
            // file.
            DisposableEffect(videoView) { onDispose { videoView.stopPlayback() } }
            AndroidView(
                factory = {
                    videoView.apply {
                        val controller = MediaController(context)
                        controller.setAnchorView(this)
                        setMediaController(controller)
                        setVideoURI(Uri.fromFile(file))
                        // Playback starts automatically once the video is prepared.
                        setOnPreparedListener { start() }
                    }
                },
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
            // Submit marks the file as kept before handing it over, so the disposal effect on file
            // skips deleting it.
            Button(
                onClick = { isSubmitted = true; onCaptured(file) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = S7SHOrange, contentColor = s7shOrangeContent()),
            ) {
                Icon(Icons.Outlined.CloudUpload, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("استخدام هذا الفيديو والرفع")
            }
            // Retake deletes the file, resets every piece of take state and bumps captureAttempt,
            // which both creates a new file and, with isReady now false, binds the camera again.
            OutlinedButton(
                onClick = { file.delete(); isReady = false; isRecording = false; hasRecordingStarted = false; stopRequested = false; elapsedSeconds = 0; captureAttempt++ },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
            ) { Text("إعادة التسجيل") }
        } else {
            Box(Modifier.fillMaxWidth().weight(1f).background(Color.Black)) {
                AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
                // Blank until the Start event arrives, and the isBlank check below then hides the
                // overlay.
                val recordingInstructionText = identityRecordingInstruction(ticket, elapsedSeconds, hasRecordingStarted)
                if (!recordingInstructionText.isBlank()) {
                    Surface(
                        modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(12.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = Color.Black.copy(alpha = 0.78f),
                    ) {
                        Text(
                            recordingInstructionText,
                            modifier = Modifier.padding(16.dp),
                            color = Color.White,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                // True only when not recording, so the loading text and the fixed 20-second label
                // disappear during a take.
                if (identityRequirementVisible(isRecording)) {
                    if (!streaming) Text("جارٍ فتح الكاميرا…", Modifier.align(Alignment.Center), color = Color.White)
                    Surface(
                        Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp),
                        shape = RoundedCornerShape(14.dp),
                        color = Color.Black.copy(alpha = 0.82f),
                    ) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Outlined.RadioButtonChecked, contentDescription = null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(20.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("0:20", color = Color.White, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            // The button is composed only while no take runs, and setting isRecording on the first
            // tap removes it at once.
            if (!isRecording) Button(
                onClick = {
                    if (isRecording) {
                        stopRequested = true; activeRecording?.stop()
                    } else {
                        // Set before start() so the button hides at once and a second tap cannot
                        // start a parallel recording; a new take is no longer aborted, and an
                        // earlier take's error is cleared.
                        isRecording = true; aborted = false; currentOnError("")
                        try {
                            // The enabled check below requires videoCapture to be non-null; the
                            // file is capped at 12_582_912 bytes (12 × 1024 × 1024), and reaching
                            // that cap ends the take with ERROR_FILE_SIZE_LIMIT_REACHED.
                            activeRecording = videoCapture!!.output
                                .prepareRecording(
                                    context,
                                    FileOutputOptions.Builder(file)
                                        .setFileSizeLimit(12_582_912L)
                                        .build(),
                                )
                                .start(executor) { event ->
                                    when (event) {
                                        is VideoRecordEvent.Start -> { hasRecordingStarted = true }
                                        is VideoRecordEvent.Status -> {
                                            // Integer division truncates, so 19.9 recorded seconds
                                            // gives 19, and the auto-stop below fires only once a
                                            // full 20 s appears in the stats.
                                            elapsedSeconds = (event.recordingStats.recordedDurationNanos / 1_000_000_000L).toInt()
                                            if (elapsedSeconds >= 20 && !stopRequested) {
                                                stopRequested = true
                                                activeRecording?.stop()
                                            }
                                        }
                                        is VideoRecordEvent.Finalize -> {
                                            // Cleared first, so exit handlers running after this
                                            // point find no take to close.
                                            activeRecording = null
                                            // The take has ended either way, so the record button
                                            // is offered again for a retry.
                                            isRecording = false; hasRecordingStarted = false; stopRequested = false; elapsedSeconds = 0
                                            // Fractional seconds here, unlike elapsedSeconds, so a
                                            // take stopped at 20.3 s counts as 20.3.
                                            val duration = event.recordingStats.recordedDurationNanos / 1_000_000_000.0
                                            // Reaching the size cap is an orderly stop, so its
                                            // file counts as complete; any other error does not.
                                            val completed = !event.hasError() || event.error == VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED
                                            // Example: an auto-stop at 20 s with a non-empty file
                                            // under the cap passes; a take cut off by the size cap
                                            // at 15 s fails the 19.5 s check, so its file is
                                            // deleted and an error is shown.
                                            if (!aborted && completed && duration >= 19.5 && file.length() in 1..12_582_912L) {
                                                isReady = true
                                            } else if (!aborted) {
                                                file.delete()
                                                currentOnError("لم يكتمل التسجيل. تأكد من مساحة الهاتف وأعد التصوير حتى انتهاء العشرين ثانية.")
                                            }
                                        }
                                    }
                                }
                        } catch (_: Exception) {
                            // Resets the flag set above, so the record button comes back, and
                            // removes any partly written file.
                            isRecording = false
                            file.delete()
                            currentOnError("تعذر بدء التسجيل. تحقق من صلاحية الكاميرا.")
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = videoCapture != null && streaming,
                colors = ButtonDefaults.buttonColors(containerColor = S7SHOrange, contentColor = s7shOrangeContent()),
            ) {
                Text(
                    text = "⏺ بدء تسجيل 20 ثانية",
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * The gesture to perform now: blank until the recording has started, then the challenge step for
 * the elapsed time (step_seconds each), holding the last step to the end.
 */
internal fun identityRecordingInstruction(ticket: JSONObject, elapsedSec: Int, started: Boolean): String {
    // Nothing shows before the recorder's Start event, so the timing of the first step begins with
    // the recording itself.
    if (!started) return ""
    val steps = ticket.optJSONArray("steps")
    // Without a usable steps array, the single "gesture" field is returned as is for the whole
    // take.
    if (steps == null || steps.length() == 0) return ticket.optString("gesture")
    // Example: with step_seconds 5, 12 s elapsed gives index 2; with 3 steps, 30 s gives 6, which
    // is held at the last index, 2. A step_seconds of 0 or below becomes 1, which avoids division
    // by zero.
    val index = (elapsedSec / ticket.optInt("step_seconds", 5).coerceAtLeast(1)).coerceIn(0, steps.length() - 1)
    return steps.optString(index)
}

/**
 * The length requirement and camera state show only while not recording; during a recording the
 * gesture instruction has the preview to itself.
 */
internal fun identityRequirementVisible(isRecording: Boolean): Boolean = !isRecording
