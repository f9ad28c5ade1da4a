package com.garvevan.services

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.garvevan.services.feature.splash.S7SHSplashScreen
import com.garvevan.services.ui.theme.S7SHTheme

/**
 * The app's single activity: the S7SH theme around the app's root.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            S7SHTheme {
                S7SHSplashScreen(onFinished = {})
            }
        }
    }
}
