package com.example.winampplayer.ui.components

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.winampplayer.model.Song
import com.example.winampplayer.util.VideoExporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun setDurationSec(sec: Int, selectedVideoDurationSec: MutableState<Int>) {
    selectedVideoDurationSec.value = sec
}

private fun setStartTimeMs(currentPosition: Long, selectedStartTimeMs: MutableState<Long>) {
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
    // Runs before the guard, so the dialog closes even when no export starts.
    isExportDialogVisible.value = false
    val song = currentSong
    if (song == null || isExportingVideo.value) return
    // Set before launching, so a second call arriving before the coroutine runs is turned away by
    // the guard above.
    isExportingVideo.value = true
    coroutineScope.launch {
        val exportedUri = videoExporter.exportToVideo(
            song = song,
            videoDurationSec = selectedVideoDurationSec.value,
            startTimeMs = selectedStartTimeMs.value,
            customBgImageUri = customBgImageUri.value,
            onProgress = { exportProgress.value = it },
        )
        // Cleared whether or not a URI came back, so a null result still allows a new export; only
        // a non-null URI opens the completion dialog.
        isExportingVideo.value = false
        if (exportedUri != null) {
            lastExportedVideoUri.value = exportedUri
            isVideoCompletedDialogVisible.value = true
        }
    }
}
