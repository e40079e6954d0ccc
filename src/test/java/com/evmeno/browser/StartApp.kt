package com.evmeno.browser

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import kotlinx.coroutines.test.StandardTestDispatcher
import java.io.File

/**
 * Not a test: the README's start command (build/start.sh) runs it to start the app as a user
 * would. Robolectric's shadows stand in for the Android device; WebView loads no real pages. It
 * launches MainActivity (with -Dhop.url, through an ACTION_VIEW intent), prints the texts on the
 * screen, closes the first run's onboarding and prints the screen again. With
 * -Drobolectric.graphicsMode=NATIVE (x86_64 only) it also saves target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("hop.url")?.takeIf { it.isNotBlank() }?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.waitUntil(10_000) { scenario.let { var ready = false; it.onActivity { a -> ready = a.browser != null }; ready } }
            compose.waitForIdle()
            printScreen()
            if (texts().contains(text(R.string.onboarding_welcome))) {
                compose.onNodeWithContentDescription(text(R.string.common_close)).performClick()
                compose.waitForIdle()
                printScreen()
            }
            scenario.onActivity { saveScreen(it) }
        }
    }

    private fun texts(): List<String> = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        }

    private fun printScreen() {
        println("---- screen ----")
        texts().forEach(::println)
    }

    private fun saveScreen(activity: MainActivity) {
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Every window root is drawn in order, so open menus and dialogs show on top.
        @Suppress("UNCHECKED_CAST")
        val views = runCatching {
            val global = Class.forName("android.view.WindowManagerGlobal")
            global.getMethod("getWindowViews").invoke(global.getMethod("getInstance").invoke(null)) as List<View>
        }.getOrDefault(listOf(root))
        views.forEach { it.draw(canvas) }
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- saved ${file.absolutePath} ----")
    }
}
