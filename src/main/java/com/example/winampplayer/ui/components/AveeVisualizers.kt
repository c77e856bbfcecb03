/*
 * Four Compose canvas visualizers draw a spectrum `FloatArray` into shapes, and each redraws
 * whenever its inputs or state change. When playback stops or the array is empty, each one falls
 * back to a fixed magnitude of 0.05f, so the shapes keep a small resting size. Two of them keep
 * remembered float state. The neon wave's phase moves forward one step each time the average
 * spectrum energy changes. The matrix rain's offset grows in a timed loop. Every color comes from
 * the theme's LCD constants or one hard-coded purple.
 */
package com.example.winampplayer.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.example.winampplayer.theme.WinampLcdAmber
import com.example.winampplayer.theme.WinampLcdCyan
import com.example.winampplayer.theme.WinampLcdGreen
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin

// 1. AveePulsingCircleVisualizer
@Composable
fun AveePulsingCircleVisualizer(
    spectrumData: FloatArray,
    isPlaying: Boolean,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val cx = w / 2f
        val cy = h / 2f
        val baseRadius = size.minDimension / 4.2f
        
        // Bass weights the first three bins 0.5/0.3/0.2, and fewer than three bins counts as
        // paused. For example, bins 0.8, 0.4, 0.2 give 0.4 + 0.12 + 0.04 = 0.56, which widens the
        // core by 28px.
        val bass = if (spectrumData.size >= 3 && isPlaying) {
            (spectrumData[0] * 0.5f + spectrumData[1] * 0.3f + spectrumData[2] * 0.2f)
        } else {
            0.05f // Subtle breathing while paused
        }
        
        // Pulsing core radius based on bass energy
        val pulseRadius = baseRadius + bass * 50f
        
        // Outer expanding ring glow/halo
        drawCircle(
            color = WinampLcdCyan.copy(alpha = (0.2f + bass * 0.5f).coerceIn(0.1f, 0.8f)),
            radius = pulseRadius + 18f + bass * 12f,
            center = Offset(cx, cy),
            style = Stroke(width = (4f + bass * 6f).dp.toPx())
        )
        
        // Main core tactical ring
        drawCircle(
            color = WinampLcdCyan,
            radius = pulseRadius,
            center = Offset(cx, cy),
            style = Stroke(width = 3.dp.toPx())
        )
        
        // Draw dynamic radial spectral ticks (bars sprouting out of the ring)
        val numTicks = 36
        // The isNotEmpty guard also keeps the modulo below from dividing by zero.
        val activeTicks = spectrumData.isNotEmpty() && isPlaying
        
        for (i in 0 until numTicks) {
            // The ticks sit 10 degrees apart in radians, starting at 3 o'clock and going
            // clockwise, because canvas y grows downward.
            val angle = i * (2 * Math.PI / numTicks)
            // Bins wrap around the 36 ticks. With 16 bins, bin 2 drives ticks 2, 18 and 34.
            val specIndex = if (activeTicks) i % spectrumData.size else 0
            val magnitude = if (activeTicks) spectrumData[specIndex] else 0.05f
            
            // Tick grows based on magnitude
            val tickLength = 12f + magnitude * 85f
            
            // Each tick starts on the core ring and extends outward along the same ray by
            // tickLength.
            val startX = cx + pulseRadius * cos(angle).toFloat()
            val startY = cy + pulseRadius * sin(angle).toFloat()
            val endX = cx + (pulseRadius + tickLength) * cos(angle).toFloat()
            val endY = cy + (pulseRadius + tickLength) * sin(angle).toFloat()
            
            // The colors cycle green, cyan, amber by tick index.
            val tickColor = when (i % 3) {
                0 -> WinampLcdGreen
                1 -> WinampLcdCyan
                else -> WinampLcdAmber
            }
            
            drawLine(
                color = tickColor,
                start = Offset(startX, startY),
                end = Offset(endX, endY),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
    }
}

// 2. AveeNeonWaveVisualizer
@Composable
fun AveeNeonWaveVisualizer(
    spectrumData: FloatArray,
    isPlaying: Boolean,
    modifier: Modifier = Modifier
) {
    // The phase is remembered so it survives recomposition. Reading it inside the Canvas makes the
    // wave redraw when it changes.
    val wavePhaseOffset = remember { mutableFloatStateOf(0f) }
    
    // Advance the wave phase each time the average spectrum energy changes
    val frameAvg = if (isPlaying && spectrumData.isNotEmpty()) {
        spectrumData.average().toFloat()
    } else {
        0.05f
    }
    
    // The effect reruns only when frameAvg changes, and each run adds one step. An average of 0.5
    // adds 0.14. If the average is the same twice in a row, the phase does not move. While paused,
    // the constant 0.05 freezes the wave after one step.
    LaunchedEffect(frameAvg) {
        wavePhaseOffset.floatValue += 0.08f + frameAvg * 0.12f
    }
    
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val centerY = h / 2f
        
        val path = Path()
        // The width splits into 60 segments and the loop takes 61 points, so the last point lands
        // exactly at x = w.
        val step = w / 60f
        val activeFFT = spectrumData.isNotEmpty() && isPlaying
        
        for (i in 0..60) {
            val x = i * step
            val specIndex = if (activeFFT) i % spectrumData.size else 0
            val magnitude = if (activeFFT) spectrumData[specIndex] else 0.05f
            
            // Mathematical sine wave modulated by real FFT magnitude
            val waveAmplitude = 15f + magnitude * 130f
            // The term i * 0.18 spans 10.8 radians across the width, which is about 1.7 sine
            // cycles. Louder bins stretch the local amplitude.
            val y = centerY + sin(i * 0.18f + wavePhaseOffset.floatValue) * waveAmplitude
            
            if (i == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }
        
        // Gradient horizontal brush stroke
        val brush = Brush.horizontalGradient(
            colors = listOf(
                Color(0xFFBD00FF),
                WinampLcdCyan,
                WinampLcdGreen,
                WinampLcdAmber
            )
        )
        
        // The gradient spans the canvas width, so each color stays fixed on screen while the wave
        // moves under it.
        drawPath(
            path = path,
            brush = brush,
            style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round)
        )
    }
}

// 3. CyberpunkMatrixRainVisualizer
@Composable
fun CyberpunkMatrixRainVisualizer(
    spectrumData: FloatArray,
    isPlaying: Boolean,
    modifier: Modifier = Modifier
) {
    // Animated offset state that scrolls the raindrops downwards
    val rainOffset = remember { mutableFloatStateOf(0f) }
    
    // Launched effect to continuously "fall" the raindrops!
    LaunchedEffect(isPlaying) {
        // This loop runs until the composable leaves the composition. A change in isPlaying only
        // cancels and restarts it, so the offset keeps growing, about 400px per second at base
        // speed, even while paused.
        while (true) {
            rainOffset.floatValue += 12f // move down smoothly
            delay(30)
        }
    }
    
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        
        val streamsCount = 16
        val streamWidth = w / streamsCount
        val activeFFT = spectrumData.isNotEmpty() && isPlaying
        
        for (i in 0 until streamsCount) {
            // Only the first 16 bins are used, and any missing bin falls back to the resting
            // magnitude.
            val magnitude = if (activeFFT && i < spectrumData.size) spectrumData[i] else 0.05f
            
            val startX = i * streamWidth + streamWidth / 4f
            
            // Drop speed scales with magnitude, base offset separates the streams
            val dropSpeed = 1.0f + magnitude * 3.5f
            // Louder streams scale the shared offset faster, and each stream is shifted a further
            // 90px so the drops don't line up. For example, magnitude 0.4 gives dropSpeed 2.4.
            val rawPos = (rainOffset.floatValue * dropSpeed) + (i * 90f)
            
            // Loop the rain drop vertically
            val y = rawPos % h
            // The trail reaches below the wrapped head position, so near the bottom edge it can be
            // clipped before it wraps to the top.
            val trailLength = 30f + magnitude * 160f
            val alpha = (0.3f + magnitude * 0.7f).coerceIn(0.1f, 1f)
            
            // The gradient runs from faint green at the top of the trail to a white head at its
            // lower end.
            val brush = Brush.verticalGradient(
                colors = listOf(
                    WinampLcdGreen.copy(alpha = alpha * 0.2f),
                    WinampLcdGreen.copy(alpha = alpha),
                    Color.White
                ),
                startY = y,
                endY = y + trailLength
            )
            
            drawLine(
                brush = brush,
                start = Offset(startX, y),
                end = Offset(startX, y + trailLength),
                strokeWidth = 4.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
    }
}

// 4. AveePillColumnsVisualizer
@Composable
fun AveePillColumnsVisualizer(
    spectrumData: FloatArray,
    isPlaying: Boolean,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        
        val barCount = 16
        // Sixteen bars plus fifteen half-width gaps fill 32/48 + 15/48 = 47/48 of the width.
        // startX then centers the group, leaving w/96 on each side.
        val barWidth = w / (barCount * 1.5f)
        val barSpacing = barWidth / 2f
        val totalSectionWidth = barCount * barWidth + (barCount - 1) * barSpacing
        
        val startX = (w - totalSectionWidth) / 2f
        val centerY = h / 2f
        val activeFFT = spectrumData.isNotEmpty() && isPlaying
        
        for (i in 0 until barCount) {
            // As in the rain, bins past the sixteenth are ignored.
            val magnitude = if (activeFFT && i < spectrumData.size) spectrumData[i] else 0.05f
            
            val x = startX + i * (barWidth + barSpacing)
            
            // Pill height scales with FFT magnitude, minimum 16px
            val barHeight = (20f + magnitude * h * 0.55f).coerceAtLeast(16f)
            
            // The colors cycle purple, cyan, green, amber every four bars.
            val pillColor = when (i % 4) {
                0 -> Color(0xFFBD00FF)
                1 -> WinampLcdCyan
                2 -> WinampLcdGreen
                else -> WinampLcdAmber
            }
            
            // Draw Pill
            drawRoundRect(
                color = pillColor,
                topLeft = Offset(x, centerY - barHeight / 2f),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f)
            )
            
            // Glowing sphere at the top of the column
            drawCircle(
                color = Color.White,
                radius = barWidth / 3.2f,
                center = Offset(x + barWidth / 2f, centerY - barHeight / 2f - 12f)
            )
        }
    }
}
