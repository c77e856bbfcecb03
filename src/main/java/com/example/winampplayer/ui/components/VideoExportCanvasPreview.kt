/*
 * Draws a still 9:16 mock-up of one exported video frame from the song and clip settings it is
 * given. A Box stacks the chosen picture, cropped to fill, under a centred Column of text, so the
 * text always draws on top of the picture.
 */
package com.example.winampplayer.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.winampplayer.model.Song
import com.example.winampplayer.theme.WinampBgDark
import com.example.winampplayer.theme.WinampLcdAmber
import com.example.winampplayer.theme.WinampLcdCyan
import com.example.winampplayer.theme.WinampLcdGreen
import com.example.winampplayer.theme.WinampTextPrimary

/**
 * A 9:16 preview of what the export draws: the picked image, else the song's art, else the plain
 * dark background; the title and artist; a lyric line when there is one; the clip's start and end.
 */
@Composable
fun VideoExportCanvasPreview(
    song: Song?,
    startTimeMs: Long,
    durationSec: Int,
    backgroundImageUri: Uri?,
    lyricsText: String?,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .aspectRatio(9f / 16f)
            .background(WinampBgDark),
        contentAlignment = Alignment.Center
    ) {
        // The same order the exporter's cover loading uses: the picked uri first, then the
        // embedded bytes, then the album art uri. Coil's AsyncImage accepts any of these as its
        // model.
        val background: Any? = backgroundImageUri ?: song?.embeddedArtBytes ?: song?.albumArtUri
        if (background != null) {
            AsyncImage(model = background, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With no song, the title falls back to the fixed placeholder and the artist to an
            // empty line.
            Text(song?.title ?: "PARÇA SEÇİLMEDİ", color = WinampLcdGreen, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center)
            Text(song?.artist ?: "", color = WinampLcdAmber, fontSize = 12.sp, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center)
            if (lyricsText != null) {
                Text("♪ $lyricsText", color = WinampTextPrimary, fontSize = 13.sp, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center)
            }
            // The end is start plus durationSec seconds, in Long arithmetic. For example,
            // startTimeMs 30000 and durationSec 15 give formatTime(30000) and formatTime(45000).
            Text(
                "${formatTime(startTimeMs)} - ${formatTime(startTimeMs + durationSec * 1000L)}",
                color = WinampLcdCyan,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
