/*
 * Shows ReaderScreen for the browser, with a close action that switches the shared panel state
 * back to BROWSER.
 */
package com.evmeno.browser.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.evmeno.browser.web.BrowserController

internal class BrowserReaderContent(
    private val browser: BrowserController,
    private val panel: MutableState<Panel>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Created once and reused across recompositions.
        val onClose = remember { { panel.value = Panel.BROWSER } }
        ReaderScreen(browser, onClose)
    }
}
