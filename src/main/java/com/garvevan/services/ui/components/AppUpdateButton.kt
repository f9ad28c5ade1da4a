/*
 * Renders a full-width update card that, on tap, asks the repository for runtime data, passes it
 * to AppUpdateButtonSettings, and shows a dialog for the resulting AppUpdateDecision. Two local
 * flags, checking and openingDownload, block re-entry: check() refuses to start while a request
 * runs or for two seconds after a download link is opened, and the card's clickable uses the same
 * flags. The card's label, helper text, icon, accent and pulse come from
 * AppUpdateButtonSettings.decision, while the dialog is driven by a local copy of the decision. A
 * second dialog appears only when opening the download link throws.
 */
package com.garvevan.services.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvevan.services.data.repository.S7SHExperienceRepository
import com.garvevan.services.feature.appguard.AppUpdateDecision
import com.garvevan.services.ui.theme.S7SHOrange

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Update button that checks the runtime configuration for a newer version
 * and shows the result in a dialog; a download is only opened on an explicit tap.
 */
@Composable
fun AppUpdateButton() {
    // When the settings flag is off, the card is omitted entirely and none of the state below is
    // remembered.
    if (!AppUpdateButtonSettings.enabled) return

    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current.applicationContext
    // Keying remember on the application context keeps one repository instance across
    // recompositions.
    val repository = remember(context) { S7SHExperienceRepository(context) }
    val scope = rememberCoroutineScope()

    var checking by remember { mutableStateOf(false) }
    var decision by remember { mutableStateOf<AppUpdateDecision?>(null) }
    var latestVersion by remember { mutableStateOf("") }
    var downloadUrl by remember { mutableStateOf("") }
    var downloadFilename by remember { mutableStateOf("") }
    var openingDownload by remember { mutableStateOf(false) }
    var showInfoDialog by remember { mutableStateOf(false) }

    // Sets checking before launching, so a second tap arriving before the coroutine runs returns
    // early instead of starting a parallel request.
    fun check() {
        if (checking || openingDownload) return
        checking = true
        scope.launch {
            try {
                val runtime = repository.runtime()
                AppUpdateButtonSettings.acceptRuntime(runtime)
                // A field stored as the literal text "null" is treated as missing, so both "null"
                // and an absent key become an empty string.
                latestVersion = runtime.optString("latest_version", "").takeIf { it != "null" }.orEmpty()
                downloadUrl = runtime.optString("update_url", "").takeIf { it != "null" }.orEmpty()
                downloadFilename = runtime.optString("download_filename", "").takeIf { it != "null" }.orEmpty()
                // The decision is read from settings after acceptRuntime, so the dialog shows
                // whatever classification settings derived from this runtime.
                decision = AppUpdateButtonSettings.decision
            } catch (error: CancellationException) {
                // Cancellation is rethrown, so leaving the composition cancels the request rather
                // than reporting the check as unavailable.
                throw error
            } catch (error: Exception) {
                // Any other failure, whether from runtime() or from acceptRuntime, marks settings
                // unavailable and opens the failure dialog.
                AppUpdateButtonSettings.unavailable()
                decision = AppUpdateDecision.UNAVAILABLE
            } finally {
                // The finally block clears checking after success, failure or cancellation, which
                // re-enables the card.
                checking = false
            }
        }
    }

    // The dialog exists only while the local decision is non-null, and every way of closing it
    // sets the decision back to null.
    decision?.let { current ->
        val dialogShape = RoundedCornerShape(24.dp)
        AlertDialog(
            onDismissRequest = { decision = null },
            shape = dialogShape,
            icon = {
                Surface(shape = RoundedCornerShape(18.dp), color = S7SHOrange.copy(alpha = 0.12f)) {
                    // CURRENT gets the check-circle icon; AVAILABLE and UNAVAILABLE both get the
                    // system-update icon.
                    Icon(
                        imageVector = if (current == AppUpdateDecision.CURRENT) Icons.Outlined.CheckCircle else Icons.Outlined.SystemUpdate,
                        contentDescription = null,
                        modifier = Modifier.padding(18.dp).size(40.dp),
                        tint = S7SHOrange
                    )
                }
            },
            title = {
                Text(
                    text = when (current) {
                        AppUpdateDecision.CURRENT -> "النسخة الحالية هي الأحدث"
                        AppUpdateDecision.AVAILABLE -> "يتوفر تحديث جديد"
                        else -> "تعذر التحقق من التحديث"
                    },
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text(
                    when (current) {
                        AppUpdateDecision.CURRENT -> "لديك أحدث إصدار مثبت بالفعل: 8.76.59. لا تحتاج إلى فتح ملف التثبيت الذي نزّلته مرة أخرى."
                        // The filename lines are appended only when download_filename was
                        // non-blank.
                        AppUpdateDecision.AVAILABLE -> "الإصدار $latestVersion متاح للتحميل." + if (downloadFilename.isNotBlank()) "\nملف التحديث: $downloadFilename\nثبّت هذا الملف فوق التطبيق الحالي." else ""
                        else -> "تحقق من اتصالك بالإنترنت وحاول لاحقًا."
                    }
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !openingDownload,
                    onClick = {
                        if (!openingDownload) {
                            // The dialog closes before the link is opened, whatever the decision.
                            decision = null
                            if (current == AppUpdateDecision.AVAILABLE) {
                                // openingDownload is set before openUri so the card and check()
                                // stay locked, and an exception from openUri is caught and shows
                                // the info dialog.
                                openingDownload = true
                                runCatching { uriHandler.openUri(downloadUrl) }
                                    .onFailure { showInfoDialog = true }
                                // The lock is released after 2,000 ms whether or not openUri
                                // succeeded.
                                scope.launch {
                                    delay(2_000)
                                    openingDownload = false
                                }
                            }
                        }
                    }
                ) {
                    Text(
                        text = if (current == AppUpdateDecision.AVAILABLE) "تحميل التحديث" else "حسنًا",
                        color = S7SHOrange
                    )
                }
            },
            dismissButton = {
                if (current == AppUpdateDecision.AVAILABLE) {
                    // Only AVAILABLE gets a second button; other decisions close through the
                    // confirm button or an outside dismissal.
                    TextButton(onClick = { decision = null }) { Text("لاحقًا") }
                }
            }
        )
    }

    // This dialog is independent of the decision dialog, which is already closed by the time this
    // flag is set.
    if (showInfoDialog) {
        AlertDialog(
            onDismissRequest = { showInfoDialog = false },
            confirmButton = { TextButton(onClick = { showInfoDialog = false }) { Text("حسنًا") } },
            title = { Text(text = "تحديث التطبيق") },
            text = {
                Text("تعذر فتح رابط التحميل. حاول مرة أخرى لاحقًا.")
            }
        )
    }

    // The card reads the settings' decision rather than the local one, so it keeps showing the
    // last result after the dialog is closed.
    val serverDecision = AppUpdateButtonSettings.decision
    // checking takes priority over every decision, and a null decision falls through to the final
    // branch.
    val labelText = when {
        checking -> "جارٍ فحص الإصدار…"
        serverDecision == AppUpdateDecision.AVAILABLE -> "حدّث التطبيق"
        serverDecision == AppUpdateDecision.CURRENT -> "لديك أحدث إصدار"
        serverDecision == AppUpdateDecision.UNAVAILABLE -> "تحقق من تحديث التطبيق"
        else -> "جارٍ التحقق من الإصدار"
    }
    val helperText = when (serverDecision) {
        null -> "نتحقق تلقائيًا عند الاتصال"
        AppUpdateDecision.CURRENT -> "الإصدار 8.76.59 محمّل بالفعل"
        // The version shown here comes from settings, not from the local latestVersion that
        // check() reads.
        AppUpdateDecision.AVAILABLE -> "احصل على الميزات الإضافية · ${AppUpdateButtonSettings.latestVersion}"
        AppUpdateDecision.UNAVAILABLE -> "تعذر التحقق الآن · اضغط للمحاولة"
    }

    val updateIcon = when (serverDecision) {
        AppUpdateDecision.CURRENT -> Icons.Outlined.CheckCircle
        AppUpdateDecision.AVAILABLE -> Icons.Outlined.SystemUpdate
        else -> Icons.Outlined.Refresh
    }
    // The infinite transition is created only while an update is AVAILABLE: the scale runs from 1
    // to 1.16 over 850 ms and then reverses. In every other case it stays at 1.
    val pulseScale = if (serverDecision == AppUpdateDecision.AVAILABLE) {
        rememberInfiniteTransition(label = "availableUpdate")
            .animateFloat(
                initialValue = 1f,
                targetValue = 1.16f,
                animationSpec = infiniteRepeatable(tween(850), RepeatMode.Reverse),
                label = "updatePulse"
            ).value
    } else 1f
    // Only CURRENT uses the theme's primary color; null, AVAILABLE and UNAVAILABLE all use the
    // orange accent.
    val accent = when (serverDecision) {
        AppUpdateDecision.CURRENT -> MaterialTheme.colorScheme.primary
        else -> S7SHOrange
    }

    // stateDescription exposes labelText to accessibility services, and the background and border
    // use the accent at 9% and 25% alpha.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .semantics { stateDescription = labelText }
            .clickable(enabled = !checking && !openingDownload, onClick = ::check),
        shape = RoundedCornerShape(15.dp),
        color = accent.copy(alpha = 0.09f),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.25f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // While checking, a spinner replaces the icon, so the pulse is not visible then.
            if (checking) {
                CircularProgressIndicator(modifier = Modifier.size(23.dp), strokeWidth = 2.dp, color = accent)
            } else {
                // Crossfade animates between icons when the decision changes, and because the
                // pulse is applied through graphicsLayer the layout size stays at 25 dp.
                Crossfade(targetState = updateIcon, label = "updateStatus") { icon ->
                    Icon(icon, null, modifier = Modifier.size(25.dp).graphicsLayer { scaleX = pulseScale; scaleY = pulseScale }, tint = accent)
                }
            }
            // weight(1f) gives the two text lines all the row width left after the icon.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(labelText, color = accent, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                Text(helperText, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 17.sp)
            }
        }
    }
}
