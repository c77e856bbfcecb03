package com.example.winampplayer.ui.components

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.example.winampplayer.model.RepeatMode
import com.example.winampplayer.model.Song
import com.example.winampplayer.model.VisualizerTheme
import com.example.winampplayer.util.VideoExporter

// Sets up the remembered state for the full-screen player, the image picker and
// the video export, then shows the animated player content.
@Composable
fun FullScreenPlayerModal(
    visible: Boolean,
    currentSong: Song?,
    isPlaying: Boolean,
    currentPosition: Long,
    duration: Long,
    volume: Float,
    volumeBoost: Float,
    isShuffle: Boolean,
    repeatMode: RepeatMode = RepeatMode.OFF,
    isRepeat: Boolean = false,
    spectrumData: FloatArray,
    onDismiss: () -> Unit,
    onPlayPauseClick: () -> Unit,
    onNextClick: () -> Unit,
    onPrevClick: () -> Unit,
    onSeek: (Long) -> Unit,
    onVolumeChange: (Float) -> Unit,
    onVolumeBoostChange: (Float) -> Unit,
    onShuffleClick: () -> Unit,
    onRepeatClick: () -> Unit
) {
    val context = LocalContext.current
    // Tied to this composable rather than the animated content, so work launched here keeps
    // running while the player is hidden and is cancelled only when the modal leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // UI State for Video Exporter
    var selectedTheme by remember { mutableStateOf(VisualizerTheme.AVEE_PULSING_CIRCLE) }
    // These values live above AnimatedVisibility, so they survive hiding and reshowing the player.
    var isShowingExportDialog by remember { mutableStateOf(false) }
    var selectedDurationSeconds by remember { mutableStateOf(15) }
    // Captured only on first composition, so later playback progress does not move the export
    // start offset; it stays at the position where the modal was first composed.
    var startOffsetMillis by remember { mutableStateOf(currentPosition) }
    var customImageUri by remember { mutableStateOf<Uri?>(null) }
    
    // Compiling State
    var isExporting by remember { mutableStateOf(false) }
    var exportProgress by remember { mutableStateOf(0f) }
    var finalExportedVideoUri by remember { mutableStateOf<Uri?>(null) }
    var showVideoCompletionModal by remember { mutableStateOf(false) }

    // Remembered so frequent recompositions, such as spectrum updates, reuse one exporter.
    val videoExporter = remember { VideoExporter(context) }

    // Lets the user pick a custom background image.
    val imagePickerLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // A null result means the picker was cancelled, so the previous image is kept.
            customImageUri = uri
        }
    }

    // An offset of the full height slides the player in from below the screen and back down.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { it }) + fadeOut()
    ) {
        // --- 1. FULL-SCREEN PLAYER LAYERS ---
        FullScreenPlayerContent(
            currentSong,
            volume,
            volumeBoost,
            onDismiss,
            isPlaying,
            context,
            finalExportedVideoUri,
            isShowingExportDialog,
            selectedTheme,
            spectrumData,
            duration,
            currentPosition,
            onSeek,
            onShuffleClick,
            onPrevClick,
            onPlayPauseClick,
            onNextClick,
            onRepeatClick,
            isShuffle,
            repeatMode,
            onVolumeChange,
            onVolumeBoostChange,
            coroutineScope,
            videoExporter,
            isExporting,
            selectedDurationSeconds,
            startOffsetMillis,
            customImageUri,
            exportProgress,
            showVideoCompletionModal,
            imagePickerLauncher
        )
    }
}
