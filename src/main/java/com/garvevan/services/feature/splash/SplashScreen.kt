/*
 * Draws a full-screen splash with logo, title and tagline over a gradient, plus a status area that
 * shows either a loader or an error with a retry button. The caller owns all state, passing
 * attempt and error in and receiving the onFinished and onRetry calls.
 */
package com.garvevan.services.feature.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvevan.services.ui.components.S7SHLoadingIndicator
import com.garvevan.services.ui.components.S7SHLogo

/**
 * With the defaults, a caller that passes only onFinished gets attempt 0 and a blank error, so the
 * loader shows.
 */
@Composable
fun S7SHSplashScreen(
    attempt: Int = 0,
    error: String = "",
    onRetry: () -> Unit = {},
    onFinished: () -> Unit
) {
    // Keyed on attempt, this calls onFinished on first composition and again only when attempt
    // changes, such as 0 to 1 after a retry, whether or not error is blank.
    LaunchedEffect(attempt) { onFinished() }
    // Bar padding keeps the content clear of the system bars while the gradient still fills behind
    // them.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF2A0D33), Color(0xFF190A24))))
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // عمود يضم الشعار والعنوان وحالة التحميل
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            S7SHLogo(splash = true)
            Spacer(Modifier.height(12.dp))
            Text(
                "شحنك شات",
                color = Color.White,
                fontSize = 30.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "شحن ألعاب • تطبيقات • بطاقات هدايا",
                color = Color.White.copy(alpha = .72f),
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
            // The fixed 144dp height stops the logo and title shifting when the loader and the
            // error swap.
            Box(Modifier.fillMaxWidth().height(144.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A whitespace-only error counts as no error, so the loader shows.
                    if (error.isBlank()) {
                        S7SHLoadingIndicator()
                        Spacer(Modifier.height(12.dp))
                        Text("جارٍ تجهيز خدماتك…", color = Color.White.copy(alpha = .64f), fontSize = 12.sp)
                    } else {
                        Text(error, color = Color.White, fontSize = 13.sp, textAlign = TextAlign.Center)
                        // The screen never changes attempt itself, so a retry leads to another
                        // onFinished call only if the caller then passes a new attempt.
                        TextButton(onRetry, content = ComposableSingletonsSplashScreenKt.retryButtonContent)
                    }
                }
            }
        }
        // Aligned to the outer Box's bottom, this slogan sits outside the centered column, 24dp
        // above the navigation bar padding.
        Text("سريع • آمن • بسيط", modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp), color = Color.White.copy(alpha = 0.44f), fontSize = 11.sp)
    }
}
