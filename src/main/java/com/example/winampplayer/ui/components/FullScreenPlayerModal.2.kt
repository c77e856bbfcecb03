package com.example.winampplayer.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.example.winampplayer.model.RepeatMode
import com.example.winampplayer.model.Song
import com.example.winampplayer.model.VisualizerTheme
import com.example.winampplayer.theme.winampBgDark
import com.example.winampplayer.util.VideoExporter
import kotlinx.coroutines.CoroutineScope

// Full-size dark surface shown inside the modal's AnimatedVisibility; hosts the modal's content.
@Composable
private fun AnimatedVisibilityScope.FullScreenPlayerModalSurface(
    currentSong: Song,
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
    Surface(
        modifier = Modifier
            .fillMaxSize(),
        color = winampBgDark
    ) {
        // The MutableState holders are passed as-is so the content writes back into the caller's
        // state.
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
 * If mUri is null, opens MediaStore Video gallery so the user can find the file.
 */
private fun openGalleryOrVideo(context: Context, mUri: Uri?) {
    // Any failure, including no installed app handling the intent, ends in the toast below instead
    // of crashing the caller.
    try {
        if (mUri != null) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // The type is fixed to MP4 so the intent resolves to video players instead of
                // depending on the Uri reporting its own type.
                setDataAndType(mUri, "video/mp4")
                // Lets the receiving player read this Uri even though it does not hold permission
                // to it on its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Needed because the context may not be an Activity, and starting an activity from
                // a non-Activity context without this flag throws.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } else {
            // Open the video gallery
            val galleryIntent = Intent(Intent.ACTION_VIEW).apply {
                // With no known file, this falls back to the shared video collection and accepts
                // any video type.
                setDataAndType(
                    android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    "video/*"
                )
                // Same reason as above: the context may not be an Activity, so a new task is
                // required.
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
