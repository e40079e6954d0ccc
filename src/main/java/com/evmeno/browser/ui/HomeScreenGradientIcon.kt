/*
 * Draws an 18dp outlined circle in the theme's primary colour, filling its left half when gradient
 * is true.
 */
package com.evmeno.browser.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
internal fun HomeScreenGradientIcon(gradient: Boolean) {
    val color = MaterialTheme.colorScheme.primary
    Canvas(Modifier.size(18.dp)) {
        drawCircle(color = color, style = Stroke(1.5f.dp.toPx()))
        if (gradient) {
            // Angles run clockwise from three o'clock, so starting at 90 and sweeping 180 covers
            // bottom, left and top, and useCenter closes the arc into a filled half-disc.
            drawArc(
                color = color,
                startAngle = 90f, sweepAngle = 180f, useCenter = true,
            )
        }
    }
}
