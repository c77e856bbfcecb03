/*
 * Runs a music-short export for a song, reading the duration, start time and optional background
 * image from Compose state. Progress from the exporter's callback is written into exportProgress.
 */
package com.example.winampplayer.ui.components

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.winampplayer.model.Song
import com.example.winampplayer.util.VideoExporter

suspend fun runVisualizerExport(
    exporter: VideoExporter,
    song: Song,
    selectedVideoDurationSec: MutableState<Int>,
    selectedStartTimeMs: MutableState<Long>,
    customBgImageUri: MutableState<Uri?>,
    exportProgress: MutableState<Float>,
    isExportingVideo: MutableState<Boolean>,
    lastExportedVideoUri: MutableState<Uri?>,
    isVideoCompletedDialogVisible: MutableState<Boolean>
) {
    val result = exporter.generateMusicShort(
        song,
        selectedVideoDurationSec.value,
        selectedStartTimeMs.value,
        customBgImageUri.value
    ) { progress -> exportProgress.value = progress }
    // These updates run only after generateMusicShort returns, and in this order. If it throws,
    // they are skipped.
    isExportingVideo.value = false
    lastExportedVideoUri.value = result
    isVideoCompletedDialogVisible.value = true
}
