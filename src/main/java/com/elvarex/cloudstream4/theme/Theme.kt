/*
 * Builds the app's Material color scheme from two stored settings: an integer that picks light,
 * dark or system mode, and an ARGB primary color, with the text on the primary chosen for
 * contrast.
 */
package com.elvarex.cloudstream4.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** The app's Material theme: dark ([mode] true) or light, with [color] as its primary color. */
@Composable
fun CloudStreamTheme(mode: Boolean, color: Color, content: @Composable () -> Unit) {
    // Bright primaries get black text and dark ones white: pure white (luminance 1) gives black,
    // pure blue (about 0.07) gives white.
    val onColor = if (color.luminance() > 0.5f) Color.Black else Color.White
    val scheme = if (mode) {
        // Dark mode sets background and surface to one fixed near-black instead of the scheme
        // defaults.
        darkColorScheme(primary = color, onPrimary = onColor, background = Color(0xFF121212), surface = Color(0xFF121212))
    } else {
        lightColorScheme(primary = color, onPrimary = onColor)
    }
    MaterialTheme(colorScheme = scheme, content = content)
}

/** settings.ui.theme to dark mode: 1 light, 2 as the system, anything else dark. */
@Composable
fun perfToMode(pref: Int): Boolean = when (pref) {
    1 -> false
    2 -> isSystemInDarkTheme()
    else -> true
}

/** settings.ui.primaryColor (ARGB) to a color. */
fun perfToColor(pref: Int): Color = Color(pref)
