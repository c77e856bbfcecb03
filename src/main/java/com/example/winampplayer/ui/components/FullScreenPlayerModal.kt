/*
 * Hosts the full-screen player: FullScreenPlayerModal remembers the export settings, export
 * progress and image-picker state, then shows FullScreenPlayerModalSurface inside a slide-and-fade
 * AnimatedVisibility, which passes everything on to FullScreenPlayerModalContent. The export
 * values travel as MutableState objects rather than plain values, so any composable that receives
 * them can read and write the same state owned here. startExport reads those states, closes the
 * dialog, refuses a second concurrent run, and runs VideoExporter.generateMusicShort in the
 * remembered coroutine scope. It writes progress and the resulting Uri back into the states, and
 * openGalleryOrVideo hands an exported file to a system viewer.
 */
package com.example.winampplayer.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.winampplayer.model.RepeatMode
import com.example.winampplayer.model.Song
import com.example.winampplayer.model.VisualizerTheme
import com.example.winampplayer.theme.WinampBgDark
import com.example.winampplayer.util.VideoExporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sets up the remembered state for the full-screen player, the image picker and
// the video export, then shows the animated player content.
@Composable
fun FullScreenPlayerModal(
    isVisible: Boolean,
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
    onClose: () -> Unit,
    onPlayPause: () -> Unit,
    onSkipNext: () -> Unit,
    onSkipPrevious: () -> Unit,
    onSeek: (Long) -> Unit,
    onVolumeChange: (Float) -> Unit,
    onVolumeBoostChange: (Float) -> Unit,
    onShuffleToggle: () -> Unit,
    onRepeatToggle: () -> Unit
) {
    // Read at this level, outside AnimatedVisibility, so the same context feeds both the
    // VideoExporter and the content below.
    val context = LocalContext.current
    // The scope belongs to FullScreenPlayerModal, not to the animated content. An export launched
    // from it keeps running when isVisible turns false and is cancelled only when this composable
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // UI State for Video Exporter
    val selectedTheme = remember { mutableStateOf(VisualizerTheme.AVEE_PULSING_CIRCLE) }
    // Starts hidden, and startExport sets it back to false before doing anything else.
    val isShowingExportDialog = remember { mutableStateOf(false) }
    // Default clip length in seconds; startExport passes it to the exporter as durationSec.
    val selectedDurationSeconds = remember { mutableStateOf(15) }
    // Captured only on first composition, so later playback progress does not move the export
    // start offset; it stays at the position where the modal was first composed until the user
    // moves it, or the export dialog pulls it into a shorter track's range.
    val startOffsetMillis = remember { mutableStateOf(currentPosition) }
    // Null means no custom background. It is only ever set from the picker result and is passed to
    // the exporter as customBackgroundUri.
    val customImageUri = remember { mutableStateOf<Uri?>(null) }
    
    // Compiling State
    val isExporting = remember { mutableStateOf(false) }
    // Starts at 0f and is overwritten by each onProgress callback from the exporter. Nothing here
    // resets it between exports.
    val exportProgress = remember { mutableStateOf(0f) }
    // Set only when an export returns a non-null Uri, so a failed export leaves the previous
    // result in place.
    val finalExportedVideoUri = remember { mutableStateOf<Uri?>(null) }
    // Becomes true together with finalExportedVideoUri after a successful export.
    val showVideoCompletionModal = remember { mutableStateOf(false) }

    // Created once and reused across recompositions, so progress callbacks and repeated exports
    // all go through the same instance.
    val videoExporter = remember { VideoExporter(context) }

    // Lets the user pick a custom background image.
    val imagePickerLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // GetContent delivers null when the user backs out of the picker. Skipping null keeps
            // any previously chosen image instead of clearing it.
            customImageUri.value = uri
        }
    }

    // The offset lambdas return the full content height. For example, with a 2000 px tall sheet,
    // entry starts 2000 px below and slides up to 0 while fading in, and exit runs the reverse.
    AnimatedVisibility(
        visible = isVisible,
        enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { it }) + fadeOut()
    ) {
        // Arguments are positional and many have the same type, such as the several () -> Unit
        // callbacks, so their order must match FullScreenPlayerModalSurface's parameter list
        // exactly. A swap still compiles and silently wires the wrong button, for example onClose
        // lands in onDismiss and onSkipPrevious in onPrevClick.
        FullScreenPlayerModalSurface(
            currentSong,
            volume,
            volumeBoost,
            onClose,
            isPlaying,
            context,
            finalExportedVideoUri,
            isShowingExportDialog,
            selectedTheme,
            spectrumData,
            duration,
            currentPosition,
            onSeek,
            onShuffleToggle,
            onSkipPrevious,
            onPlayPause,
            onSkipNext,
            onRepeatToggle,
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

// Full-size dark surface shown inside the modal's AnimatedVisibility; hosts the modal's content.
@Composable
fun AnimatedVisibilityScope.FullScreenPlayerModalSurface(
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
    // fillMaxSize makes the dark background cover the whole screen behind the player content.
    Surface(
        modifier = Modifier
            .fillMaxSize(),
        color = WinampBgDark
    ) {
        // Named arguments here forward every parameter unchanged, so the order of
        // FullScreenPlayerModalContent's parameters does not matter.
        FullScreenPlayerModalContent(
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

// ─── Gallery opener helper ────────────────────────────────────────────────────

/**
 * Tries to open the exported MP4 in the system video player / gallery.
 * If videoUri is null, opens MediaStore Video gallery so the user can find the file.
 */
private fun openGalleryOrVideo(context: Context, videoUri: Uri?) {
    // Any exception from building or starting either intent, such as no installed app handling it,
    // falls through to the toast instead of crashing.
    try {
        if (videoUri != null) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(videoUri, "video/mp4")
                // Lets the receiving viewer read the content Uri without holding its own storage
                // permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Required when the context is not an Activity; starting an activity from a
                // non-Activity context without it throws.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } else {
            // Open the video gallery
            val galleryIntent = Intent(Intent.ACTION_VIEW).apply {
                // Points at the shared external video collection with a wildcard type, so any app
                // that can browse videos may answer.
                setDataAndType(
                    android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    "video/*"
                )
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(galleryIntent)
        }
    } catch (_: Exception) {
        // No app could open it: tell the user where the videos are saved
        Toast.makeText(
            context,
            "Klasör: Movies/45MusicPlayer",
            Toast.LENGTH_SHORT
        ).show()
    }
}

private fun setDurationSec(sec: Int, selectedVideoDurationSec: MutableState<Int>) {
    // Overwrites the clip length that startExport later sends as durationSec.
    selectedVideoDurationSec.value = sec
}

private fun setStartTimeMs(currentPosition: Long, selectedStartTimeMs: MutableState<Long>) {
    // Stores the given playback position as the export start offset, replacing the value
    // remembered at first composition.
    selectedStartTimeMs.value = currentPosition
}

// Closes the export dialog and starts the video export, unless there is no song or an export is already running.
private fun startExport(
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
    isVideoCompletedDialogVisible: MutableState<Boolean>,
) {
    // Runs before the guard, so the dialog closes even when the export is refused.
    isExportDialogVisible.value = false
    // The flag is checked and set before the coroutine is launched. A second call made while an
    // export is still running returns here without starting another.
    if (currentSong == null || isExportingVideo.value) return
    isExportingVideo.value = true
    // The setting states are read inside the coroutine body, so their values are taken when the
    // coroutine starts running.
    coroutineScope.launch {
        // A null return is treated as a failed export: the running flag is still cleared, but no
        // completion dialog appears.
        val exportedUri = videoExporter.generateMusicShort(
            song = currentSong,
            durationSec = selectedVideoDurationSec.value,
            startTimeMs = selectedStartTimeMs.value,
            customBackgroundUri = customBgImageUri.value,
            onProgress = { exportProgress.value = it },
        )
        // Cleared before the result is inspected, so a new export can be started after either a
        // success or a failure.
        isExportingVideo.value = false
        if (exportedUri != null) {
            lastExportedVideoUri.value = exportedUri
            isVideoCompletedDialogVisible.value = true
        }
    }
}
