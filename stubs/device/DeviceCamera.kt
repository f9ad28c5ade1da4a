/*
 * Stand-in for the phone's cameras, for the tests under Robolectric, which has no camera for CameraX to open. The
 * identity screens' own CameraX calls run against it: binding use cases to the lifecycle gives them a camera and a
 * bound preview's view reports STREAMING; a picture writes the image the test put before the lens to the screen's
 * file and calls the screen's callback; a recording writes the test's video to the screen's file and sends a take's
 * events on the phone's clock (the main looper's): Start, a Status each frame, and Finalize once it is stopped.
 */
package device

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.impl.CameraConfig
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.AudioStats
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.OutputOptions
import androidx.camera.video.OutputResults
import androidx.camera.video.PendingRecording
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.RecordingStats
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.util.Consumer
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** What the test puts before the lens (a JPEG for pictures, a video file's bytes for recordings), and what is bound. */
object DeviceCamera {
    @Volatile var image: ByteArray? = null
    @Volatile var video: ByteArray? = null
    internal val bound = mutableSetOf<UseCase>()
}

/** The provider: binding gives the use cases the camera facing the selector's way, which the phone has both of. */
@Implements(ProcessCameraProvider::class)
class DeviceCameraProvider {
    /**
     * The owner and selector are ignored. Unlike CameraX, use cases stay bound until unbind,
     * whatever the lifecycle's state.
     */
    @Implementation
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        DeviceCamera.bound += useCases
        useCases.filterIsInstance<Preview>().forEach { show(it, PreviewView.StreamState.STREAMING) }
        return Lens
    }

    @Implementation
    fun unbind(vararg useCases: UseCase) {
        useCases.filter { DeviceCamera.bound.remove(it) }.filterIsInstance<Preview>().forEach { show(it, PreviewView.StreamState.IDLE) }
    }

    // The preview's surface is a PreviewView's; its frames arriving (or stopping) set the view's stream state.
    private fun show(preview: Preview, state: PreviewView.StreamState) {
        val view = ReflectionHelpers.getField<PreviewView>(preview.surfaceProvider ?: return, "this$0")
        ReflectionHelpers.getField<MutableLiveData<PreviewView.StreamState>>(view, "mPreviewStreamStateLiveData").postValue(state)
    }

    private object Lens : Camera {
        override fun getCameraControl(): CameraControl = error("the identity screens use none of the camera's controls")
        override fun getCameraInfo(): CameraInfo = error("the identity screens use none of the camera's controls")
        override fun getExtendedConfig(): CameraConfig = error("the identity screens use none of the camera's controls")
    }
}

/** A picture: the image before the lens saved to the screen's file, then the screen's callback, as ImageCapture does. */
@Implements(ImageCapture::class)
class DeviceCameraCapture {
    @RealObject private lateinit var capture: ImageCapture

    @Implementation
    fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        if (capture !in DeviceCamera.bound) {
            return executor.execute { callback.onError(ImageCaptureException(ImageCapture.ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null)) }
        }
        val file = checkNotNull(options.file) { "the identity screens save pictures to a file" }
        file.writeBytes(checkNotNull(DeviceCamera.image) { "the test put no image before the camera" })
        executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(file))) }
    }
}

/** Starting a prepared recording on a bound VideoCapture's recorder: the take is written to its file and runs until stopped. */
@Implements(PendingRecording::class)
class DeviceRecorder {
    @RealObject private lateinit var pending: PendingRecording

    @Implementation
    fun start(executor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
        val recorder = ReflectionHelpers.callInstanceMethod<Recorder>(pending, "getRecorder")
        check(DeviceCamera.bound.any { (it as? VideoCapture<*>)?.output === recorder }) { "the recorder's VideoCapture is not bound" }
        val options = ReflectionHelpers.callInstanceMethod<FileOutputOptions>(pending, "getOutputOptions")
        // The whole video is written at Start, so every event's byte count is already the full
        // size, unlike a real take whose file grows.
        options.file.writeBytes(checkNotNull(DeviceCamera.video) { "the test put no video before the camera" })
        val recording = ReflectionHelpers.callStaticMethod<Recording>(Recording::class.java, "from",
            from(PendingRecording::class.java, pending), from(Long::class.javaPrimitiveType, ++takes))
        Shadow.extract<DeviceRecording>(recording).begin(options, executor, listener)
        return recording
    }

    companion object { private var takes = 0L }
}

/** A take's events: Start, then a Status at each frame (30 a second), then Finalize with the file once closed. */
@Implements(Recording::class)
class DeviceRecording {
    @RealObject private lateinit var recording: Recording
    private lateinit var options: FileOutputOptions
    private lateinit var executor: Executor
    private lateinit var listener: Consumer<VideoRecordEvent>
    private var startedAt = 0L
    private var closed = false
    private val clock = Handler(Looper.getMainLooper())
    private val frame = object : Runnable { override fun run() { send("status"); clock.postDelayed(this, 1000L / 30) } }

    internal fun begin(options: FileOutputOptions, executor: Executor, listener: Consumer<VideoRecordEvent>) {
        this.options = options; this.executor = executor; this.listener = listener
        startedAt = SystemClock.elapsedRealtimeNanos()
        send("start")
        clock.postDelayed(frame, 1000L / 30)
    }

    /** Recording.stop() is close() in CameraX: the take ends and the file is final; the Recording marks itself closed. */
    @Implementation
    fun close() {
        if (closed) return
        closed = true
        reflector(Closing::class.java, recording).close()
        clock.removeCallbacks(frame)
        send("finalize", from(OutputResults::class.java, ReflectionHelpers.callStaticMethod<OutputResults>(OutputResults::class.java, "of",
            from(Uri::class.java, Uri.fromFile(options.file)))))
    }

    @ForType(Recording::class)
    private interface Closing { @Direct fun close() }

    private fun send(event: String, vararg more: ReflectionHelpers.ClassParameter<*>) {
        // Audio always reports disabled, whether or not the recording asked for it.
        val audio = ReflectionHelpers.callStaticMethod<AudioStats>(AudioStats::class.java, "of", from(Int::class.javaPrimitiveType, AudioStats.AUDIO_STATE_DISABLED),
            from(Throwable::class.java, null), from(Double::class.javaPrimitiveType, AudioStats.AUDIO_AMPLITUDE_NONE), from(Long::class.javaPrimitiveType, 0L))
        val stats = ReflectionHelpers.callStaticMethod<RecordingStats>(RecordingStats::class.java, "of",
            from(Long::class.javaPrimitiveType, SystemClock.elapsedRealtimeNanos() - startedAt), from(Long::class.javaPrimitiveType, options.file.length()),
            from(AudioStats::class.java, audio))
        val sent = ReflectionHelpers.callStaticMethod<VideoRecordEvent>(VideoRecordEvent::class.java, event,
            from(OutputOptions::class.java, options), from(RecordingStats::class.java, stats), *more)
        executor.execute { listener.accept(sent) }
    }
}
