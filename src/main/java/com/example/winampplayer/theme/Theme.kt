/*
 * Wraps Compose content in MaterialTheme using a fixed dark color scheme built from the Winamp
 * colors, together with the app's Typography.
 */
package com.example.winampplayer.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Dark only; any role not set here keeps the darkColorScheme default.
 */
private val WinampColorScheme = darkColorScheme(
    primary = WinampLcdGreen,
    onPrimary = WinampBgDark,
    background = WinampBgDark,
    surface = WinampSurface,
    secondary = WinampLcdAmber,
    onSecondary = WinampBgDark,
    tertiary = WinampLcdCyan,
    onBackground = WinampTextPrimary,
    onSurface = WinampTextPrimary
)

@Composable
fun WinampPlayerTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = WinampColorScheme,
        typography = Typography,
        content = content
    )
}
