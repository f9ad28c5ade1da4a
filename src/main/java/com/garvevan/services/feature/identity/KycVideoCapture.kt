/*
 * Records a short silent clip with CameraX, plays it back for review, then either hands the file
 * to the caller or discards it for a retake. A disposable effect binds a preview and a recorder
 * while not reviewing and unbinds them on disposal, and a ten-second watchdog reports an error if
 * no capture use case appears. The record button starts a recording; status events stop it at five
 * seconds, and the finalize event chooses between review and an error. Each retake bumps
 * retakeSequence, which makes a new file and rebinds the camera, and a file is deleted on disposal
 * unless it was approved.
 */
package com.garvevan.services.feature.identity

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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * The ticket may carry max_mb, camera, label and help keys. fileFactory runs once per take, and
 * after onCaptured the file is no longer deleted here.
 */
@Composable
fun KycVideoCapture(
    ticket: JSONObject,
    fileFactory: () -> File,
    onCaptured: (File) -> Unit,
    onCancel: () -> Unit,
    onError: (String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val previewView = remember { PreviewView(context) }
    // Non-null only after a successful bind, so it gates the start button and silences the
    // watchdog.
    var videoCapture by remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    var activeRecording by remember { mutableStateOf<Recording?>(null) }
    var elapsedSeconds by remember { mutableIntStateOf(0) }
    var isRecording by remember { mutableStateOf(false) }
    // Set before closing a recording on cancel, so the Finalize event that follows neither opens
    // review nor reports an error.
    var captureCancelled by remember { mutableStateOf(false) }
    var handedOverToUpload by remember { mutableStateOf(false) }
    var reviewing by remember { mutableStateOf(false) }
    // Guards against repeated stop calls from later status events and switches the button label
    // while the file is finalized.
    var finalizingRecording by remember { mutableStateOf(false) }
    var retakeSequence by remember { mutableIntStateOf(0) }
    // Keyed on retakeSequence, so each retake asks fileFactory for a new file, and the effect
    // keyed on the old file then deletes it.
    val videoFile = remember(retakeSequence) { fileFactory() }
    // Clamped to 1..20 MB: max_mb 50 gives 20 × 1024 × 1024 = 20,971,520 bytes, 0 gives 1,048,576,
    // and a missing key gives the 20 MB default.
    val maxBytes = ticket.optInt("max_mb", 20).coerceIn(1, 20) * 1024L * 1024L
    // Callbacks registered earlier, such as the camera listener and recording events, then always
    // call the newest onError.
    val currentOnError by rememberUpdatedState(onError)
    val executor = remember(context) { ContextCompat.getMainExecutor(context) }

    // Entering review disposes this effect and releases the camera for playback, and a retake
    // re-runs it with a fresh bind.
    DisposableEffect(lifecycleOwner, retakeSequence, reviewing) {
        var disposed = false
        var cameraProvider: ProcessCameraProvider? = null
        var previewUseCase: Preview? = null
        var videoUseCase: VideoCapture<Recorder>? = null
        if (!reviewing) {
            val cameraFuture = ProcessCameraProvider.getInstance(context)
            cameraFuture.addListener({
                // The provider future can complete after disposal, and binding at that point would
                // leave use cases that no onDispose ever unbinds.
                if (disposed) return@addListener
                try {
                    val provider = cameraFuture.get()
                    cameraProvider = provider
                    val preview = Preview.Builder().build().also {
                        it.setSurfaceProvider(previewView.surfaceProvider)
                    }
                    previewUseCase = preview
                    val recorder = Recorder.Builder()
                        .setTargetVideoEncodingBitRate(1_200_000)
                        .setQualitySelector(
                            QualitySelector.from(
                                Quality.SD,
                                FallbackStrategy.lowerQualityOrHigherThan(Quality.SD),
                            ),
                        )
                        .build()
                    val capture = VideoCapture.withOutput(recorder)
                    videoUseCase = capture
                    val preferredCamera = if (ticket.optString("camera", "front") == "back") {
                        CameraSelector.DEFAULT_BACK_CAMERA
                    } else {
                        CameraSelector.DEFAULT_FRONT_CAMERA
                    }
                    // Throws if the selected camera is missing or cannot be bound, which the catch
                    // below turns into an error.
                    provider.bindToLifecycle(lifecycleOwner, preferredCamera, preview, capture)
                    // Published only after binding succeeds, so recording can never start on an
                    // unbound use case.
                    videoCapture = capture
                } catch (_: Exception) {
                    currentOnError("تعذر فتح الكاميرا المحددة. تحقق من صلاحية الكاميرا.")
                }
            }, executor)
        }

        // When the app goes to the background mid-take, the recording is stopped so that it
        // finalizes, and the Finalize handler then judges the shortened clip.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && activeRecording != null) {
                finalizingRecording = true
                activeRecording?.stop()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            disposed = true
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Ends any take still in progress, so the recorder does not keep writing after the
            // screen leaves.
            activeRecording?.close()
            // Unbinds only when both use cases were created, leaving any other use cases on the
            // provider untouched.
            previewUseCase?.let { preview -> videoUseCase?.let { video -> cameraProvider?.unbind(preview, video) } }
            // Clearing it means that after a retake the watchdog starts over until the new bind
            // succeeds.
            videoCapture = null
        }
    }

    DisposableEffect(videoFile) {
        // Runs when the file key changes on a retake or when the screen leaves; an approved file
        // is kept for the caller.
        onDispose { if (!handedOverToUpload) videoFile.delete() }
    }

    LaunchedEffect(videoCapture, reviewing) {
        // Skipped once the camera is bound or during review, and re-armed whenever either key
        // changes.
        if (videoCapture != null || reviewing) return@LaunchedEffect
        delay(10_000)
        // Checked again after the delay, because the effect may survive ten seconds with the state
        // unchanged.
        if (videoCapture == null && !reviewing) {
            currentOnError("تعذر تجهيز الكاميرا. أغلق أي تطبيق يستخدمها ثم أعد المحاولة.")
        }
    }

    // The cancelled flag is set before close, because close produces a Finalize event that must be
    // ignored.
    BackHandler {
        captureCancelled = true
        activeRecording?.close()
        onCancel()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(ticket.optString("label", "فيديو التوثيق"), style = MaterialTheme.typography.titleLarge)
        Text(
            if (reviewing) "راجع الفيديو قبل اعتماده ورفعه." else ticket.optString("help").ifBlank {
                "صوّر بوضوح ثم اضغط إيقاف. لا تحتاج إلى رمز أو ورقة."
            },
        )
        if (reviewing) {
            // A new VideoView is made for each take, so playback never shows a previous file.
            val reviewVideoView = remember(videoFile) { VideoView(context) }
            DisposableEffect(reviewVideoView) {
                // Stops playback when review ends, whether through approval, retake or leaving the
                // screen.
                onDispose { reviewVideoView.stopPlayback() }
            }
            AndroidView(
                factory = {
                    MediaController(context).also { controller ->
                        controller.setAnchorView(reviewVideoView)
                        reviewVideoView.setMediaController(controller)
                        reviewVideoView.setVideoURI(Uri.fromFile(videoFile))
                        // Playback starts on its own once the media is prepared.
                        reviewVideoView.setOnPreparedListener { reviewVideoView.start() }
                    }
                    reviewVideoView
                },
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
            // handedOverToUpload is set before the callback so that, if the caller leaves this
            // screen, the disposal effect keeps the file.
            Button(
                onClick = {
                    handedOverToUpload = true
                    onCaptured(videoFile)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("اعتماد الفيديو ورفعه") }
            // Resets all take state; the increment gives a fresh file and, together with reviewing
            // becoming false, rebinds the camera.
            OutlinedButton(
                onClick = {
                    videoFile.delete()
                    reviewing = false
                    isRecording = false
                    finalizingRecording = false
                    elapsedSeconds = 0
                    retakeSequence += 1
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("إعادة التصوير") }
        } else {
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxWidth().weight(1f))
            Text(if (isRecording) "${elapsedSeconds} / 5 ثانية" else "تصوير مباشر بدون صوت · حتى 5 ثانية")
            // The button is enabled only when idle with a bound capture use case.
            val canStartRecording = !isRecording && videoCapture != null
            Button(
                enabled = canStartRecording,
                onClick = {
                    if (isRecording) {
                        finalizingRecording = true
                        activeRecording?.stop()
                    } else {
                        // Set before start so the button disables at once and a second tap cannot
                        // start another recording.
                        isRecording = true
                        try {
                            // With a file-size limit, the recorder finalizes with
                            // ERROR_FILE_SIZE_LIMIT_REACHED once maxBytes is reached.
                            activeRecording = videoCapture!!.output
                                .prepareRecording(context, FileOutputOptions.Builder(videoFile).setFileSizeLimit(maxBytes).build())
                                .start(executor) { event ->
                                    when (event) {
                                        is VideoRecordEvent.Status -> {
                                            // Integer division truncates: 4.9 s of recording shows
                                            // as 4.
                                            elapsedSeconds = (event.recordingStats.recordedDurationNanos / 1_000_000_000L).toInt()
                                            // Stops at the first status reporting five whole
                                            // seconds; the flag keeps later status events from
                                            // calling stop again.
                                            if (elapsedSeconds >= 5 && !finalizingRecording) {
                                                finalizingRecording = true
                                                activeRecording?.stop()
                                            }
                                        }
                                        is VideoRecordEvent.Finalize -> {
                                            // Cleared first, so later back presses or disposal do
                                            // not close a recording that has already finalized;
                                            // the take has ended, so the button is offered again.
                                            activeRecording = null
                                            isRecording = false
                                            finalizingRecording = false
                                            // A fractional duration, so that the threshold below
                                            // can accept a clip that finalized a little short of
                                            // five seconds.
                                            val duration = event.recordingStats.recordedDurationNanos / 1_000_000_000.0
                                            // A clip counts as usable when it has no error, or
                                            // when its only error is the size limit, which still
                                            // leaves a playable file.
                                            val recordingReady = event.hasError()
                                                .not() || event.error == VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED
                                            // A take stopped early, for example at 3 s by ON_STOP,
                                            // fails this check and is discarded.
                                            val recordedEnoughTime = duration >= 4.8
                                            // The length range rejects an empty file as well as
                                            // one over the limit.
                                            if (!captureCancelled && recordingReady && recordedEnoughTime && videoFile.length() in 1..maxBytes) {
                                                reviewing = true
                                            } else if (!captureCancelled) {
                                                videoFile.delete()
                                                currentOnError("لم يكتمل التسجيل. تأكد من مساحة الهاتف وأعد التصوير حتى انتهاء الثواني الخمس.")
                                            }
                                        }
                                        else -> Unit
                                    }
                                }
                        } catch (_: Exception) {
                            // If start fails, the button is enabled again for another try.
                            isRecording = false
                            // Removes any partial output so the next attempt starts from an empty
                            // file.
                            videoFile.delete()
                            currentOnError("تعذر بدء التسجيل. تحقق من صلاحية الكاميرا.")
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    when {
                        // Finalizing takes priority over recording, so the label changes as soon
                        // as stop has been requested.
                        finalizingRecording -> "جارٍ تجهيز المعاينة…"
                        isRecording -> "جارٍ التسجيل…"
                        else -> "بدء التسجيل (5 ثوانٍ)"
                    },
                )
            }
        }
        // Works the same as the back handler: marks the take as cancelled, ends any recording,
        // then leaves.
        TextButton(onClick = { captureCancelled = true; activeRecording?.close(); onCancel() }) { Text("إلغاء التصوير") }
    }
}
