/*
 * Shows the zoom level as text from a formatted string resource, using the integer zoom as its
 * argument.
 */
package com.evmeno.browser.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.evmeno.browser.R

private class ZoomLabel(
    private val zoom: Int,
) {
    @Composable
    fun RowScope.Content() {
        Text(text = stringResource(R.string.zoom_percent, zoom))
    }
}
