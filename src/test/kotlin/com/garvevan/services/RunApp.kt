package com.garvevan.services

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start under Robolectric, its host here (see README): launches MainActivity, lets it run for
 * -Drun.seconds (default 5), prints the texts on the screen and saves target/screenshots/app.png.
 * Not a test: run it with `mvn test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ar-w360dp-h740dp-xhdpi")
class RunApp {
    companion object {
        @JvmStatic @BeforeClass fun server() = StubServer.start()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        // run.seconds is in seconds: 5 advances the Compose clock by 5000 ms.
        rule.mainClock.advanceTimeBy(System.getProperty("run.seconds", "5").toLong() * 1000)
        rule.waitForIdle()
        println("== screen texts ==")
        printTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val window = rule.activity.window
        val view = window.decorView
        // Sized to the decor view; at xhdpi (2×) a 360×740 dp screen gives 720×1480 px.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper())) }
        // PixelCopy reports on the main looper. Idling it lets the copy finish before the bitmap
        // is written.
        shadowOf(Looper.getMainLooper()).idle()
        File("target/screenshots").mkdirs()
        // Quality 100 is ignored for PNG, which is lossless.
        File("target/screenshots/app.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: target/screenshots/app.png ==")
    }

    /**
     * Walks the unmerged tree depth-first. Content descriptions print in brackets to set them
     * apart from text.
     */
    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
        node.children.forEach { printTexts(it) }
    }
}
