package com.garvevan.services.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvevan.services.ui.theme.S7SHOrange
import com.garvevan.services.ui.theme.s7shOrangeContent

/** Shown instead of the support form while the account must verify its identity first. */
@Composable
fun SupportVerificationCard(onVerifyIdentity: () -> Unit) {
    // The fill and border are S7SHOrange at 8% and 25% alpha, so the card reads as a tinted notice
    // over the surface.
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = S7SHOrange.copy(alpha = .08f),
        border = BorderStroke(1.dp, S7SHOrange.copy(alpha = .25f))
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Providing LocalContentColor tints the icon orange without the icon lambda taking
                // a color.
                CompositionLocalProvider(LocalContentColor provides S7SHOrange, content = ComposableSingletonsSupportVerificationCardKt.verifiedUserIcon)
                Text("توثيق الهوية مطلوب", fontWeight = FontWeight.Bold)
            }
            // lineHeight 21.sp is 1.5 × the 14.sp font size. The muted onSurfaceVariant color sets
            // it below the bold heading.
            Text(
                "لحماية حسابك يتطلب التواصل مع الدعم توثيق الهوية أولًا.",
                fontSize = 14.sp,
                lineHeight = 21.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The content color comes from s7shOrangeContent() to pair with the orange container.
            // The label is a shared lambda.
            Button(
                onClick = onVerifyIdentity,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = S7SHOrange, contentColor = s7shOrangeContent()),
                content = ComposableSingletonsSupportVerificationCardKt.verifyButtonLabel
            )
        }
    }
}
