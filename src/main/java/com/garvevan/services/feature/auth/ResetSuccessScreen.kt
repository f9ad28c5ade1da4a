/*
 * Shows the confirmation screen reached after a password reset, inside the shared S7SHAuthPage
 * wrapper that carries the title, subtitle and theme toggle. It keeps no state: the theme comes in
 * as darkMode, and both actions go back out as callbacks, so the caller decides where navigation
 * goes.
 */
package com.garvevan.services.feature.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvevan.services.ui.components.S7SHAuthPage
import com.garvevan.services.ui.components.S7SHPrimaryButton

/**
 * onLogin fires only from the button at the bottom, while onThemeChange is passed to S7SHAuthPage
 * unchanged.
 */
@Composable fun ResetSuccessScreen(darkMode: Boolean, onThemeChange: () -> Unit, onLogin: () -> Unit) {
    S7SHAuthPage(darkMode, "تم بنجاح", "أصبح حسابك جاهزاً", onThemeChange) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // The null content description makes screen readers skip the icon, so the bold heading
            // below carries the message.
            Icon(Icons.Outlined.CheckCircle, null, Modifier.size(72.dp), tint = Color(0xFF2EAD62))
            Spacer(Modifier.height(12.dp))
            Text("تم تحديث كلمة السر", fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("يمكنك الآن الدخول باستخدام كلمة السر الجديدة.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            Spacer(Modifier.height(18.dp))
            S7SHPrimaryButton("تسجيل الدخول", onClick = onLogin)
        }
    }
}
