package com.example.winampplayer.model

import android.net.Uri

/**
 * One playable track. uri is what the player opens; filePath is the file's path on the device
 * (or, for a song from a picked folder, its document uri as text). duration is in milliseconds.
 */
data class Song(
    val id: Long,
    val title: String,
    val artist: String,
    val album: String,
    val duration: Long,
    val uri: Uri,
    val filePath: String,
    val albumArtUri: Uri? = null,
    val embeddedArtBytes: ByteArray? = null
)
