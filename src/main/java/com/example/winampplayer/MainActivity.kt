/*
 * Starts the media service, then shows the themed Compose navigation edge to edge; the service
 * start is not tied to the activity's lifetime.
 */
package com.example.winampplayer

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.winampplayer.service.WinampMediaService
import com.example.winampplayer.theme.WinampPlayerTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The media session and the widget's player listener live in this service
        startService(Intent(this, WinampMediaService::class.java))
        // Called before setContent, so the first composed frame already draws behind the system
        // bars.
        enableEdgeToEdge()
        setContent {
            // Wrapping the navigation puts every screen under this theme.
            WinampPlayerTheme {
                MainNavigation()
            }
        }
    }
}
