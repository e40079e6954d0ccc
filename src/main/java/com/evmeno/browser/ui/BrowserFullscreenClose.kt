/*
 * Renders a white close icon whose click hides the given fullscreen video.
 */
package com.evmeno.browser.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.evmeno.browser.R
import com.evmeno.browser.web.FullscreenVideo

internal class BrowserFullscreenClose(private val video: FullscreenVideo) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keying remember on video gives ToolIcon the same callback across recompositions until
        // the video changes.
        val onHide = remember(video) { { video.hide() } }
        // The third parameter keeps its default value.
        ToolIcon(Icons.Default.Close, R.string.common_close, onClick = onHide, tint = Color.White)
    }
}
