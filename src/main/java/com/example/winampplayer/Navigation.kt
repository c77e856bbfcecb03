package com.example.winampplayer

import androidx.compose.runtime.Composable
import com.example.winampplayer.ui.MainScreen

/**
 * Called inside WinampPlayerTheme by MainActivity, so MainScreen inherits that theme.
 */
@Composable
fun MainNavigation() {
    // MainScreen is the single entry point
    MainScreen()
}
