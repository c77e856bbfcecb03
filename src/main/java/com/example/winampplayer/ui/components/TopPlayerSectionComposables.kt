/*
 * Builds the compact player panel and the mm:ss formatter that the other panels also use. Like the
 * playlist, it keeps no state: song, position, duration, volume, shuffle, repeat, spectrum and
 * sleep-timer values arrive as parameters, and every tap or drag goes out as a callback. The panel
 * is split vertically into a weighted upper row (the art box and the LCD panel), then the seek
 * slider, then the transport row. Position and duration feed both the time text and the slider,
 * which converts between milliseconds and a 0..1 fraction. ToggleChip draws the shuffle and repeat
 * toggles and lights them while they are on.
 */
package com.example.winampplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.winampplayer.model.RepeatMode
import com.example.winampplayer.model.Song
import com.example.winampplayer.theme.WinampBorder
import com.example.winampplayer.theme.WinampButtonBg
import com.example.winampplayer.theme.WinampButtonBorder
import com.example.winampplayer.theme.WinampLcdAmber
import com.example.winampplayer.theme.WinampLcdBg
import com.example.winampplayer.theme.WinampLcdCyan
import com.example.winampplayer.theme.WinampLcdGreen
import com.example.winampplayer.theme.WinampSurface
import com.example.winampplayer.theme.WinampTextPrimary
import com.example.winampplayer.theme.WinampTextSecondary

/**
 * Milliseconds as mm:ss, e.g. 75_000 -> "01:15"; negative values read 00:00.
 */
fun formatTime(ms: Long): String {
    // Integer division drops leftover milliseconds instead of rounding, so 59_999 reads "00:59".
    // Minutes are never wrapped into hours, so 3_600_000 reads "60:00".
    val totalSec = ms.coerceAtLeast(0L) / 1000
    return "%02d:%02d".format(totalSec / 60, totalSec % 60)
}

/**
 * The compact player: the song's art (tap to open the full-screen player), an LCD panel with
 * title, artist, time and the sleep timer, the spectrum, a seek slider, the transport buttons,
 * shuffle and repeat toggles and the volume slider.
 */
@Composable
fun TopPlayerSection(
    modifier: Modifier = Modifier,
    currentSong: Song?,
    isPlaying: Boolean,
    currentPosition: Long,
    duration: Long,
    volume: Float,
    isShuffle: Boolean,
    repeatMode: RepeatMode,
    spectrumData: FloatArray,
    sleepTimerRemainingMs: Long,
    sleepTimerEndOnTrack: Boolean,
    onThumbnailExpand: () -> Unit,
    onSleepIconClick: () -> Unit,
    onPlayPause: () -> Unit,
    onSkipNext: () -> Unit,
    onSkipPrevious: () -> Unit,
    onSeek: (Long) -> Unit,
    onVolumeChange: (Float) -> Unit,
    onShuffleToggle: () -> Unit,
    onRepeatToggle: () -> Unit
) {
    // SpaceBetween spreads any height the children leave over between the upper row, the seek
    // slider and the transport row.
    Column(
        modifier = modifier
            .background(WinampSurface, RoundedCornerShape(4.dp))
            .border(1.dp, WinampBorder, RoundedCornerShape(4.dp))
            .padding(6.dp),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives the upper row all the height left after the slider and the transport
        // row. The art box then takes that height as the side of its square.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Album art thumbnail: embedded bytes first, then the album-art uri, else an icon
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .aspectRatio(1f)
                    .background(WinampLcdBg, RoundedCornerShape(4.dp))
                    .border(1.dp, WinampLcdCyan, RoundedCornerShape(4.dp))
                    .clickable { onThumbnailExpand() },
                contentAlignment = Alignment.Center
            ) {
                // Embedded bytes take precedence over the uri, and a null currentSong gives null,
                // which leaves only the icon. Coil's AsyncImage accepts either kind of value as
                // its model.
                val albumArt: Any? = currentSong?.embeddedArtBytes ?: currentSong?.albumArtUri
                // Composed before the image, so it sits underneath it in the Box. It stays visible
                // until the image draws over it, and it shows alone when there is no art.
                Icon(Icons.Default.GraphicEq, contentDescription = "Tam Ekran", tint = WinampLcdCyan, modifier = Modifier.size(28.dp))
                if (albumArt != null) {
                    AsyncImage(model = albumArt, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }

            // LCD panel
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(WinampLcdBg, RoundedCornerShape(4.dp))
                    .border(1.dp, WinampBorder, RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 3.dp)
            ) {
                // The fallback text shows when no song is selected. maxLines and Ellipsis keep the
                // panel to one line per field.
                Text(
                    text = currentSong?.title ?: "PARÇA SEÇİLMEDİ",
                    color = WinampLcdGreen,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Falls back to an empty string when there is no song, so the line still takes its
                // height and the layout does not jump.
                Text(
                    text = currentSong?.artist ?: "",
                    color = WinampLcdAmber,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Both values go through formatTime, so a negative position or duration shows
                    // as 00:00.
                    Text(
                        text = "${formatTime(currentPosition)} / ${formatTime(duration)}",
                        color = WinampLcdCyan,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    // Pushes the sleep-timer control to the right end of the row.
                    Spacer(modifier = Modifier.weight(1f))
                    // Sleep timer: amber while it waits for the track's end, the time left while it runs
                    Row(
                        modifier = Modifier.clickable { onSleepIconClick() },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The branches are checked in order, so the end-on-track flag wins. A
                        // running timer with that flag on is drawn amber, not green. Green needs
                        // the flag off and time left, and grey means neither.
                        Icon(
                            Icons.Default.Bedtime,
                            contentDescription = "Uyku Zamanlayıcı",
                            tint = if (sleepTimerEndOnTrack) WinampLcdAmber else if (sleepTimerRemainingMs > 0) WinampLcdGreen else WinampTextSecondary,
                            modifier = Modifier.size(14.dp)
                        )
                        // The countdown shows whenever time is left, whatever the flag, so an
                        // amber icon can sit beside a green countdown.
                        if (sleepTimerRemainingMs > 0) {
                            Text(formatTime(sleepTimerRemainingMs), color = WinampLcdGreen, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                        }
                    }
                }
                // Takes the LCD panel's remaining height through weight(1f); spectrumData and
                // isPlaying are passed through unchanged.
                SpectrumAnalyzer(
                    spectrumData = spectrumData,
                    isPlaying = isPlaying,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(top = 2.dp)
                )
            }
        }

        // The slider works in 0..1. A position of 30_000 in a duration of 120_000 gives 0.25, and
        // dragging to 0.25 calls onSeek(30_000). Without a positive duration the thumb stays at 0,
        // and any drag computes it * 0, which is onSeek(0). coerceIn keeps a position past the end
        // from pushing the thumb off the track.
        Slider(
            value = if (duration > 0) (currentPosition.toFloat() / duration).coerceIn(0f, 1f) else 0f,
            onValueChange = { onSeek((it * duration).toLong()) },
            modifier = Modifier
                .fillMaxWidth()
                .height(24.dp),
            colors = SliderDefaults.colors(thumbColor = WinampLcdGreen, activeTrackColor = WinampLcdGreen, inactiveTrackColor = WinampBorder)
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The transport buttons are 28.dp boxes around 16.dp icons, or 20.dp for play/pause.
            IconButton(onClick = onSkipPrevious, modifier = Modifier.size(28.dp)) { PrevIcon() }
            // Icon and tint follow isPlaying: a green pause icon while playing, a play icon
            // otherwise. The tap only calls onPlayPause, so the caller decides the new state.
            IconButton(onClick = onPlayPause, modifier = Modifier.size(28.dp)) {
                Icon(
                    imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = "Play/Pause",
                    tint = if (isPlaying) WinampLcdGreen else WinampTextPrimary,
                    modifier = Modifier.size(20.dp)
                )
            }
            IconButton(onClick = onSkipNext, modifier = Modifier.size(28.dp)) { NextIcon() }
            // Shuffle passes "ON" only while it is on; the empty string makes ToggleChip hide its
            // label.
            ToggleChip(Icons.Default.Shuffle, "Shuffle", if (isShuffle) "ON" else "", isShuffle, onShuffleToggle)
            // Repeat is lit for ONE and ALL and shows that word, while OFF passes an empty label
            // and isOn false. The when expression covers every RepeatMode value, so adding a value
            // makes this stop compiling until it is handled.
            ToggleChip(
                Icons.Default.Repeat,
                "Repeat",
                when (repeatMode) {
                    RepeatMode.OFF -> ""
                    RepeatMode.ONE -> "ONE"
                    RepeatMode.ALL -> "ALL"
                },
                repeatMode != RepeatMode.OFF,
                onRepeatToggle
            )
            // Decorative only, so contentDescription is null and accessibility services skip it.
            Icon(Icons.Default.VolumeUp, contentDescription = null, tint = WinampTextSecondary, modifier = Modifier.padding(start = 4.dp).size(14.dp))
            // weight(1f) gives the volume slider the row's leftover width. The value goes to the
            // Slider unchanged, and Slider defaults to a 0..1 range, so volume is read on that
            // scale.
            Slider(
                value = volume,
                onValueChange = onVolumeChange,
                modifier = Modifier
                    .weight(1f)
                    .height(24.dp),
                colors = SliderDefaults.colors(thumbColor = WinampLcdAmber, activeTrackColor = WinampLcdAmber, inactiveTrackColor = WinampBorder)
            )
        }
    }
}

// A small toggle button: lit, with its state word, while on
@Composable
private fun ToggleChip(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    description: String,
    stateText: String,
    isOn: Boolean,
    onClick: () -> Unit
) {
    // The border and icon turn green while on. clickable sits between the outer and inner padding,
    // so the 4.dp start gap does not take taps but the inner padding does.
    Row(
        modifier = Modifier
            .padding(start = 4.dp)
            .background(WinampButtonBg, RoundedCornerShape(3.dp))
            .border(1.dp, if (isOn) WinampLcdGreen else WinampButtonBorder, RoundedCornerShape(3.dp))
            .clickable { onClick() }
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = description, tint = if (isOn) WinampLcdGreen else WinampTextSecondary, modifier = Modifier.size(14.dp))
        // The spacer and text are skipped together when stateText is empty, so an off chip shrinks
        // to the icon alone.
        if (stateText.isNotEmpty()) {
            Spacer(modifier = Modifier.width(2.dp))
            Text(stateText, color = WinampLcdGreen, fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        }
    }
}

/**
 * A 16.dp version, smaller than the full-screen icons, sized to fit the 28.dp transport buttons.
 */
@Composable
private fun PrevIcon() {
    Icon(
        imageVector = Icons.Default.SkipPrevious,
        contentDescription = "Prev",
        modifier = Modifier.size(16.dp),
        tint = WinampTextPrimary
    )
}

/**
 * Same size and tint as PrevIcon, used for the skip-next button.
 */
@Composable
private fun NextIcon() {
    Icon(
        imageVector = Icons.Default.SkipNext,
        contentDescription = "Next",
        modifier = Modifier.size(16.dp),
        tint = WinampTextPrimary
    )
}
