package com.garvevan.services

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.garvevan.services.feature.appguard.LegalConsentGate
import com.garvevan.services.feature.appguard.RuntimeGate
import com.garvevan.services.navigation.AppNavigation
import com.garvevan.services.ui.components.DrawerVideoSettings
import com.garvevan.services.ui.components.VpnAccessGate
import com.garvevan.services.ui.theme.S7SHTheme

/**
 * The app's single activity: the S7SH theme around the VPN and runtime gates, the navigation and
 * the legal consent gate.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DrawerVideoSettings.initialize(this)
        setContent {
            S7SHTheme {
                VpnAccessGate {
                    RuntimeGate {
                        AppNavigation()
                        LegalConsentGate()
                    }
                }
            }
        }
    }
}
