/*
 * Decides, from a runtime configuration snapshot held by RuntimeGateViewModel, whether to show the
 * wrapped app content or a full-screen blocking card. While the host lifecycle is resumed, a
 * coroutine refreshes the view model at once and then every ten seconds, and the state flow it
 * exposes drives recomposition here. A maintenance flag, or a required update that
 * AppUpdatePolicy.decide reports as AVAILABLE, replaces the content with the card; the update
 * layout wins when both hold. In update mode the card's button opens the configured https link in
 * another app, with local state limiting repeat taps and reporting launch failures in a dialog.
 */
package com.garvevan.services.feature.appguard

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvevan.services.BuildConfig
import com.garvevan.services.R
import com.garvevan.services.ui.components.CommunicationSettings
import com.garvevan.services.ui.components.S7SHLoadingIndicator
import com.garvevan.services.ui.components.S7SHLogo
import com.garvevan.services.ui.theme.S7SHOrange
import com.garvevan.services.ui.theme.S7SHPurple
import kotlinx.coroutines.delay

/**
 * Wraps content and composes it only while the latest snapshot asks for neither maintenance nor an
 * available update; when the gate trips, content leaves the composition and comes back once a
 * later refresh clears both conditions.
 */
@Composable
internal fun RuntimeGate(
    vm: RuntimeGateViewModel = viewModel(),
    content: @Composable () -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current

    // Poll the runtime configuration while the screen is resumed.
    LaunchedEffect(lifecycleOwner, vm) {
        // repeatOnLifecycle cancels this block when the lifecycle drops below RESUMED and starts
        // it again on the next resume, so polling stops in the background. For example, with a
        // resume at t=0, refreshes run at 0s and 10s; a pause at 15s cancels the loop, and a
        // resume at 60s refreshes at once.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Runs on every resume, before the first refresh of that resume, so it is ordered
            // ahead of the data that refresh brings.
            CommunicationSettings.hideUntilRefresh()
            vm.refresh()
            // The loop never ends on its own; only lifecycle cancellation, which interrupts delay,
            // stops it.
            while (true) {
                delay(10_000)
                vm.refresh()
            }
        }
    }

    val refreshState by vm.state.collectAsState()
    // Null until a refresh has produced data, and then both flags below read false, so the app
    // content shows instead of a blank gate.
    val snapshot = refreshState.data
    val blocked = snapshot?.optBoolean("maintenance", false) == true
    val updateRequired = snapshot?.optBoolean("update_required", false) == true
    // The snapshot's update_required flag alone cannot block; the policy must also return
    // AVAILABLE for the installed version code against latest_version_code, release_ready and
    // update_url. Missing fields fall back to 0, false and an empty string.
    val updateAvailable = updateRequired && AppUpdatePolicy.decide(
        BuildConfig.VERSION_CODE.toLong(),
        snapshot?.optLong("latest_version_code", 0L) ?: 0L,
        snapshot?.optBoolean("release_ready", false) == true,
        snapshot?.optString("update_url", "").orEmpty(),
    ) == AppUpdateDecision.AVAILABLE
    // Early return keeps the gate UI and its remembered state out of the composition whenever
    // nothing blocks.
    if (!blocked && !updateAvailable) {
        content()
        return
    }

    // Reaching here means at least one flag was true, which requires a non-null snapshot, so the
    // elvis return only narrows the type.
    val data = snapshot ?: return
    val context = LocalContext.current
    val updateUrl = data.optString("update_url")
    // Keyed on the URL, so a snapshot with a different update link starts with the button enabled
    // again.
    var opening by remember(updateUrl) { mutableStateOf(false) }
    // Not keyed, so a failure dialog stays visible across refreshes until the user dismisses it.
    var openingFailed by remember { mutableStateOf(false) }

    // Clears opening two seconds after it is set, which disables the button for that window to
    // absorb repeated taps whether or not the launch worked.
    LaunchedEffect(opening) {
        if (opening) {
            delay(2_000)
            opening = false
        }
    }

    if (openingFailed) {
        // Both dismissing and the confirm button only clear the flag; the user then uses the
        // update button again.
        AlertDialog(
            onDismissRequest = { openingFailed = false },
            title = { Text(stringResource(R.string.update_open_failed_title)) },
            text = { Text(stringResource(R.string.update_open_failed_body)) },
            confirmButton = {
                TextButton(onClick = { openingFailed = false }) {
                    Text(stringResource(R.string.auth_retry_action))
                }
            },
        )
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(
            modifier = Modifier.fillMaxSize().padding(horizontal = 22.dp),
            contentAlignment = Alignment.Center,
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth().widthIn(max = 520.dp),
                shape = RoundedCornerShape(32.dp),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 14.dp,
                border = BorderStroke(1.5.dp, S7SHOrange.copy(alpha = 0.28f)),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(13.dp),
                ) {
                    S7SHLogo(compact = true)
                    Surface(
                        shape = RoundedCornerShape(22.dp),
                        color = S7SHOrange.copy(alpha = 0.08f),
                        border = BorderStroke(1.dp, S7SHOrange.copy(alpha = 0.18f)),
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The update state shows a static icon, while maintenance shows a
                            // spinning indicator to signal waiting.
                            if (updateAvailable) {
                                Icon(
                                    imageVector = Icons.Outlined.SystemUpdate,
                                    contentDescription = null,
                                    tint = S7SHOrange,
                                    modifier = Modifier.size(34.dp),
                                )
                            } else {
                                S7SHLoadingIndicator(
                                    color = S7SHOrange,
                                    modifier = Modifier.size(42.dp),
                                    strokeWidth = 3.dp,
                                )
                            }
                            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                                // Each label picks between two fixed literals by updateAvailable;
                                // neither comes from the snapshot.
                                Text(
                                    text = if (updateAvailable) "\u062a\u062d\u062f\u064a\u062b \u0636\u0631\u0648\u0631\u064a"
                                    else "\u0646\u0639\u0645\u0644 \u0639\u0644\u0649 \u062a\u062d\u0633\u064a\u0646 \u0627\u0644\u062e\u062f\u0645\u0629",
                                    color = S7SHOrange,
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.ExtraBold,
                                )
                                Text(
                                    text = if (updateAvailable) "\u062d\u062f\u0651\u062b \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0644\u0644\u0645\u062a\u0627\u0628\u0639\u0629"
                                    else "\u0633\u0646\u0639\u0648\u062f \u0644\u0644\u0639\u0645\u0644 \u0641\u0648\u0631 \u0627\u0646\u062a\u0647\u0627\u0621 \u0627\u0644\u0635\u064a\u0627\u0646\u0629",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            }
                        }
                    }
                    // Only maintenance mode reads the snapshot's title and message keys, with
                    // hardcoded fallbacks when they are missing; update mode always uses fixed
                    // text.
                    Text(
                        text = if (updateAvailable) "\u064a\u062a\u0648\u0641\u0631 \u062a\u062d\u062f\u064a\u062b \u0636\u0631\u0648\u0631\u064a"
                        else data.optString("title", "\u0627\u0644\u062e\u062f\u0645\u0629 \u062a\u062d\u062a \u0627\u0644\u0635\u064a\u0627\u0646\u0629"),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = if (updateAvailable) "\u0647\u0630\u0627 \u0627\u0644\u0625\u0635\u062f\u0627\u0631 \u0644\u0645 \u064a\u0639\u062f \u0645\u062a\u0648\u0627\u0641\u0642\u064b\u0627 \u0645\u0639 \u0627\u0644\u062e\u062f\u0645\u0629. \u062d\u062f\u0651\u062b \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0644\u0644\u0645\u062a\u0627\u0628\u0639\u0629 \u0628\u0623\u0645\u0627\u0646."
                        else data.optString("message", "\u0646\u0639\u0645\u0644 \u0627\u0644\u0622\u0646 \u0639\u0644\u0649 \u0635\u064a\u0627\u0646\u0629 \u0648\u062a\u062d\u0633\u064a\u0646 \u0627\u0644\u062e\u062f\u0645\u0629. \u0634\u0643\u0631\u064b\u0627 \u0644\u062a\u0641\u0647\u0645\u0643."),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                    if (updateAvailable) {
                        Button(
                            onClick = {
                                if (!opening && updateUrl.startsWith("https://")) {
                                    // Set before startActivity so the two-second lock applies even
                                    // when the launch throws.
                                    opening = true
                                    try {
                                        context.startActivity(
                                            Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl))
                                        )
                                    } catch (_: Throwable) {
                                        // Any Throwable from the launch, such as no installed app
                                        // handling the VIEW intent, raises the dialog; opening
                                        // still resets through the timed effect.
                                        openingFailed = true
                                    }
                                }
                            },
                            enabled = !opening && updateUrl.startsWith("https://"),
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 54.dp),
                            shape = RoundedCornerShape(18.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = S7SHPurple,
                                contentColor = Color.White,
                            ),
                        ) {
                            Text(stringResource(R.string.runtime_update_cta))
                        }
                        // The file name line appears only when the key holds a non-blank value
                        // other than the literal text "null", which is treated as absent.
                        data.optString("download_filename", "")
                            .takeIf { it.isNotBlank() && it != "null" }
                            ?.let {
                                Text(
                                    "\u0645\u0644\u0641 \u0627\u0644\u062a\u062d\u062f\u064a\u062b: " + it,
                                    style = MaterialTheme.typography.bodySmall,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        // Appended without a fallback, so a snapshot lacking minimum_version shows
                        // the label with nothing after it.
                        Text(
                            "\u0627\u0644\u0625\u0635\u062f\u0627\u0631 \u0627\u0644\u0645\u0637\u0644\u0648\u0628: " + data.optString("minimum_version"),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        // Maintenance-only mode shows a status pill from the guest_mode_status
                        // resource in place of any action button.
                        Surface(
                            shape = RoundedCornerShape(50.dp),
                            color = S7SHPurple.copy(alpha = 0.08f),
                        ) {
                            Text(
                                text = stringResource(R.string.guest_mode_status),
                                color = S7SHPurple,
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(
                                    horizontal = 14.dp,
                                    vertical = 6.dp
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}
