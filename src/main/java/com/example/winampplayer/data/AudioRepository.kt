/*
 * Turns media-store rows, or the direct children of a picked document tree, into Song objects.
 * getLocalSongs reads everything from one MediaStore query. getSongsFromFolderUri lists the
 * folder's documents and passes each audio one to readSong, which opens the file with
 * MediaMetadataRetriever for its tags and embedded art. Both fill a local list that is returned
 * even when a SecurityException stops the cursor partway, so rows read before the failure are
 * kept.
 */
package com.example.winampplayer.data

import android.content.ContentUris
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.example.winampplayer.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads songs from the device's media store, or from a folder the user picked. Both calls run on
 * the IO dispatcher and return an empty list when nothing can be read.
 */
class AudioRepository(private val context: Context) {

    suspend fun getLocalSongs(): List<Song> = withContext(Dispatchers.IO) {
        // The cursor below reads columns by position 0..6, so this array's order must match those
        // getXxx indexes.
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ALBUM_ID
        )
        val songs = mutableListOf<Song>()
        // Before the permission is granted the query throws SecurityException; that is an empty list.
        try {
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                "${MediaStore.Audio.Media.IS_MUSIC} != ?",
                arrayOf("0"),
                "${MediaStore.Audio.Media.TITLE} ASC"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // The same id serves as the Song id and as the last segment of its playable
                    // content uri.
                    val id = cursor.getLong(0)
                    // albumArtUri is built from ALBUM_ID alone for every row; nothing here checks
                    // that art exists for that album.
                    songs += Song(
                        id = id,
                        title = cursor.getString(1) ?: "",
                        artist = cursor.getString(2) ?: UNKNOWN_ARTIST,
                        album = cursor.getString(3) ?: "",
                        duration = cursor.getLong(4),
                        uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
                        filePath = cursor.getString(5) ?: "",
                        albumArtUri = ContentUris.withAppendedId(ALBUM_ART_URI, cursor.getLong(6))
                    )
                }
            }
        } catch (_: SecurityException) {
        }
        songs
    }

    suspend fun getSongsFromFolderUri(treeUri: Uri): List<Song> = withContext(Dispatchers.IO) {
        // This lists only the tree's top level, so audio in subfolders is not found; folders have
        // a non-audio MIME type and are skipped.
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
            treeUri, DocumentsContract.getTreeDocumentId(treeUri)
        )
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        )
        val songs = mutableListOf<Song>()
        try {
            context.contentResolver.query(childrenUri, projection, null, null, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    // A null MIME type fails the != true test too, so rows without a type are
                    // skipped.
                    if (cursor.getString(2)?.startsWith("audio/") != true) continue
                    val name = cursor.getString(1) ?: ""
                    val uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(0))
                    // Each file is opened in turn on this IO thread, so a large folder costs one
                    // metadata read per audio file.
                    songs += readSong(uri, name)
                }
            }
        } catch (_: SecurityException) {
        }
        songs
    }

    // Title, artist, album, length and embedded art come from the file itself; a file without a
    // title, or one that cannot be read, is shown under its file name.
    private fun readSong(uri: Uri, fileName: String): Song {
        // A source that cannot be opened still yields a Song: readable turns false and every meta
        // call below returns null, so each field falls back.
        val retriever = MediaMetadataRetriever()
        val readable = try {
            retriever.setDataSource(context, uri)
            true
        } catch (_: RuntimeException) {
            false
        }
        // Duration comes back as text, for example "245000", which toLongOrNull turns into 245000
        // ms; anything non-numeric gives 0.
        fun meta(key: Int) = if (readable) retriever.extractMetadata(key) else null
        try {
            return Song(
                id = uri.toString().hashCode().toLong(),
                title = meta(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: fileName.substringBeforeLast('.'),
                artist = meta(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: UNKNOWN_ARTIST,
                album = meta(MediaMetadataRetriever.METADATA_KEY_ALBUM) ?: "",
                duration = meta(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L,
                uri = uri,
                filePath = uri.toString(),
                embeddedArtBytes = if (readable) retriever.embeddedPicture else null
            )
        } finally {
            // release runs even if building the Song throws, so the retriever never outlives this
            // call.
            retriever.release()
        }
    }

    private companion object {
        /**
         * Both readers use this text when a track has no artist.
         */
        const val UNKNOWN_ARTIST = "Bilinmeyen Sanatçı"
        val ALBUM_ART_URI: Uri = Uri.parse("content://media/external/audio/albumart")
    }
}
