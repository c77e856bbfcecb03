package com.example.winampplayer.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.example.winampplayer.theme.WinampLcdAmber
import com.example.winampplayer.theme.WinampLcdGreen

/**
 * A Canvas-based Winamp-style spectrum analyzer visualizer.
 *
 * Draws one bar per spectrum band, separated by gaps of half a bar width.
 * While not playing, every bar is drawn at its minimum height.
 */
@Composable
fun SpectrumAnalyzer(
    spectrumData: FloatArray,
    isPlaying: Boolean,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        if (spectrumData.isEmpty()) return@Canvas

        val barCount = spectrumData.size
        // Each bar plus its gap takes 1.5 bar widths. For example, 300 px and 20 bands give 10 px
        // bars and 5 px gaps, and the last bar ends at 295.
        val barWidth = size.width / (barCount * 1.5f)
        val gap = barWidth * 0.5f

        for (i in 0 until barCount) {
            val amplitude = if (isPlaying) spectrumData[i] else 0.05f
            // The 0.05 floor keeps silent bars visible, and values above 1 are capped at full
            // height.
            val barHeight = size.height * amplitude.coerceIn(0.05f, 1.0f)

            val x = i * (barWidth + gap)
            val y = size.height - barHeight

            // Standard classic Winamp colors: Green -> Amber -> Red
            val color = when {
                amplitude > 0.8f -> Color(0xFFFF3B30) // Red LED
                amplitude > 0.5f -> WinampLcdAmber
                else -> WinampLcdGreen
            }

            drawRect(
                color = color,
                topLeft = Offset(x, y),
                size = Size(barWidth, barHeight)
            )
        }
    }
}
