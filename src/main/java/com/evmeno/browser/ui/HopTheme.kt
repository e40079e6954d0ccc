/*
 * Picks one of two Material 3 colour schemes, a light lavender set and a dark one, and wraps the
 * content in MaterialTheme with it. HopTheme works out dark mode once and hands that flag to its
 * content, so children can style themselves for the palette actually applied.
 */
package com.evmeno.browser.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Lavender palette. Primary is deep violet, while the container tones carry
 * a soft lilac.
 */
private val lavender = lightColorScheme(
    primary = Color(0xFF65509A),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFC7B8EE),
    onPrimaryContainer = Color(0xFF302A43),

    secondaryContainer = Color(0xFFC4E1F5),
    onSecondaryContainer = Color(0xFF302A43),

    background = Color(0xFFF8F7FD),
    onBackground = Color(0xFF302A43),

    surface = Color.White,
    surfaceContainerLow = Color(0xFFF8F7FD),
    surfaceContainer = Color(0xFFF2EEFA),
    surfaceContainerHigh = Color(0xFFECE7F8),
    onSurface = Color(0xFF302A43),
    surfaceVariant = Color(0xFFECE7F8),
    onSurfaceVariant = Color(0xFF514662),

    outline = Color(0xFF796D90),
    outlineVariant = Color(0xFFCBC3DE),
)

/**
 * Dark counterpart that sets the same colour roles as the light scheme; its onPrimary and
 * on-container roles reuse 0xFF302A43 from the light scheme.
 */
private val darkLavender = darkColorScheme(
    primary = Color(0xFFDAD0FF),
    onPrimary = Color(0xFF302A43),
    primaryContainer = Color(0xFFD5C9FA),
    onPrimaryContainer = Color(0xFF302A43),

    secondaryContainer = Color(0xFFC6E5FA),
    onSecondaryContainer = Color(0xFF302A43),

    background = Color(0xFF1B1A29),
    onBackground = Color(0xFFF6F2FF),

    surface = Color(0xFF29283C),
    surfaceContainerLow = Color(0xFF242336),
    surfaceContainer = Color(0xFF29283C),
    surfaceContainerHigh = Color(0xFF343249),
    onSurface = Color(0xFFF6F2FF),
    surfaceVariant = Color(0xFF343249),
    onSurfaceVariant = Color(0xFFCFC7E3),

    outline = Color(0xFFAAA1BE),
    outlineVariant = Color(0xFF625C7B),
)

/** Uses the dark palette when either the system or [darkTheme] asks for it. */
@Composable
fun HopTheme(
    darkTheme: Boolean,
    content: @Composable (Boolean) -> Unit,
) {
    // The parameter can only turn dark mode on: when the system is dark, passing false still gives
    // the dark scheme.
    val darkMode = isSystemInDarkTheme() || darkTheme
    val colors = if (darkMode) darkLavender else lavender
    // content gets the resolved flag, not darkTheme, so a dark system with darkTheme false passes
    // true.
    MaterialTheme(colorScheme = colors) { content(darkMode) }
}
