package com.belmedor.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandIns

/**
 * The start: Robolectric is the app's host here. Not a test (the README's start command runs it):
 * starts the stand-ins of stubs/, launches MainActivity, saves the window as target/screen.png and
 * prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    init { StandIns.start() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        val file = File("target/screen.png")
        file.outputStream().use { window(rule.activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Écran enregistré : ${file.absolutePath}")
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }
}

/** The window as PixelCopy sees it (Robolectric's native graphics). */
internal fun window(activity: android.app.Activity): Bitmap {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    return bitmap
}

internal fun texts(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifBlank { null }) +
        node.children.flatMap { texts(it) }
