package com.example.winampplayer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, so composables must handle window insets
        // themselves.
        enableEdgeToEdge()
        setContent {
            WinampPlayerTheme {
                MainNavigation()
            }
        }
    }
}
