/*
 * Holds shared spacing, corner shapes, elevation and typography, plus a themed background brush.
 * The typography getters are composable because they read MaterialTheme, so they can only be used
 * during composition.
 */
package com.evmeno.browser.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

object StartStyle {
    val small = 8.dp
    val inset = 16.dp
    val section = 24.dp
    val tile = RoundedCornerShape(16.dp)
    val card = RoundedCornerShape(22.dp)
    val elevation = 3.dp
    val title @Composable get() = MaterialTheme.typography.headlineLarge
    val heading @Composable get() = MaterialTheme.typography.titleLarge
    val caption @Composable get() = MaterialTheme.typography.labelLarge

    @Composable
    fun background(dark: Boolean): Brush {
        val colors = MaterialTheme.colorScheme
        // There are three evenly spaced stops. In light mode the brush is a flat background
        // colour. In dark mode it fades from surfaceVariant to background over the first half.
        return Brush.linearGradient(
            listOf(
                if (dark) colors.surfaceVariant else colors.background,
                colors.background,
                colors.background
            )
        )
    }
}
