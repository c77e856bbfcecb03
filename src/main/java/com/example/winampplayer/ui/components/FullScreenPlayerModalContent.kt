/*
 * Renders a full-screen player sheet that slides up from the bottom, with a selectable visualizer,
 * seek bar, transport buttons, a volume-boost panel and a flow that turns a slice of the current
 * song into a short video. FullScreenPlayerModal creates every piece of UI state through small
 * remember helpers and passes the holders to FullScreenPlayerModalSurface.
 * FullScreenPlayerModalContent takes the same kind of holders as parameters and writes into them,
 * so its dialogs change state owned by its caller. Export runs in a fixed order: the header button
 * opens a settings dialog, and its confirm button calls startVideoExport. That call hides the
 * settings, shows a progress dialog fed by the exporter's callback and, on a non-null result,
 * stores the video URI and opens a completion dialog. openGalleryOrVideo takes that stored URI, or
 * null, and walks a chain of intents to show the video or its folder, logging rather than throwing
 * when every step fails.
 */
package com.example.winampplayer.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderSpecial
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.winampplayer.model.RepeatMode
import com.example.winampplayer.model.Song
import com.example.winampplayer.model.VisualizerTheme
import com.example.winampplayer.theme.WinampBorder
import com.example.winampplayer.theme.WinampButtonBg
import com.example.winampplayer.theme.WinampButtonBorder
import com.example.winampplayer.theme.WinampLcdAmber
import com.example.winampplayer.theme.WinampLcdCyan
import com.example.winampplayer.theme.WinampLcdGreen
import com.example.winampplayer.theme.WinampSurface
import com.example.winampplayer.theme.WinampTextPrimary
import com.example.winampplayer.theme.WinampTextSecondary
import com.example.winampplayer.util.VideoExporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Entry point for the sheet. Playback values and callbacks come from the caller, while theme
 * choice, dialog visibility, export settings, export progress and the last exported URI are
 * remembered here. They are remembered outside AnimatedVisibility, so they keep their values while
 * the sheet is hidden and shown again, for as long as this composable stays in composition.
 */
@Composable
fun FullScreenPlayerModal(
    isVisible: Boolean,
    currentSong: Song?,
    isPlaying: Boolean,
    progress: Float,
    duration: Long,
    currentPosition: Long,
    spectrumData: FloatArray,
    isShuffle: Boolean,
    repeatMode: RepeatMode,
    volume: Float,
    onVolumeChange: (Float) -> Unit,
    volumeBoost: Float,
    onVolumeBoostChange: (Float) -> Unit,
    onPlayPauseClick: () -> Unit,
    onNextClick: () -> Unit,
    onPrevClick: () -> Unit,
    onSeek: (Long) -> Unit,
    onShuffleClick: () -> Unit,
    onRepeatClick: () -> Unit,
    videoExporter: VideoExporter,
    onDismiss: () -> Unit
) {
    // Selected visualizer theme
    val selectedTheme = defaultRememberSelectedVisualizerTheme()
    
    // Export Dialog states
    val isExportDialogVisible = defaultRememberExportDialogVisible()
    val isExportingVideo = defaultRememberExporting()
    // A new clip length starts at 45 seconds, which is one of the four lengths the settings dialog
    // offers, so one chip is highlighted from the start.
    val selectedVideoDurationSec = defaultRememberSelectedVideoDurationSec()
    // The start mark takes the playback position only on first composition; later position updates
    // do not move it, because the remember call has no key.
    val selectedStartTimeMs = defaultRememberSelectedStartTimeMs(currentPosition)
    // Keyed on the song id, so picking another song, or going from a song to none, discards the
    // custom cover chosen for the previous song.
    val customBgImageUri = defaultRememberCustomBgImageUri(currentSong)
    // Holds a 0..1 fraction written by the exporter's progress callback and read by the progress
    // dialog.
    val exportProgress = defaultRememberExportProgress()

    // Video Gallery & File System Access helpers
    val context = LocalContext.current
    // This scope belongs to this composable, not to the animated content, so an export launched in
    // it keeps running when the sheet slides away. It is cancelled only when FullScreenPlayerModal
    // itself leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val lastExportedVideoUri = defaultRememberLastExportedVideoUri()
    // Set only after an export returns a URI, and cleared by either button or by dismissing the
    // completion dialog.
    val isVideoCompletedDialogVisible = defaultRememberVideoCompletedDialogVisible()

    // Picker for a custom background image
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        customBgImageUri.value = uri
    }

    // Both offsets use the full measured height (it), so the sheet enters from just below the
    // screen edge and leaves the same way, each move taking 300 ms.
    AnimatedVisibility(
        visible = isVisible,
        enter = slideInVertically(initialOffsetY = { it }, animationSpec = tween(300)),
        exit = slideOutVertically(targetOffsetY = { it }, animationSpec = tween(300))
    ) {
        // The same dark Surface and content as the other overload
        FullScreenPlayerModalSurface(
            currentSong = currentSong,
            volume = volume,
            volumeBoost = volumeBoost,
            onDismiss = onDismiss,
            isPlaying = isPlaying,
            context = context,
            lastExportedVideoUri = lastExportedVideoUri,
            isExportDialogVisible = isExportDialogVisible,
            selectedTheme = selectedTheme,
            spectrumData = spectrumData,
            duration = duration,
            currentPosition = currentPosition,
            onSeek = onSeek,
            onShuffleClick = onShuffleClick,
            onPrevClick = onPrevClick,
            onPlayPauseClick = onPlayPauseClick,
            onNextClick = onNextClick,
            onRepeatClick = onRepeatClick,
            isShuffle = isShuffle,
            repeatMode = repeatMode,
            onVolumeChange = onVolumeChange,
            onVolumeBoostChange = onVolumeBoostChange,
            coroutineScope = coroutineScope,
            videoExporter = videoExporter,
            isExportingVideo = isExportingVideo,
            selectedVideoDurationSec = selectedVideoDurationSec,
            selectedStartTimeMs = selectedStartTimeMs,
            customBgImageUri = customBgImageUri,
            exportProgress = exportProgress,
            isVideoCompletedDialogVisible = isVideoCompletedDialogVisible,
            imagePickerLauncher = imagePickerLauncher
        )
    }
}

/**
 * The full-screen player's content: header with the video folder and export buttons, the
 * visualizer switcher and visualizer, title, artist, seek bar, transport controls and the volume
 * boost panel, and the export settings, completion and progress dialogs. The MutableState holders
 * belong to the caller, so the dialogs write back into its state.
 */
@Composable
fun FullScreenPlayerModalContent(
    currentSong: Song?,
    volume: Float,
    volumeBoost: Float,
    onDismiss: () -> Unit,
    isPlaying: Boolean,
    context: Context,
    lastExportedVideoUri: MutableState<Uri?>,
    isExportDialogVisible: MutableState<Boolean>,
    selectedTheme: MutableState<VisualizerTheme>,
    spectrumData: FloatArray,
    duration: Long,
    currentPosition: Long,
    onSeek: (Long) -> Unit,
    onShuffleClick: () -> Unit,
    onPrevClick: () -> Unit,
    onPlayPauseClick: () -> Unit,
    onNextClick: () -> Unit,
    onRepeatClick: () -> Unit,
    isShuffle: Boolean,
    repeatMode: RepeatMode,
    onVolumeChange: (Float) -> Unit,
    onVolumeBoostChange: (Float) -> Unit,
    coroutineScope: CoroutineScope,
    videoExporter: VideoExporter,
    isExportingVideo: MutableState<Boolean>,
    selectedVideoDurationSec: MutableState<Int>,
    selectedStartTimeMs: MutableState<Long>,
    customBgImageUri: MutableState<Uri?>,
    exportProgress: MutableState<Float>,
    isVideoCompletedDialogVisible: MutableState<Boolean>,
    imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>
) {
    // SpaceBetween spreads the header, theme row, visualizer, labels, seek bar, transport row and
    // boost panel over the height. The visualizer box carries weight(1f), so it takes whatever
    // height the fixed-size rows leave.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(12.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Top Header Area (Collapse & LCD Display)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Collapse Arrow button
            IconButton(onClick = onDismiss) {
                Icon(
                    imageVector = Icons.Default.KeyboardArrowDown,
                    contentDescription = "Küçült",
                    tint = WinampTextPrimary,
                    modifier = Modifier.size(32.dp)
                )
            }

            // LCD Title Display
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = "⚡ 45 MUSIC PLAYER",
                    color = WinampLcdAmber,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                // The second LCD line shows a playing or paused label and switches colour between
                // green and secondary text, following the isPlaying flag.
                Text(
                    text = if (isPlaying) "OYNATILIYOR" else "DURAKLATILDI",
                    color = if (isPlaying) WinampLcdGreen else WinampTextSecondary,
                    fontSize = 9.sp,
                    fontFamily = FontFamily.Monospace
                )
            }

            // Video folder and export buttons
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Video folder button (folder symbol)
                Box(
                    modifier = Modifier
                        .background(Color(0xFF1B2A38), RoundedCornerShape(4.dp))
                        .border(1.dp, WinampLcdCyan, RoundedCornerShape(4.dp))
                        .clickable {
                            // lastExportedVideoUri stays null until an export succeeds in this
                            // session, so before that the button falls through to the folder and
                            // media-search intents in openGalleryOrVideo.
                            openGalleryOrVideo(context, lastExportedVideoUri.value)
                        }
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.FolderSpecial,
                        contentDescription = "Videos",
                        modifier = Modifier.size(14.dp),
                        tint = WinampLcdCyan
                    )
                }

                // Export Video Button (Videocam icon)
                Box(
                    modifier = Modifier
                        .background(Color(0xFF2E1A47), RoundedCornerShape(4.dp))
                        .border(1.dp, Color(0xFFBD00FF), RoundedCornerShape(4.dp))
                        .clickable {
                            // Without a song the click does nothing, so the settings dialog, and
                            // with it startVideoExport, is never reached with a null song from
                            // this button.
                            if (currentSong != null) {
                                isExportDialogVisible.value = true
                            }
                        }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(
                            imageVector = Icons.Default.Videocam,
                            contentDescription = "Export",
                            modifier = Modifier.size(14.dp),
                            tint = Color(0xFFE580FF)
                        )
                        Spacer(modifier = Modifier.width(3.dp))
                        Text(
                            text = "🎬 VİDEO ÜRET",
                            color = Color(0xFFE580FF),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
        }

        // Visualizer theme switcher row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One chip per enum entry in declaration order; each chip takes an equal share of the
            // width through weight(1f), and tapping it replaces the shared theme state, which
            // recomposes the visualizer box below.
            VisualizerTheme.values().forEach { theme ->
                val isSelected = selectedTheme.value == theme
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(26.dp)
                        .background(
                            if (isSelected) Color(0xFF1E2838) else WinampButtonBg,
                            RoundedCornerShape(4.dp)
                        )
                        .border(
                            1.dp,
                            if (isSelected) WinampLcdCyan else WinampButtonBorder,
                            RoundedCornerShape(4.dp)
                        )
                        .clickable { selectedTheme.value = theme },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = theme.displayName,
                        color = if (isSelected) WinampLcdCyan else WinampTextSecondary,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }

        // Core Visualizer + Art Area
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(vertical = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            // Every branch draws its visualizer with fillMaxSize. The pulsing-circle branch layers
            // a 150 dp circular cover on top of it, and the classic-bars branch stacks a 180 dp
            // square cover above a 44 dp analyzer strip.
            when (selectedTheme.value) {
                VisualizerTheme.AVEE_PULSING_CIRCLE -> {
                    // Pulsing ring strokes around album art circle
                    Box(contentAlignment = Alignment.Center) {
                        AveePulsingCircleVisualizer(
                            spectrumData = spectrumData,
                            isPlaying = isPlaying,
                            modifier = Modifier.fillMaxSize()
                        )
                        
                        // Circular album art with a placeholder icon
                        Box(
                            modifier = Modifier
                                .size(150.dp)
                                .clip(CircleShape)
                                .background(WinampSurface)
                                .border(2.dp, WinampLcdCyan, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // Embedded artwork bytes win over the album art URI. AsyncImage takes
                            // either as its model, and the placeholder icon appears only when both
                            // are null or there is no song.
                            val albumArt: Any? = currentSong?.embeddedArtBytes ?: currentSong?.albumArtUri
                            if (albumArt != null) {
                                AsyncImage(
                                    model = albumArt,
                                    contentDescription = "Album Art",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            } else {
                                Icon(
                                    imageVector = Icons.Default.GraphicEq,
                                    contentDescription = null,
                                    tint = WinampLcdCyan,
                                    modifier = Modifier.size(54.dp)
                                )
                            }
                        }
                    }
                }
                VisualizerTheme.AVEE_NEON_WAVE -> {
                    // Neon wave line
                    Box(contentAlignment = Alignment.Center) {
                        AveeNeonWaveVisualizer(
                            spectrumData = spectrumData,
                            isPlaying = isPlaying,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
                VisualizerTheme.CYBERPUNK_RAIN -> {
                    // Matrix rain streams
                    Box(contentAlignment = Alignment.Center) {
                        CyberpunkMatrixRainVisualizer(
                            spectrumData = spectrumData,
                            isPlaying = isPlaying,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
                VisualizerTheme.AVEE_PILL_COLUMNS -> {
                    // Pill-shaped spectrum columns
                    Box(contentAlignment = Alignment.Center) {
                        AveePillColumnsVisualizer(
                            spectrumData = spectrumData,
                            isPlaying = isPlaying,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
                VisualizerTheme.WINAMP_BARS -> {
                    // Album art above the classic spectrum analyzer
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Album art poster (rectangle)
                        Box(
                            modifier = Modifier
                                .size(180.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(WinampSurface)
                                .border(3.dp, WinampBorder, RoundedCornerShape(12.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            // Same choice as in the circle theme: embedded bytes first, then the
                            // URI, then the headphones icon.
                            val albumArt: Any? = currentSong?.embeddedArtBytes ?: currentSong?.albumArtUri
                            if (albumArt != null) {
                                AsyncImage(
                                    model = albumArt,
                                    contentDescription = "Album Art",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            } else {
                                Icon(
                                    imageVector = Icons.Default.Headphones,
                                    contentDescription = null,
                                    tint = WinampLcdGreen,
                                    modifier = Modifier.size(70.dp)
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(10.dp))

                        // Spectrum analyzer
                         Box(
                             modifier = Modifier
                                 .fillMaxWidth()
                                 .height(44.dp)
                                 .background(Color(0xFF040B05), RoundedCornerShape(4.dp))
                                 .border(1.dp, Color(0xFF142416), RoundedCornerShape(4.dp))
                                 .padding(4.dp),
                             contentAlignment = Alignment.TopStart
                         ) {
                             // Sits in a fixed 44 dp strip with 4 dp of inner padding, so the
                             // analyzer draws into about 36 dp of height.
                             SpectrumAnalyzer(
                                 spectrumData = spectrumData,
                                 isPlaying = isPlaying,
                                 modifier = Modifier.fillMaxSize()
                             )
                         }
                    }
                }
            }
        }

        // Song title
        Text(
            text = currentSong?.title ?: "PARÇA SEÇİLMEDİ",
            modifier = Modifier.fillMaxWidth(),
            color = WinampLcdGreen,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            fontFamily = FontFamily.Monospace
        )

        // Artist Label
        Text(
            text = currentSong?.artist ?: "Bilinmeyen Sanatçı",
            modifier = Modifier.fillMaxWidth(),
            color = WinampLcdAmber,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            fontFamily = FontFamily.Monospace
        )

        Spacer(modifier = Modifier.height(4.dp))

        // Seek slider and time labels
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Playback position as a fraction of the duration
            val sliderPosition = if (duration > 0) {
                (currentPosition.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
            } else {
                // A duration of zero or less, for example before a track is loaded, pins the thumb
                // to the start instead of dividing by zero. Otherwise the ratio is clamped, so a
                // position past the end still shows as 1.
                0f
            }
            
            // The slider works in fractions and seeks in milliseconds. For a 180000 ms track, a
            // 90000 ms position shows as 0.5, and dragging to 0.25 calls onSeek(45000). onSeek
            // fires on every drag step, not only when the finger lifts.
            Slider(
                value = sliderPosition,
                onValueChange = { percent ->
                    val targetMs = (duration * percent).toLong()
                    onSeek(targetMs)
                },
                modifier = Modifier.fillMaxWidth(),
                colors = SliderDefaults.colors(
                    thumbColor = WinampLcdGreen,
                    activeTrackColor = WinampLcdGreen,
                    inactiveTrackColor = WinampBorder
                )
            )

            // Elapsed and total time
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Left label is the elapsed position and right label the full duration, both in
                // milliseconds passed through formatTime.
                Text(
                    text = formatTime(currentPosition),
                    color = WinampLcdGreen,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    text = formatTime(duration),
                    color = WinampTextSecondary,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }

        Spacer(modifier = Modifier.height(4.dp))

        // Transport controls row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shuffle button with LED indicator
            IconButton(onClick = onShuffleClick) {
                Box(
                    contentAlignment = Alignment.TopEnd
                ) {
                    Icon(
                        imageVector = Icons.Default.Shuffle,
                        contentDescription = "Shuffle",
                        tint = if (isShuffle) WinampLcdCyan else WinampTextSecondary,
                        modifier = Modifier.size(24.dp)
                    )
                    // A 6 dp dot in the top-end corner of the icon marks shuffle as on; it is only
                    // composed while isShuffle is true.
                    if (isShuffle) {
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .background(WinampLcdCyan, CircleShape)
                        )
                    }
                }
            }

            // Previous track button
            IconButton(onClick = onPrevClick) {
                Icon(
                    imageVector = Icons.Default.SkipPrevious,
                    contentDescription = "Önceki",
                    tint = WinampTextPrimary,
                    modifier = Modifier.size(36.dp)
                )
            }

            // Play & Pause button
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(
                        if (isPlaying) Color(0xFF1D3824) else WinampButtonBg
                    )
                    .border(
                        2.dp,
                        if (isPlaying) WinampLcdGreen else WinampButtonBorder,
                        CircleShape
                    )
                    .clickable { onPlayPauseClick() },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = "Play/Pause",
                    tint = if (isPlaying) WinampLcdGreen else WinampTextPrimary,
                    modifier = Modifier.size(28.dp)
                )
            }

            // Next track skip button
            IconButton(onClick = onNextClick) {
                Icon(
                    imageVector = Icons.Default.SkipNext,
                    contentDescription = "Sonraki",
                    tint = WinampTextPrimary,
                    modifier = Modifier.size(36.dp)
                )
            }

            // Repeat button with mode badge
            IconButton(onClick = onRepeatClick) {
                // Maps each repeat mode to a tint and a badge. OFF pairs the secondary colour with
                // an empty badge, ONE shows "1" in amber and ALL shows "ALL" in green.
                val (repeatTint, repeatText) = when (repeatMode) {
                    RepeatMode.OFF -> Pair(WinampTextSecondary, "")
                    RepeatMode.ONE -> Pair(WinampLcdAmber, "1") // Amber for One
                    RepeatMode.ALL -> Pair(WinampLcdGreen, "ALL") // Green for All
                }

                Box(
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Repeat,
                            contentDescription = "Repeat",
                            tint = repeatTint,
                            modifier = Modifier.size(22.dp)
                        )
                        // OFF's empty text is the only case filtered here, so that mode shows the
                        // bare icon with no gap.
                        if (repeatText.isNotEmpty()) {
                            Text(
                                text = repeatText,
                                color = repeatTint,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }
                }
            }
        }

        // The percentage below multiplies the base volume by the boost factor. A volume of 0.8
        // with a boost of 1.5 gives 0.8 × 1.5 × 100 = 120.
        Spacer(modifier = Modifier.height(6.dp))

        // Effective volume in percent, boost included
        val volumePercent = (volume * volumeBoost * 100).roundToInt()

        // Volume boost panel
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF161A22), RoundedCornerShape(6.dp))
                .border(1.dp, if (volumeBoost > 1.05f) Color(0xFFFF6F00) else WinampBorder, RoundedCornerShape(6.dp))
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header labels
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon and the panel border turn orange once the boost factor passes 1.05,
                    // so a factor of exactly 1.0 keeps the normal colours.
                    Icon(
                        imageVector = Icons.Default.Headphones,
                        contentDescription = "Boost",
                        tint = if (volumeBoost > 1.05f) Color(0xFFFF6F00) else WinampLcdAmber,
                        modifier = Modifier.size(15.dp)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = "KULAKLIK SESİ (BOOST %200)",
                        color = WinampTextPrimary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }

                // Anything above 100 gets the boost wording and red text. Following the example
                // above, 120 shows as boosted, while a volume of 0.5 with a boost of 2.0 gives
                // exactly 100 and stays green.
                Text(
                    text = if (volumePercent > 100) "🔥 %$volumePercent (BOOST)" else "%$volumePercent",
                    color = if (volumePercent > 100) Color(0xFFFF3B30) else WinampLcdGreen,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }

            // Boost level buttons
            Spacer(modifier = Modifier.height(2.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Five fixed boost factors from 1.0 to 2.0 in steps of 0.25, each paired with its
                // percent label.
                listOf(
                    1.0f to "%100",
                    1.25f to "%125",
                    1.5f to "%150",
                    1.75f to "%175",
                    2.0f to "%200"
                ).forEach { (boostLevel, text) ->
                    val isSelected = Math.abs(volumeBoost - boostLevel) < 0.05f
                    // A chip counts as selected when the current boost lies within 0.05 of its
                    // level. A boost of 1.24 therefore lights the 1.25 chip, while 1.3 lights
                    // none.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 2.dp)
                            .height(24.dp)
                            .background(
                                if (isSelected) Color(0xFF5C2600) else WinampButtonBg,
                                RoundedCornerShape(3.dp)
                            )
                            .border(
                                1.dp,
                                if (isSelected) Color(0xFFFF6F00) else WinampButtonBorder,
                                RoundedCornerShape(3.dp)
                            )
                            .clickable {
                                // The base volume is reset to 1.0 before the boost is set, so
                                // after a tap the effective percentage equals the chip's label,
                                // for example 1.0 × 1.75 × 100 = 175.
                                onVolumeChange(1.0f)
                                onVolumeBoostChange(boostLevel)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = text,
                            color = if (isSelected) Color(0xFFFF9D42) else WinampTextSecondary,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
        }
    }

    // Video export settings dialog
    if (isExportDialogVisible.value) {
        // Settings dialog for the clip. Its three steps write straight into the caller's duration,
        // start-time and cover holders, and the confirm button hands those holders to
        // startVideoExport. Dismissing or cancelling only hides the dialog and keeps the chosen
        // values.
        AlertDialog(
            onDismissRequest = { isExportDialogVisible.value = false },
            title = {
                Text(
                    "🎬 KISA VİDEO (REELS) ÜRET",
                    color = WinampLcdCyan,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            },
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "İzleyiciyi yakalayan, ritme tam uyumlu TikTok/Shorts tarzı klip oluşturun:",
                        color = WinampTextPrimary,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    
                    Spacer(modifier = Modifier.height(8.dp))

                    // Music Duration Selector
                    Text("1. Video Süresi Seçin:", color = WinampLcdGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Four fixed clip lengths in seconds; the tapped value becomes the
                        // duration that both the start-slider range and the export use.
                        listOf(15, 30, 45, 60).forEach { sec ->
                            val isSelected = selectedVideoDurationSec.value == sec
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(horizontal = 2.dp)
                                    .height(26.dp)
                                    .background(
                                        if (isSelected) WinampLcdCyan else WinampButtonBg,
                                        RoundedCornerShape(3.dp)
                                    )
                                    .border(1.dp, WinampLcdCyan, RoundedCornerShape(3.dp))
                                    .clickable { selectedVideoDurationSec.value = sec },
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "${sec}s",
                                    color = if (isSelected) Color.Black else WinampTextPrimary,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // Music Start Slider
                    Text("2. Başlangıç Anını İşaretleyin:", color = WinampLcdGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    Spacer(modifier = Modifier.height(4.dp))
                    // The latest start that still leaves room for the whole clip. With a 200000 ms
                    // track and a 45 s clip it is 200000 − 45000 = 155000 ms. A 30000 ms track
                    // with a 45 s clip gives −15000, which is clamped to 0, leaving an empty
                    // range.
                    val maxSafeStartMs = ((duration - (selectedVideoDurationSec.value * 1000)).toFloat()).coerceAtLeast(0f)
                    // A start stored for a longer track or a shorter clip is pulled into this
                    // range, so the labels and the export use the start that the slider shows.
                    LaunchedEffect(maxSafeStartMs) {
                        // Runs whenever the range shrinks or grows; a stored start of 170000 ms
                        // becomes 155000 ms after switching to a clip that length limits to
                        // 155000.
                        selectedStartTimeMs.value = selectedStartTimeMs.value.coerceAtMost(maxSafeStartMs.toLong())
                    }
                    // The range and the onValueChange clamp both use maxSafeStartMs, so a dragged
                    // value converted to Long can never exceed the safe start.
                    Slider(
                        value = selectedStartTimeMs.value.toFloat(),
                        onValueChange = { selectedStartTimeMs.value = it.toLong().coerceAtMost(maxSafeStartMs.toLong()) },
                        valueRange = 0f..maxSafeStartMs,
                        modifier = Modifier.fillMaxWidth(),
                        colors = SliderDefaults.colors(
                            thumbColor = WinampLcdCyan,
                            activeTrackColor = WinampLcdCyan,
                            inactiveTrackColor = WinampBorder
                        )
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(formatTime(selectedStartTimeMs.value), color = WinampLcdCyan, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                        // The target end is the start plus the clip length in milliseconds. For a
                        // 155000 ms start and a 45 s clip it reads 200000 ms, formatted by
                        // formatTime.
                        Text("Hedef Btş: ${formatTime(selectedStartTimeMs.value + (selectedVideoDurationSec.value * 1000))}", color = WinampTextSecondary, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                    }

                    Spacer(modifier = Modifier.height(16.dp))
                    
                    // Vertical Mode Cropped Cover Art Picker
                    Text("3. Kapak Resmi (9:16 Dikey Çekim Crop Edilir):", color = WinampLcdGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(60.dp)
                                .background(WinampSurface, RoundedCornerShape(4.dp))
                                .border(1.dp, WinampBorder, RoundedCornerShape(4.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            // The preview shows the picked image first, then the song's embedded
                            // art or art URI, then a small headphones icon. The export receives
                            // only customBgImageUri, which stays null when nothing was picked.
                            if (customBgImageUri.value != null) {
                                AsyncImage(
                                    model = customBgImageUri.value,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            } else {
                                val defaultArt: Any? = currentSong?.embeddedArtBytes ?: currentSong?.albumArtUri
                                if (defaultArt != null) {
                                    AsyncImage(
                                        model = defaultArt,
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop
                                    )
                                } else {
                                    Icon(Icons.Default.Headphones, contentDescription = null, modifier = Modifier.size(18.dp), tint = WinampTextSecondary)
                                }
                            }
                        }
                        // Opens the system content picker filtered to any image type. The launcher
                        // callback writes the result into customBgImageUri, including null when
                        // the picker is cancelled, which clears an earlier choice.
                        Button(
                            onClick = { imagePickerLauncher.launch("image/*") },
                            colors = ButtonDefaults.buttonColors(containerColor = WinampButtonBg),
                            modifier = Modifier.height(32.dp)
                        ) {
                            Text(
                                if (customBgImageUri.value != null) "Resmi Değiş" else "Kapak Seç",
                                color = WinampTextPrimary,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        startVideoExport(
                            currentSong = currentSong,
                            coroutineScope = coroutineScope,
                            isExportDialogVisible = isExportDialogVisible,
                            isExportingVideo = isExportingVideo,
                            videoExporter = videoExporter,
                            selectedVideoDurationSec = selectedVideoDurationSec,
                            selectedStartTimeMs = selectedStartTimeMs,
                            customBgImageUri = customBgImageUri,
                            exportProgress = exportProgress,
                            lastExportedVideoUri = lastExportedVideoUri,
                            isVideoCompletedDialogVisible = isVideoCompletedDialogVisible
                        )
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFBD00FF))
                ) {
                    // The confirm button has no enabled check; startVideoExport itself returns
                    // without effect when the song is null.
                    Text("🚀 Video Üret", color = Color.Black, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { isExportDialogVisible.value = false }) {
                    Text("İptal", color = WinampTextSecondary)
                }
            },
            containerColor = WinampSurface
        )
    }

    // Export completed dialog (open in gallery or close)
    if (isVideoCompletedDialogVisible.value) {
        // Completion dialog, shown only after startVideoExport received a non-null URI, so
        // lastExportedVideoUri is already set when its open button is tapped.
        AlertDialog(
            onDismissRequest = { isVideoCompletedDialogVisible.value = false },
            title = {
                Text(
                    "✅ VİDEO BAŞARIYLA OLUŞTURULDU",
                    color = WinampLcdGreen,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            },
            text = {
                Text(
                    "Klipniz Galeri'deki '45 Videos' klasörüne kaydedildi!\n\nNordvale reklam özelliğiyle şarkılarınızı ritimli yaratıcı video harikalarına dönüştürüyoruz. Dilerseniz şimdi hemen galericizden açıp izleyebilirsiniz.",
                    color = WinampTextPrimary,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        isVideoCompletedDialogVisible.value = false
                        openGalleryOrVideo(context, lastExportedVideoUri.value)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = WinampLcdCyan)
                ) {
                    // The confirm handler hides this dialog before calling openGalleryOrVideo, so
                    // the dialog is gone even when every intent in that call fails.
                    Text("🌐 GALERİDE AÇ (PLAY)", color = Color.Black, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { isVideoCompletedDialogVisible.value = false }) {
                    Text("Kapat", color = WinampTextSecondary)
                }
            },
            containerColor = WinampSurface
        )
    }

    // Export Progress indicator dialog
    if (isExportingVideo.value) {
        // The empty onDismissRequest and empty confirm slot mean back presses and outside taps
        // cannot close this dialog. It disappears only when startVideoExport sets isExportingVideo
        // to false.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("🔥 Video Oluşturuluyor...", color = WinampLcdAmber, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace) },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The exporter reports a 0..1 fraction, which the bar shows as is.
                    LinearProgressIndicator(
                        progress = exportProgress.value,
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFFBD00FF)
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // The percentage is truncated, not rounded, so 0.999 shows as 99 and 100
                    // appears only when the callback reports exactly 1.0.
                    Text("TikTok / Reels estetik klip videosu üretiliyor (%${(exportProgress.value * 100).toInt()})", color = WinampTextPrimary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            },
            confirmButton = {},
            containerColor = WinampSurface
        )
    }
}

/**
 * Tries to show a video, or at least the place videos are saved, for a URI that may be null, a
 * content URI or a file-style URI. Content URIs are checked by MIME type, and other URIs reduce to
 * a file name. A name with no usable URI is looked up as a file in the app's folder under Movies
 * and registered with MediaStore. A resolved URI is opened with a video viewer; otherwise the
 * folder, then the storage root, then a media search is tried in turn.
 */
private fun openGalleryOrVideo(context: Context, videoUri: Uri?) {
    // The outer try ends the whole attempt with a log entry on any exception, including
    // activity-not-found from the last-resort intent, so callers never see an exception from here.
    try {
        // Find the MediaStore video URI corresponding to the file if possible
        var matchedVideoUri: android.net.Uri? = null
        // An empty name means nothing was learned from the URI, and the file lookup below is
        // skipped.
        var videoName = ""
        
        if (videoUri != null) {
            // Content URIs are queried for their MIME type and display name. Every other scheme,
            // for example a file URI, goes to the path-segment branch.
            if (videoUri.scheme == "content") {
                // It is already a MediaStore Uri, try to query metadata to see if it is a video
                try {
                    val queryProj = arrayOf(
                        android.provider.MediaStore.MediaColumns.MIME_TYPE,
                        android.provider.MediaStore.MediaColumns.DISPLAY_NAME
                    )
                    // query may return null, which skips the block; use closes the cursor on every
                    // exit path, including an exception thrown inside.
                    context.contentResolver.query(videoUri, queryProj, null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            // getColumnIndex returns −1 when the provider lacks the column, and
                            // reading index −1 throws. The inner catch then logs and leaves both
                            // the match and the name empty.
                            val mimeIdx = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.MIME_TYPE)
                            val nameIdx = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DISPLAY_NAME)
                            val mime = cursor.getString(mimeIdx)
                            val name = cursor.getString(nameIdx)
                            // A video MIME type makes the URI usable as is. An image MIME type
                            // only yields a guessed file name, so "clip.jpg" becomes "clip.mp4",
                            // and the match is left to the file lookup below.
                            if (mime?.startsWith("video/") == true) {
                                matchedVideoUri = videoUri
                                videoName = name ?: ""
                            } else if (mime?.startsWith("image/") == true) {
                                // Passed a cover image URI. Try to find a matching .mp4 by base name
                                name?.let { imgName ->
                                    videoName = imgName.replace(".jpg", ".mp4").replace(".png", ".mp4")
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failed query is only logged, so the method continues with whatever name it
                    // has, usually none, and moves on to the folder intents.
                    android.util.Log.e("GalleryOpen", "Failed to query provided content Uri metadata", e)
                }
            } else {
                // It is a file path Uri, try to get file name
                videoUri.lastPathSegment?.let { seg ->
                    val idx = seg.lastIndexOf("/")
                    // Keeps only the text after the last slash, so "clip.mp4" stays "clip.mp4" and
                    // "a/clip.mp4" becomes "clip.mp4".
                    videoName = if (idx != -1) seg.substring(idx + 1) else seg
                }
            }
        }

        // Fallback: search file storage videos directly by name
        if (matchedVideoUri == null && videoName.isNotEmpty()) {
            // Looks for the named file in the app's subfolder of the public Movies directory; a
            // missing file leaves matchedVideoUri null and leads to the folder intents.
            val videoFile = java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES), "45 Videos/$videoName")
            if (videoFile.exists()) {
                // Create a new MediaStore mapping on the fly to open it in gallery seamlessly
                val values = android.content.ContentValues().apply {
                    // The new MediaStore row gets the file's name, an mp4 MIME type and a relative
                    // path pointing at the same Movies subfolder.
                    put(android.provider.MediaStore.Video.Media.DISPLAY_NAME, videoName)
                    put(android.provider.MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    put(android.provider.MediaStore.Video.Media.RELATIVE_PATH, "${android.os.Environment.DIRECTORY_MOVIES}/45 Videos")
                }
                // insert returns null when the row cannot be created; the copy below and the view
                // intent are then skipped.
                matchedVideoUri = context.contentResolver.insert(
                    android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    values
                )
                // The file's bytes are copied into the new row, so the viewer opens a MediaStore
                // copy of the file, not the file itself. Each call that reaches this point inserts
                // another row.
                matchedVideoUri?.let { dstUri ->
                    context.contentResolver.openOutputStream(dstUri)?.use { out ->
                        videoFile.inputStream().use { input ->
                            input.copyTo(out)
                        }
                    }
                }
            }
        }

        // Any URI found by the steps above, either the original video URI or the new MediaStore
        // row, is opened as video/mp4.
        if (matchedVideoUri != null) {
            // Launch Intent to open identified content gallery viewer
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(matchedVideoUri, "video/mp4")
                // NEW_TASK is needed because the context may not be an activity, and the read
                // grant lets the viewer open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            context.startActivity(intent)
            // Returning here keeps the folder and search intents from starting a second activity
            // after the video view has started.
            return
        }

        // If no specific video matched, try to open the folder directly first!
        val videoFolder = java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES), "45 Videos")
        // Creating the folder first gives the FileProvider URI below an existing directory to
        // point at; a failure of mkdirs is not checked.
        if (!videoFolder.exists()) {
            videoFolder.mkdirs()
        }
        
        var openedFolder = false
        // getUriForFile throws when the provider with this authority has no path entry covering
        // the folder, and startActivity throws when no app handles a directory MIME type. Either
        // case falls to the storage-root intent.
        try {
            // Try opening the folder through a FileProvider URI
            val folderUri = androidx.core.content.FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                videoFolder
            )
            val folderIntent = Intent(Intent.ACTION_VIEW)
            folderIntent.setDataAndType(folderUri, android.provider.DocumentsContract.Document.MIME_TYPE_DIR)
            folderIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            context.startActivity(folderIntent)
            openedFolder = true
        } catch (e: Exception) {
            // Fallback approach: Try opening external storage explorer root
            try {
                // Second attempt: a view intent on the primary external-storage root of the
                // documents provider, with the openable category added.
                val storageDoc = "content://com.android.externalstorage.documents/root/primary"
                val fallbackIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(storageDoc)
                    addCategory(Intent.CATEGORY_OPENABLE)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                context.startActivity(fallbackIntent)
                openedFolder = true
            } catch (ex: Exception) {
                // When this second attempt also fails, only the log entry records it and
                // openedFolder stays false.
                android.util.Log.e("GalleryOpen", "Folder open failed", ex)
            }
        }

        // Reached only when both folder intents threw. The media-search intent focused on video
        // content is the final attempt, and its failure is caught by the outer try.
        if (!openedFolder) {
            // Last resort: media search intent for videos
            val mediaSearchIntent = Intent(MediaStore.INTENT_ACTION_MEDIA_SEARCH)
            mediaSearchIntent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Video.Media.CONTENT_TYPE)
            mediaSearchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(mediaSearchIntent)
        }
    } catch (e: Exception) {
        // Catches anything thrown outside the inner try blocks, such as a failed file copy or a
        // missing handler for the view or search intent, and logs it.
        android.util.Log.e("GalleryOpen", "Failed to launch gallery or video folder", e)
    }
}

        /**
         * Starts the sheet on the pulsing-circle visualizer; remember keeps the user's later
         * choice across recompositions.
         */
        @Composable
        private fun defaultRememberSelectedVisualizerTheme(): MutableState<VisualizerTheme> {
            return remember { mutableStateOf(VisualizerTheme.AVEE_PULSING_CIRCLE) }
        }

        /**
         * The settings dialog starts hidden, and only the header export button sets it to true.
         */
        @Composable
        private fun defaultRememberExportDialogVisible(): MutableState<Boolean> {
            return remember { mutableStateOf(false) }
        }

        /**
         * No export is running at first. startVideoExport sets this to true before launching and
         * back to false once the exporter returns.
         */
        @Composable
        private fun defaultRememberExporting(): MutableState<Boolean> {
            return remember { mutableStateOf(false) }
        }

        /**
         * The default 45 seconds matches one of the four duration chips in the settings dialog.
         */
        @Composable
        private fun defaultRememberSelectedVideoDurationSec(): MutableState<Int> {
            return remember { mutableStateOf(45) }
        }

        /**
         * Captures the position passed on first composition; later calls return the same holder
         * because remember has no key.
         */
        @Composable
        private fun defaultRememberSelectedStartTimeMs(currentPosition: Long): MutableState<Long> {
            return remember { mutableStateOf(currentPosition) }
        }

        /**
         * Keying on the song id throws away the holder and its picked image whenever the id
         * changes, so each song starts without a custom cover.
         */
        @Composable
        private fun defaultRememberCustomBgImageUri(currentSong: Song?): MutableState<Uri?> {
            return remember(currentSong?.id) { mutableStateOf<Uri?>(null) }
        }

        /**
         * Returned as a MutableState<Float>, so callers write whole Float values through value.
         */
        @Composable
        private fun defaultRememberExportProgress(): MutableState<Float> {
            return remember { mutableFloatStateOf(0f) }
        }

        /**
         * Null until the first successful export; openGalleryOrVideo treats null as a request to
         * show the folder instead of a video.
         */
        @Composable
        private fun defaultRememberLastExportedVideoUri(): MutableState<Uri?> {
            return remember { mutableStateOf<Uri?>(null) }
        }

        /**
         * Hidden at first; only a non-null export result in startVideoExport opens it.
         */
        @Composable
        private fun defaultRememberVideoCompletedDialogVisible(): MutableState<Boolean> {
            return remember { mutableStateOf(false) }
        }

        /**
         * Runs one export for the current song. It closes the settings dialog, shows the progress
         * dialog with progress reset to 0 and launches the exporter in the given scope. When the
         * exporter returns, the progress dialog is hidden; a non-null URI is stored and the
         * completion dialog opened. A null result only closes the progress dialog.
         */
        private fun startVideoExport(
            currentSong: Song?,
            coroutineScope: CoroutineScope,
            isExportDialogVisible: MutableState<Boolean>,
            isExportingVideo: MutableState<Boolean>,
            videoExporter: VideoExporter,
            selectedVideoDurationSec: MutableState<Int>,
            selectedStartTimeMs: MutableState<Long>,
            customBgImageUri: MutableState<Uri?>,
            exportProgress: MutableState<Float>,
            lastExportedVideoUri: MutableState<Uri?>,
            isVideoCompletedDialogVisible: MutableState<Boolean>
        ) {
            // With no song the whole call does nothing, so no dialog state changes.
            currentSong?.let { song ->
                isExportDialogVisible.value = false
                isExportingVideo.value = true
                // Resetting before launch keeps a finished earlier export from showing as 100
                // percent while the new one starts.
                exportProgress.value = 0f

                // Launched in the scope passed in, which is the one FullScreenPlayerModal
                // remembers, so closing the sheet does not cancel the export.
                coroutineScope.launch {
                    // Duration, start time and custom cover are read when the coroutine starts,
                    // just after the tap; each progress callback writes into the shared holder
                    // that the progress dialog recomposes from.
                    val resultUri = videoExporter.generateMusicShort(
                        song = song,
                        durationSec = selectedVideoDurationSec.value,
                        startTimeMs = selectedStartTimeMs.value,
                        customBackgroundUri = customBgImageUri.value,
                        onProgress = { exportProgress.value = it }
                    )
                    // Cleared before the result is checked, so the progress dialog closes for both
                    // a URI and a null result.
                    isExportingVideo.value = false
                    // Only a non-null URI updates lastExportedVideoUri, so a failed export keeps
                    // the previous video for the folder button.
                    if (resultUri != null) {
                        lastExportedVideoUri.value = resultUri
                        isVideoCompletedDialogVisible.value = true
                    }
                }
            }
        }
