package com.example.winampplayer.stubs

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.shadows.ShadowContentResolver
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for the device's media store, which Robolectric lacks, under the "media" authority.
 * The audio collection lists the audio files of one folder (tags and length from WavTags) to
 * callers that hold READ_MEDIA_AUDIO; the video collection keeps inserted videos as files under
 * [storageRoot]/RELATIVE_PATH. Rows live in an in-memory SQLite database, so projection,
 * selection and sort order work as on a device.
 */
class MediaStoreStub(private val musicDir: File, private val storageRoot: File) : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, " +
                "duration INTEGER, _data TEXT, album_id INTEGER, is_music INTEGER)"
        )
        db.execSQL(
            "CREATE TABLE video (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, " +
                "relative_path TEXT, is_pending INTEGER, _data TEXT)"
        )
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        if (table(uri) == "audio") scanMusic()
        val (where, args) = byId(uri, selection, selectionArgs)
        return db.query(table(uri), projection, where, args, null, null, sortOrder)
    }

    // The audio rows follow the folder's files at each query; reading them needs the audio permission
    private fun scanMusic() {
        if (context!!.checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("READ_MEDIA_AUDIO not granted")
        }
        db.delete("audio", null, null)
        musicDir.listFiles { f -> f.extension.lowercase() in AUDIO_EXTENSIONS }?.forEach { file ->
            val tags = WavTags.read(file)
            db.insert("audio", null, ContentValues().apply {
                put(MediaStore.Audio.Media._ID, file.absolutePath.hashCode().toLong() and 0x7fffffff)
                put(MediaStore.Audio.Media.TITLE, tags.title ?: file.nameWithoutExtension)
                put(MediaStore.Audio.Media.ARTIST, tags.artist)
                put(MediaStore.Audio.Media.ALBUM, tags.album ?: musicDir.name)
                put(MediaStore.Audio.Media.DURATION, tags.durationMs)
                put(MediaStore.Audio.Media.DATA, file.absolutePath)
                put(MediaStore.Audio.Media.ALBUM_ID, (tags.album ?: musicDir.name).hashCode())
                put(MediaStore.Audio.Media.IS_MUSIC, 1)
            })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (table(uri) != "video" || values == null) return null
        val dir = File(storageRoot, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "Movies")
        dir.mkdirs()
        values.put(MediaStore.MediaColumns.DATA, File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).path)
        return ContentUris.withAppendedId(uri, db.insert("video", null, values))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = byId(uri, selection, selectionArgs)
        return db.update(table(uri), values, where, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = byId(uri, selection, selectionArgs)
        if (table(uri) == "video") {
            db.query("video", arrayOf(MediaStore.MediaColumns.DATA), where, args, null, null, null).use {
                while (it.moveToNext()) File(it.getString(0)).delete()
            }
        }
        return db.delete(table(uri), where, args)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val (where, args) = byId(uri, null, null)
        val path = db.query(table(uri), arrayOf(MediaStore.MediaColumns.DATA), where, args, null, null, null).use {
            if (it.moveToFirst()) it.getString(0) else throw FileNotFoundException(uri.toString())
        }
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = null

    private fun table(uri: Uri) = if ("video" in uri.pathSegments) "video" else "audio"

    // content://media/external/audio/media/7 narrows the selection to row 7
    private fun byId(uri: Uri, selection: String?, selectionArgs: Array<String>?): Pair<String?, Array<String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to selectionArgs
        val where = if (selection.isNullOrEmpty()) "_id = ?" else "_id = ? AND ($selection)"
        return where to arrayOf(id.toString()) + (selectionArgs ?: emptyArray())
    }

    companion object {
        private val AUDIO_EXTENSIONS = setOf("wav", "mp3", "ogg", "flac", "m4a")

        /** Serves [musicDir]'s audio files as the device's music; videos land under [storageRoot]. */
        fun register(context: Context, musicDir: File, storageRoot: File): MediaStoreStub =
            MediaStoreStub(musicDir, storageRoot).also {
                it.attachInfo(context, ProviderInfo().apply { authority = MediaStore.AUTHORITY })
                ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, it)
            }
    }
}
