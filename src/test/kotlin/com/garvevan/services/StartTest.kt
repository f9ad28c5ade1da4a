package com.garvevan.services

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsSplash() {
        rule.onNodeWithText("شحنك شات").assertExists()
        rule.onNodeWithText("سريع • آمن • بسيط").assertExists()
    }
}
