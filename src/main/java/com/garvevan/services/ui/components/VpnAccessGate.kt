/*
 * Shows the wrapped content only while no network reports VPN transport, and otherwise replaces it
 * with a full-screen notice whose button or back press ends the task. A Compose state flag is set
 * once from a synchronous check at first composition, then kept current by a coroutine that polls
 * the same check while the lifecycle is at least STARTED. The composable reads that flag to choose
 * between the content and the notice, so the view switches both ways without a restart. A small
 * helper walks context wrappers to find the Activity that the close actions need.
 */
package com.garvevan.services.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.garvevan.services.ui.theme.S7SHOrange
import com.garvevan.services.ui.theme.s7shOrangeContent
import kotlinx.coroutines.delay

/**
 * يمنع استخدام التطبيق (يغطي كل الشاشة) طالما توجد VPN نشطة. يُغلق التطبيق
 * عند الضغط على الزر. يُفحص الـ VPN كل ~500ms والتطبيق في المقدّمة.
 */
@Composable
fun VpnAccessGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The first value comes from a direct check, so a device already on VPN gets the notice on the
    // first frame without the content showing briefly; the poll loop then keeps overwriting it.
    var blocked by remember { mutableStateOf(vpnActive(context)) }

    LaunchedEffect(lifecycle) {
        // When the lifecycle drops below STARTED, the loop is cancelled, and it restarts on
        // return. The first check after resuming runs at once, before any delay.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // Writing the same Boolean again does not trigger recomposition under the default
                // state policy, so only a real change swaps the view.
                blocked = vpnActive(context)
                delay(500)
            }
        }
    }

    // Content leaves composition while blocked, so its remembered state is lost and rebuilt when
    // the VPN goes away.
    if (!blocked) {
        content()
    } else {
        // الرجوع أثناء الحظر يغلق التطبيق
        BackHandler {
            // If no Activity is found, activityOf returns null and the back press does nothing.
            context.activityOf()?.finishAndRemoveTask()
        }
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Surface(
                    shape = RoundedCornerShape(24.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, S7SHOrange.copy(alpha = 0.40f)),
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            Icons.Outlined.Shield,
                            contentDescription = null,
                            tint = S7SHOrange,
                            modifier = Modifier.size(60.dp),
                        )
                        Text(
                            "يرجى إغلاق VPN للدخول إلى التطبيق",
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            "استخدام التطبيق غير متاح أثناء تشغيل VPN. أغلقه ثم افتح التطبيق مجددًا.",
                            textAlign = TextAlign.Center,
                        )
                        Button(
                            onClick = { context.activityOf()?.finishAndRemoveTask() },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = S7SHOrange,
                                contentColor = s7shOrangeContent(),
                            ),
                        ) { Text("إغلاق") }
                    }
                }
            }
        }
    }
}

/**
 * Unwraps recursively through baseContext and returns the first Activity it meets. A chain that
 * ends without an Activity yields null.
 */
private fun Context.activityOf(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activityOf()
    else -> null
}

/** هل يوجد أي شبكة بنقل VPN نشطة؟ */
private fun vpnActive(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // The suppression covers only this statement. A null capabilities result, such as for a
    // network that vanished between the two calls, counts as non-VPN, and an empty network list
    // gives false.
    @Suppress("DEPRECATION")
    return cm.allNetworks.any { net ->
        cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }
}
