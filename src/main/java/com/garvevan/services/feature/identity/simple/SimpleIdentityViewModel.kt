/*
 * Keeps a draft identity submission (name, ID photo, gesture video and the server's challenge) on
 * disk in a cache folder tied to the current token, and mirrors it in a StateFlow for the UI.
 * Capturing runs in two calls: captureFile hands out an emptied file and, for video, freezes the
 * challenge, then captured validates the result and moves it into photo.jpg or video.mp4 on the IO
 * dispatcher. refresh and readStatus load the form, the request and a new challenge from the
 * server. submit uploads through a new IdentityMultipartTransport, and if that fails it reads the
 * status to check whether the server received the upload anyway. The state flags preparing,
 * refreshing and sending decide which of these may start, and a submission the server has accepted
 * wipes the files and replaces the submission key.
 */
package com.garvevan.services.feature.identity.simple

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garvevan.services.core.network.S7SHApiClient
import com.garvevan.services.core.security.SecureTokenStore
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Properties initialize in declaration order, so tokenStore and folder exist before key and state
 * are read from disk, and init runs after all of them.
 */
class SimpleIdentityViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * This is the upload in flight, if any. onCleared cancels it, and runSubmit clears it only
     * while it still points to that attempt's own transport.
     */
    var transport: IdentityMultipartTransport? = null
    private val tokenStore = SecureTokenStore(app)
    // Per-token cache folder: first 24 hex chars of the token's SHA-256.
    private val tokenScope = MessageDigest.getInstance("SHA-256")
        .digest((tokenStore.token.orEmpty()).toByteArray())
        .joinToString("") { "%02x".format(it) }
        .take(24)
    /**
     * The folder name is the hex digest at two characters per byte, cut to 24 characters, which is
     * 12 of the 32 digest bytes. mkdirs runs here, before init deletes the sibling folders.
     */
    private val folder = File(app.cacheDir, "identity/$tokenScope").apply { mkdirs() }
    private val keyFile = File(folder, "submission.key")
    val challengeFile = File(folder, "challenge.json")
    val captureChallengeFile = File(folder, "capture-challenge.json")
    private val nameFile = File(folder, "name.txt")
    /**
     * The key survives process restarts, so a retried upload sends the same client_reference. Only
     * clearFiles replaces it.
     */
    private var key = if (keyFile.exists()) keyFile.readText() else UUID.randomUUID().toString().also { keyFile.writeText(it) }
    /**
     * The initial state is rebuilt from the cached files. A photo or video counts only if its file
     * is non-empty, and an unreadable challenge becomes an empty JSONObject, which validChallenge
     * rejects.
     */
    val state = MutableStateFlow(SimpleIdentityState(
        runCatching { nameFile.readText() }.getOrDefault(""),
        File(folder, "photo.jpg").takeIf { it.length() > 0 },
        File(folder, "video.mp4").takeIf { it.length() > 0 },
        challenge = runCatching { JSONObject(challengeFile.readText()) }.getOrElse { JSONObject() },
    ))
    val ui: StateFlow<SimpleIdentityState> = state.asStateFlow()
    private val api = S7SHApiClient(app)
    init {
        // Drop cached files left behind by other tokens.
        folder.parentFile?.listFiles()?.filter { it.isDirectory && it != folder }?.forEach { it.deleteRecursively() }
        // The status request therefore starts as soon as the ViewModel is constructed.
        refresh()
    }
    /**
     * Edits are ignored while sending, so the name shown stays the one being uploaded. Input is
     * capped at 190 characters and written to name.txt on every change.
     */
    fun name(value: String) { if (!state.value.sending) { val capped = value.take(190); state.value = state.value.copy(name = capped); nameFile.writeText(capped) } }

    fun hasValidChallenge(): Boolean = validChallenge(state.value.challenge)

    /**
     * Missing keys fail the check, because optInt and optLong return 0 for them and a missing
     * steps array compares null to 4. expires_at is in epoch seconds, so 1000 passes at 999999 ms
     * (999 s) and fails at 1000000 ms.
     */
    internal fun validChallenge(challenge: JSONObject): Boolean {
        val steps = challenge.optJSONArray("steps")
        return steps?.length() == 4 &&
            challenge.optInt("step_seconds") == 5 &&
            challenge.optInt("video_seconds") == 20 &&
            challenge.optString("token").isNotBlank() &&
            challenge.optString("gesture").isNotBlank() &&
            challenge.optLong("expires_at") > System.currentTimeMillis() / 1000
    }


    /**
     * For video, the challenge shown during recording is frozen into capture-challenge.json, and
     * captured checks that copy even if a refresh replaces the live challenge meanwhile. The old
     * file is deleted so a leftover capture cannot pass the length check.
     */
    fun captureFile(video: Boolean): File {
        if (video) {
            if (!hasValidChallenge()) throw IllegalArgumentException("حدّث حالة الطلب لتحميل الإيماءة ثم أعد التصوير.")
            captureChallengeFile.writeText(state.value.challenge.toString())
        }
        val file = File(folder, if (video) "capture.mp4" else "capture.jpg")
        file.delete()
        return file
    }

    /**
     * The preparing flag rejects overlapping calls. CancellationException is rethrown rather than
     * shown as an error, so the coroutine stops cleanly when viewModelScope is cancelled.
     */
    fun captured(file: File, video: Boolean) {
        if (state.value.preparing || state.value.sending) return
        state.value = state.value.copy(preparing = true, error = "")
        viewModelScope.launch {
            val target = File(folder, if (video) "video.mp4" else "photo.jpg")
            val staged = File(folder, "prepared.tmp")
            try {
                withContext(Dispatchers.IO) {
                    require(file.length() > 0) { "لم يكتمل التصوير. أعد المحاولة." }
                    if (video) {
                        val challenge = JSONObject(captureChallengeFile.readText())
                        val current = validChallenge(challenge)
                        if (!current) throw IllegalArgumentException("انتهت صلاحية الإيماءة. حدّث الحالة وأعد تصوير الفيديو.")
                        // The frozen challenge becomes challenge.json only after it passes, so the
                        // stored video and its challenge always match.
                        challengeFile.writeText(challenge.toString())
                        // 12 MiB upper bound for the video
                        require(file.length() <= 12_582_912L) { "الفيديو كبير. أعد تصوير فيديو قصير." }
                        file.copyTo(staged, overwrite = true)
                    } else {
                        IdentityCameraFiles.photo(file, staged)
                    }
                    // renameTo reports failure by returning false, and then the staged file is
                    // copied and removed instead.
                    if (!staged.renameTo(target)) {
                        staged.copyTo(target, overwrite = true)
                        staged.delete()
                    }
                    file.delete()
                }
                // The state is read after the IO block rather than before launching, so name edits
                // or refresh results made meanwhile are kept.
                val current = state.value
                state.value = if (video) {
                    current.copy(video = target, error = "", challenge = JSONObject(challengeFile.readText()))
                } else {
                    current.copy(photo = target, error = "")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only the staged and raw files are removed, so a previously accepted photo or
                // video stays in place.
                staged.delete()
                file.delete()
                error(e.message ?: "تعذر تجهيز التصوير. أعد المحاولة.")
            } finally { state.value = state.value.copy(preparing = false) }
        }
    }

    fun error(message: String) { state.value = state.value.copy(error = message) }
    /**
     * Nothing happens while a refresh or a send is running. A failure only sets a message, so the
     * user can still capture offline.
     */
    fun refresh() {
        if (state.value.refreshing || state.value.sending) return
        state.value = state.value.copy(refreshing = true)
        viewModelScope.launch {
            try { readStatus() } catch (e: CancellationException) { throw e } catch (e: Exception) { error("تعذر تحديث حالة الطلب. يمكنك التصوير الآن ثم إعادة المحاولة.") } finally { state.value = state.value.copy(refreshing = false) }
        }
    }

    internal suspend fun readStatus() {
        val data = api.get("identity/simple", authenticated = true).getJSONObject("data")
        val remote = data.optJSONObject("request")
        state.value = state.value.copy(
            form = data.optJSONObject("form") ?: JSONObject(),
            request = remote,
            verified = data.optJSONObject("identity")?.optInt("level") == 2,
        )
        // The server already holds this submission: start over with a new key.
        if (remote?.optString("client_reference") == key) {
            clearFiles()
            state.value = state.value.copy(error = "")
        }
        val challenge = data.optJSONObject("challenge") ?: JSONObject()
        // This flag is decided before any stale video is dropped. A new server challenge replaces
        // the local one only if the local one is invalid or no video exists yet, so a recorded
        // video keeps the challenge it was made against. A video whose challenge has expired is
        // deleted and must be re-recorded.
        val canReplaceChallenge = !hasValidChallenge() || state.value.video == null
        if (state.value.video != null && !hasValidChallenge()) {
            File(folder, "video.mp4").delete()
            state.value = state.value.copy(video = null, error = "تم تحديث إيماءة الفيديو. أعد تصوير الفيديو حسب الحركة الظاهرة.")
        }
        if (canReplaceChallenge && validChallenge(challenge)) {
            challengeFile.writeText(challenge.toString())
            state.value = state.value.copy(challenge = challenge)
        }
    }

    internal fun clearFiles() {
        // The new key comes first, so the next submit counts as a separate submission. form and
        // request stay in the state.
        key = UUID.randomUUID().toString(); keyFile.writeText(key)
        listOf("photo.jpg", "video.mp4", "capture.jpg", "capture.mp4", "name.txt", "challenge.json", "capture-challenge.json").forEach { File(folder, it).delete() }
        state.value = state.value.copy(name = "", photo = null, video = null, challenge = JSONObject())
    }
    fun submit() {
        val current = state.value
        if (current.sending || current.preparing) return
        // The name must have at least 2 characters after trimming, so " A " is rejected.
        if (current.name.trim().length < 2 || current.photo?.exists() != true || current.video?.exists() != true) { error("اكتب الاسم وصوّر الهوية والفيديو أول\u064b\u0627."); return }
        if (!hasValidChallenge()) { error("حدّث الحالة ثم صوّر الفيديو بالإيماءة المطلوبة قبل الإرسال."); return }
        state.value = current.copy(sending = true, progress = 0, uploadPhase = "upload", error = "")
        // The key is copied now, so a clearFiles during the upload cannot change the reference
        // that gets sent.
        val attemptKey = key
        viewModelScope.launch { runSubmit(attemptKey, current) }
    }

    private suspend fun runSubmit(submissionKey: String, snapshot: SimpleIdentityState) {
        // Each attempt gets its own transport. submitIdentityWithRecovery receives the send, a
        // status fetch and an empty callback.
        val attemptTransport = IdentityMultipartTransport(getApplication<Application>())
        transport = attemptTransport
        try {
            val request = try {
                submitIdentityWithRecovery(submissionKey, { sendSubmission(attemptTransport, snapshot, submissionKey) }, { fetchRequest() }, {})
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The upload may have reached the server even if the response was lost.
                fetchRequest()?.takeIf { it.optString("client_reference") == submissionKey } ?: throw e
            }
            // Either path ends here only once the server holds the submission, so the files and
            // key are reset only then.
            clearFiles()
            state.value = state.value.copy(request = request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error(e.message.orEmpty())
        } finally {
            // The identity check keeps a newer attempt's transport from being cleared.
            if (transport === attemptTransport) transport = null
            state.value = state.value.copy(sending = false)
        }
    }

    /**
     * The upload uses the snapshot taken in submit, not the live state. A callback value of 99
     * shows the "upload" phase and 100 switches to "confirm".
     */
    private suspend fun sendSubmission(transport: IdentityMultipartTransport, snapshot: SimpleIdentityState, submissionKey: String): JSONObject {
        state.value = state.value.copy(progress = 0, uploadPhase = "upload")
        return withContext(Dispatchers.IO) {
            transport.send(
                snapshot.name.trim(),
                snapshot.photo,
                snapshot.video,
                submissionKey,
                snapshot.challenge.getString("token"),
            ) { percent -> state.value = state.value.copy(progress = percent, uploadPhase = if (percent == 100) "confirm" else "upload") }
        }
    }

    /**
     * This calls the same endpoint as readStatus but returns only request, or null if it is
     * missing, and leaves the state unchanged.
     */
    private suspend fun fetchRequest(): JSONObject? = api.get("identity/simple", authenticated = true).optJSONObject("data")?.optJSONObject("request")

    /**
     * The upload is cancelled before super.onCleared runs.
     */
    override fun onCleared() { transport?.cancel(); super.onCleared() }
}
