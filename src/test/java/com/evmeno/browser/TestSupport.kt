package com.evmeno.browser

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider

/** The app's text for a string resource. */
fun text(id: Int, vararg args: Any): String = ApplicationProvider.getApplicationContext<android.content.Context>().getString(id, *args)

/** Waits until a node shows the text of [id]. */
fun ComposeTestRule.waitForText(id: Int, timeout: Long = 10_000) {
    waitUntil(timeout) { onAllNodes(hasText(text(id))).fetchSemanticsNodes().isNotEmpty() }
}
