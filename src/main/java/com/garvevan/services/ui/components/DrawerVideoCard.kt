package com.garvevan.services.ui.components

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
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvevan.services.ui.theme.S7SHOrange

@Composable
fun DrawerVideoCard() {
    // When the settings value is null, the composable emits nothing and creates no state or
    // animation.
    val videoSettings = DrawerVideoSettings.current.value ?: return

    val videoUrl = videoSettings.optString("drawer_video_url").trim()
    val title = videoSettings.optString("drawer_video_title").trim()

    // لا تُعرض الكارت إلا إذا كان مفعلاً + الرابط يبدأ بـ https:// + العنوان غير فارغ
    if (!videoSettings.optBoolean("drawer_video_enabled") ||
        !videoUrl.startsWith("https://") ||
        title.isBlank()
    ) return

    val uriHandler = LocalUriHandler.current
    var showError by remember { mutableStateOf(false) }

    // نبضة أيقونة التشغيل
    val infiniteTransition = rememberInfiniteTransition(label = "videoHint")
    // The scale runs from 1 to 1.1 over 1100 ms and then back in reverse, so one full pulse cycle
    // lasts 2200 ms.
    val playScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1100),
            repeatMode = RepeatMode.Reverse
        ),
        label = "playPulse"
    )

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp) // الحد الأدنى للمس
            .clickable(
                onClickLabel = "فتح الفيديو",
                onClick = {
                    try {
                        // Any exception from openUri is caught here, so a link that cannot be
                        // opened shows the error dialog instead of ending the composition with a
                        // crash.
                        uriHandler.openUri(videoUrl)
                    } catch (_: Throwable) {
                        // Changing this remembered state triggers recomposition, which makes the
                        // dialog block at the end of the function appear.
                        showError = true
                    }
                }
            ),
        shape = RoundedCornerShape(16.dp),
        color = S7SHOrange.copy(alpha = 0.09f),
        border = BorderStroke(1.dp, S7SHOrange.copy(alpha = 0.25f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Icon(
                imageVector = Icons.Outlined.PlayCircle,
                contentDescription = null,
                modifier = Modifier
                    .size(28.dp)
                    .graphicsLayer {
                        // Scaling inside graphicsLayer changes only how the icon is drawn, not its
                        // 28 dp layout size, so the pulse never shifts the title or trailing icon.
                        scaleX = playScale
                        scaleY = playScale
                    },
                tint = S7SHOrange
            )
            // A weight of 1 gives the title all the width left after the two fixed-size icons,
            // which keeps the external-link icon pinned to the end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = title,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                    lineHeight = 19.sp
                )
            }
            // Both icons have no content description because the Surface's click label already
            // describes the action.
            Icon(
                imageVector = Icons.Outlined.OpenInNew,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = S7SHOrange
            )
        }
    }

    // رسالة خطأ عند فشل فتح الرابط
    if (showError) {
        // Both the confirm button and an outside dismiss clear the same flag, so the dialog
        // returns only after another failed tap.
        AlertDialog(
            onDismissRequest = { showError = false },
            confirmButton = {
                TextButton(onClick = { showError = false }) { Text("حسناً") }
            },
            title = {
                ComposableSingletonsDrawerVideoCardKt.openFailedTitle()
            },
            text = {
                ComposableSingletonsDrawerVideoCardKt.openFailedText()
            }
        )
    }
}
