/*
 * Shows a full-screen dialog for the current song. It combines a clip-export setup (length, start
 * offset and an optional gallery image) with a live preview and the usual playback controls. The
 * export settings are local remembered state, and they flow only into VideoExportCanvasPreview.
 * Playback state arrives as parameters, and every playback action goes back out through the
 * caller's callbacks. Lyrics are loaded per song by a LaunchedEffect, and one of their lines is
 * handed to the preview. SequenceButton is a separate small styled label button.
 */
package com.example.winampplayer.ui.components

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.winampplayer.model.Song
import com.example.winampplayer.theme.WinampBgDark
import com.example.winampplayer.theme.WinampBorder
import com.example.winampplayer.theme.WinampButtonBg
import com.example.winampplayer.theme.WinampButtonBorder
import com.example.winampplayer.theme.WinampLcdAmber
import com.example.winampplayer.theme.WinampLcdCyan
import com.example.winampplayer.theme.WinampLcdGreen
import com.example.winampplayer.theme.WinampTextPrimary
import com.example.winampplayer.theme.WinampTextSecondary

/**
 * Renders the player dialog from the caller's playback state. currentPosition and duration are
 * milliseconds, as formatTime and the seconds × 1000L arithmetic below treat them. The dialog
 * never changes playback itself; it only calls onTogglePlayPause, onSkipNext, onSkipPrevious,
 * onSeekTo, onSetVolume and onClose. The clip length, start time and background image live only in
 * this composable and are read by nothing but the preview, so they start over whenever the dialog
 * leaves the composition.
 */
@Composable
fun FullScreenPlayerModal(
    currentSong: Song?,
    isPlaying: Boolean,
    currentPosition: Long,
    duration: Long,
    onTogglePlayPause: () -> Unit,
    onSkipNext: () -> Unit,
    onSkipPrevious: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onSetVolume: (Float) -> Unit,
    onClose: () -> Unit
) {
    // Used only to show the Toast after an image is picked.
    val context = LocalContext.current
    
    // Video export settings
    var selectedVideoDurationSec by remember { mutableStateOf(30) }
    // Clip start offset in milliseconds. Nothing here clamps it when the song or clip length
    // changes; only the slider's displayed position is clamped further down.
    var selectedStartTimeMs by remember { mutableStateOf(0L) }
    // Stays null until the user picks an image; a cancelled pick leaves the earlier choice in
    // place.
    var customBgImageUri by remember { mutableStateOf<Uri?>(null) }
    // The volume slider's level: it starts at 0x80 / 255 and holds where the user drags it
    var volumeLevel by remember { mutableStateOf(0x80.toFloat() / 255f) }
    
    // A single LyricsManager instance is kept for as long as the dialog stays composed.
    val lyricsManager = remember { com.example.winampplayer.utils.LyricsManager() }
    // Kept as a MutableState object rather than a delegated var, so the preview's remember can key
    // on fetchedLyrics.value and pick a new line only when the list itself changes.
    val fetchedLyrics = remember { mutableStateOf<List<com.example.winampplayer.utils.LyricsLine>>(emptyList()) }

    // Keyed on the song id, so switching songs cancels any running load and starts a new one,
    // while recompositions for the same id do not reload. durationSec is integer division, so
    // 215_999 ms becomes 215.
    androidx.compose.runtime.LaunchedEffect(currentSong?.id) {
        if (currentSong != null) {
            // The result replaces the previous list whole, which re-keys the remembered lyric line
            // in the preview.
            fetchedLyrics.value = lyricsManager.getLyricsForSong(
                id = currentSong.id,
                filePath = currentSong.filePath,
                title = currentSong.title,
                artist = currentSong.artist,
                album = currentSong.album,
                durationSec = (currentSong.duration / 1000).toInt()
            )
        } else {
            // With no song, the list is cleared so the preview gets null instead of an older
            // song's line.
            fetchedLyrics.value = emptyList()
        }
    }

    // --- Android System Media Picker Launcher for Custom Background Image ---
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // GetContent hands back null when the user backs out of the picker, so only a real
            // selection gets stored and announced.
            customBgImageUri = it
            // Confirms the pick with a short Toast; the button label below also switches to its
            // selected text.
            android.widget.Toast.makeText(context, "🖼️ Özel arka plan resmi seçildi!", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    // Dismissing the dialog by back press or an outside tap calls the same onClose as the header
    // button. Turning off the platform default width lets fillMaxSize span the whole screen width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The scroll modifier comes before the padding, so the 16.dp padding belongs to the
        // scrolling content rather than staying fixed around it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(WinampBgDark)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header row with the back button
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Closes the dialog through onClose; the dialog keeps no close state of its own.
                Button(
                    onClick = onClose,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = WinampButtonBg,
                        contentColor = WinampTextPrimary
                    ),
                    border = androidx.compose.foundation.BorderStroke(1.dp, WinampButtonBorder)
                ) {
                    Text("🔙 GERİ", fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                }

                Spacer(Modifier.width(16.dp))

                Text(
                    text = "💿 PLAYER_OS Tam Ekran İzleme Modu",
                    color = WinampLcdGreen,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }

            Spacer(Modifier.height(18.dp))

            // App Header Title
            Text(
                text = "🎬 MP3 TO MP4 EXPORT",
                color = WinampTextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(bottom = 12.dp)
            )

            // Export settings: clip duration, start time and background image
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        "1. Video Süresi Seçin:",
                        color = WinampTextPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )

                    // Each pair is a clip length in seconds and its label. Picking one also
                    // changes maxStartMs, which narrows or widens the start-time slider's range.
                    listOf(
                        15 to "15 Saniye (TikTok / Reels)",
                        30 to "30 Saniye (Instagram Story)",
                        60 to "60 Saniye (Uzun Klip)"
                    ).forEach { (sec, label) ->
                        val isSelected = selectedVideoDurationSec == sec
                        // The selected option differs only in its fill, border and text colours;
                        // every row sets the same state variable on click.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(34.dp)
                                .background(
                                    if (isSelected) Color(0xFF381554) else WinampButtonBg,
                                    RoundedCornerShape(4.dp)
                                )
                                .border(
                                    1.dp,
                                    if (isSelected) Color(0xFFBD00FF) else WinampButtonBorder,
                                    RoundedCornerShape(4.dp)
                                )
                                .clickable { selectedVideoDurationSec = sec }
                                .padding(horizontal = 10.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            Text(
                                label,
                                color = if (isSelected) Color(0xFFE580FF) else WinampTextSecondary,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }

                    Spacer(Modifier.height(4.dp))

                    Text(
                        "2. Başlangıç Zamanı (Dk/Sn):",
                        color = WinampTextPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Copies the position as it is at the moment of the click. A value past
                        // maxStartMs is stored as is: the slider clamps only its display, while
                        // the start and end labels show the raw value.
                        Button(
                            onClick = { selectedStartTimeMs = currentPosition },
                            modifier = Modifier.weight(1f).height(32.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2C3523)),
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            Text(
                                "▶️ O An (${formatTime(currentPosition)})",
                                color = WinampLcdGreen,
                                fontSize = 10.sp,
                                fontFamily = FontFamily.Monospace
                            )
                        }

                        // Returns the clip start to the beginning of the song.
                        Button(
                            onClick = { selectedStartTimeMs = 0L },
                            modifier = Modifier.weight(1f).height(32.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF232A35)),
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            Text(
                                "⏮️ Sıfırla",
                                color = WinampTextPrimary,
                                fontSize = 10.sp,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }

                    // Latest start time that still leaves room for the whole clip
                    val maxStartMs = ((currentSong?.duration ?: duration) - selectedVideoDurationSec * 1000L).coerceAtLeast(0L)

                    // maxStartMs worked through: a 200_000 ms song with a 30 s clip gives 170_000.
                    // A 20_000 ms song with the same clip gives −10_000, which is raised to 0. The
                    // song's own duration is used when there is one, and otherwise the duration
                    // parameter.
                    Column {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(
                                "Başlangıç: ${formatTime(selectedStartTimeMs)}",
                                color = WinampLcdAmber,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace
                            )
                            // The end is the start plus the clip length. A start of 65_000 ms with
                            // a 15 s clip shows the end as formatTime(80_000).
                            Text(
                                "Bitiş: ${formatTime(selectedStartTimeMs + selectedVideoDurationSec * 1000L)}",
                                color = WinampLcdCyan,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace
                            )
                        }

                        // coerceAtLeast(1f) keeps the range non-empty when maxStartMs is 0; the
                        // range is then 0..1 and dragging yields 0 or 1 ms. The displayed value is
                        // clamped into the same range. onValueChange truncates the float to a
                        // whole Long.
                        Slider(
                            value = selectedStartTimeMs.toFloat().coerceIn(0f, maxStartMs.toFloat().coerceAtLeast(1f)),
                            onValueChange = { selectedStartTimeMs = it.toLong() },
                            valueRange = 0f..maxStartMs.toFloat().coerceAtLeast(1f),
                            colors = SliderDefaults.colors(
                                thumbColor = WinampLcdAmber,
                                activeTrackColor = WinampLcdAmber,
                                inactiveTrackColor = WinampBorder
                            )
                        )
                    }

                    Spacer(Modifier.height(4.dp))

                    Text(
                        "3. Arka Plan Resmi (İsteğe Bağlı):",
                        color = WinampTextPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )

                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp)
                            .background(Color(0xFF1B2A38), RoundedCornerShape(4.dp))
                            .border(1.dp, WinampLcdCyan, RoundedCornerShape(4.dp))
                            .clickable { imagePickerLauncher.launch("image/*") }
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Default.AddPhotoAlternate,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = WinampLcdCyan
                            )
                            Spacer(Modifier.width(6.dp))
                            // The label switches as soon as customBgImageUri is non-null and says
                            // nothing about which image was picked.
                            Text(
                                if (customBgImageUri != null) "🖼️ GALERİDEN RESİM SEÇİLDİ" else "🖼️ GALERİDEN ÖZEL RESİM SEÇ",
                                color = WinampLcdCyan,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // Real-time canvas preview
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, WinampBorder, RoundedCornerShape(4.dp))
                    .background(Color(0xFF050414))
                    .padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "🖥️ CANLI TUVAL (GERÇEK ZAMANLI ÜRÜN RENDER ÖNN İZLEMESİ)",
                    color = WinampLcdCyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                Spacer(Modifier.height(8.dp))
                
                // Each change to the clip length, start time, image or lyric line recomposes the
                // preview with the new values.
                VideoExportCanvasPreview(
                    song = currentSong,
                    startTimeMs = selectedStartTimeMs,
                    durationSec = selectedVideoDurationSec,
                    backgroundImageUri = customBgImageUri,
                    // The line is picked once for each lyrics list, so the position's ticks,
                    // which recompose the dialog, keep the same line on the preview.
                    lyricsText = remember(fetchedLyrics.value) {
                        // The isNotEmpty check is needed because random() throws on an empty list.
                        // With no lyrics, the preview receives null.
                        if (fetchedLyrics.value.isNotEmpty()) {
                            fetchedLyrics.value.random().text
                        } else {
                            null
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            }

            Spacer(Modifier.height(24.dp))

            // Audio playback controls inside modal
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
            ) {
                // Interpolates the raw duration Long, the millisecond count with no time
                // formatting.
                Text(
                    "🔈 Şarkı Seviyesi ($duration)",
                    color = WinampTextPrimary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                
                // volumeLevel is kept locally so the thumb follows the drag, and each step is also
                // sent to onSetVolume. The starting level is not sent until the user moves the
                // slider. With no valueRange given, the slider runs over 0..1.
                Slider(
                    value = volumeLevel,
                    onValueChange = { volumeLevel = it; onSetVolume(it) },
                    colors = SliderDefaults.colors(
                        thumbColor = WinampLcdCyan,
                        activeTrackColor = WinampLcdCyan
                    ),
                    modifier = Modifier.width(180.dp).height(20.dp)
                )
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
            ) {
                Text(
                    "🎼 Şarkı Zaman Akışı",
                    color = WinampTextPrimary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                
                // The thumb shows the position as a fraction of the duration. coerceAtLeast(1f)
                // avoids dividing by zero when the duration is 0, and coerceIn keeps a position
                // past the end at 1. A drag maps back the other way: 0.25 of 240_000 ms seeks to
                // 60_000, and a seek fires on every drag step.
                Slider(
                    value = (currentPosition.toFloat() / (duration.toFloat().coerceAtLeast(1f))).coerceIn(0f, 1f),
                    onValueChange = { pct ->
                        val newPos = (pct * duration).toLong()
                        onSeekTo(newPos)
                    },
                    colors = SliderDefaults.colors(
                        thumbColor = WinampLcdCyan,
                        activeTrackColor = WinampLcdCyan
                    ),
                    modifier = Modifier.weight(1f).height(20.dp).padding(start = 8.dp)
                )
            }

            // The transport buttons pass straight to the caller's callbacks. The middle label
            // reads isPlaying, so it flips only once the caller reports the new state.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Button(
                    onClick = onSkipPrevious,
                    colors = ButtonDefaults.buttonColors(containerColor = WinampButtonBg, contentColor = WinampLcdCyan),
                    border = androidx.compose.foundation.BorderStroke(1.dp, WinampButtonBorder)
                ) { Text("⏮️ GERİ", fontSize = 11.sp, fontFamily = FontFamily.Monospace) }

                // The label changes only when the caller passes a new isPlaying, not at the moment
                // of the click.
                Button(
                    onClick = onTogglePlayPause,
                    colors = ButtonDefaults.buttonColors(containerColor = WinampButtonBg, contentColor = WinampLcdAmber),
                    border = androidx.compose.foundation.BorderStroke(1.dp, WinampButtonBorder)
                ) { Text(if (isPlaying) "⏸️ DURDUR" else "▶️ ÇAL", fontSize = 11.sp, fontFamily = FontFamily.Monospace) }

                Button(
                    onClick = onSkipNext,
                    colors = ButtonDefaults.buttonColors(containerColor = WinampButtonBg, contentColor = WinampLcdCyan),
                    border = androidx.compose.foundation.BorderStroke(1.dp, WinampButtonBorder)
                ) { Text("İLERİ ⏭️", fontSize = 11.sp, fontFamily = FontFamily.Monospace) }
            }
        }
    }
}


/**
 * Draws a small clickable label on a rounded box in the given colour. The caller's modifier is
 * applied first, so any size or weight it sets is laid out before the background, border, click
 * area and the 7.dp vertical padding. That order places the padding inside the clickable, coloured
 * area.
 */
@Composable
fun SequenceButton(
    label: String,
    bgColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .background(bgColor, RoundedCornerShape(3.dp))
            .border(0.5.dp, WinampButtonBorder, RoundedCornerShape(3.dp))
            .clickable { onClick() }
            .padding(vertical = 7.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = WinampTextPrimary,
            fontSize = 10.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = FontFamily.Monospace
        )
    }
}
