package com.example.winampplayer

import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.winampplayer.model.Song
import com.example.winampplayer.player.MusicPlayerManager
import com.example.winampplayer.stubs.MediaStoreStub
import com.example.winampplayer.util.VideoExporter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoExportTest {
    @get:Rule
    val rule = mainActivityRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var videos: File
    private lateinit var song: Song
    private var videoFrames = 0

    // The device's codecs, media extractor and muxer, as Robolectric's shadows: the encoders
    // write a few bytes per buffer, and the extractor reads the WAV's samples as raw PCM.
    @Before
    fun setUpDevice() {
        val storage = tmp.newFolder("storage")
        videos = storage.resolve("Movies/45 Videos")
        MediaStoreStub.register(app, tmp.newFolder("music"), storage)
        // the media store's files and the public folders share one storage root, as on a device
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath())
        song = toneSong(tmp.root, 1, 1.0)
        val wav = File(song.filePath)
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(app, song.uri, null),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 8000, 1),
            wav.readBytes().copyOfRange(wav.length().toInt() - 16_000, wav.length().toInt())
        )
        encoders { input, output ->
            if (input.remaining() > 1_000_000) videoFrames++
            input.position(input.limit())
            output.put(ByteArray(16))
        }
    }

    private fun encoders(codec: ShadowMediaCodec.CodecConfig.Codec) {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(720 * 1280 * 3 / 2, 64, codec))
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 64, codec))
    }

    @After
    fun releasePlayer() = MusicPlayerManager.getInstance(app).release()

    @Test
    fun exportWritesOneVideoOfTheClipsFramesAndAudio() {
        val progress = mutableListOf<Float>()
        val uri = runBlocking { VideoExporter(app).generateMusicShort(song, 15, 0L, null) { progress += it } }
        val files = videos.listFiles()!!.toList()
        assertEquals(1, files.size)
        // 1 s of song at 30 fps (the 15 s clip is cut at the song's end), then the audio
        assertEquals(30, videoFrames)
        assertTrue(files[0].length() >= 30 * 16 + 16)
        assertEquals(1f, progress.last())
        assertEquals(30, progress.size)
        assertTrue(uri.toString().startsWith("content://media/external/video/media/"))
    }

    @Test
    fun aSongWithoutReadableAudioLeavesNoFile() {
        val missing = song.copy(uri = Uri.fromFile(tmp.root.resolve("missing.wav")))
        assertNull(runBlocking { VideoExporter(app).generateMusicShort(missing, 15, 0L, null) {} })
        assertTrue(videos.listFiles().isNullOrEmpty())
    }

    private fun openTheFullScreenPlayer() {
        val manager = MusicPlayerManager.getInstance(app)
        manager.toggleRepeat()
        manager.toggleRepeat()
        manager.setPlaylist(listOf(song), 0)
        rule.onNodeWithContentDescription("Tam Ekran").performClick()
    }

    private fun exportFromTheFullScreenPlayer() {
        openTheFullScreenPlayer()
        rule.onNodeWithText("🎬 VİDEO ÜRET").performClick()
        rule.onNodeWithText("🚀 Video Üret").performClick()
    }

    @Test
    fun completionDialogOpensTheExportedVideo() {
        exportFromTheFullScreenPlayer()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("✅ VİDEO BAŞARIYLA OLUŞTURULDU").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("🔥 Video Oluşturuluyor...").assertDoesNotExist()
        rule.onNodeWithText("🌐 GALERİDE AÇ (PLAY)").performClick()
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("video/mp4", view.type)
        assertEquals(videos.listFiles()!!.single().name, app.contentResolver.query(view.data!!, arrayOf("_display_name"), null, null, null)!!.use { it.moveToFirst(); it.getString(0) })
    }

    @Test
    fun aStartSeededInALongerTrackIsPulledIntoTheExportedOne() {
        // the screen is first composed 5 s into a 10 s track, as after a rotation mid-track
        val manager = MusicPlayerManager.getInstance(app)
        manager.setPlaylist(listOf(toneSong(tmp.root, 2, 10.0)), 0)
        manager.togglePlayPause()
        manager.seekTo(5_000L)
        rule.activityRule.scenario.recreate()
        // the 1 s song is exported without touching the start slider
        exportFromTheFullScreenPlayer()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("✅ VİDEO BAŞARIYLA OLUŞTURULDU").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(30, videoFrames)
    }

    @Test
    fun folderButtonBeforeAnExportOpensTheVideosFolder() {
        openTheFullScreenPlayer()
        rule.onNodeWithContentDescription("Videos").performClick()
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.data.toString().startsWith("content://com.example.winampplayer.fileprovider/"))
        assertEquals(DocumentsContract.Document.MIME_TYPE_DIR, view.type)
    }

    @Test
    fun failingEncoderClosesTheProgressDialogAndLeavesNoFile() {
        encoders { _, _ -> throw IllegalStateException("encoder failed") }
        exportFromTheFullScreenPlayer()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("🔥 Video Oluşturuluyor...").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("✅ VİDEO BAŞARIYLA OLUŞTURULDU").assertDoesNotExist()
        assertTrue(videos.listFiles().isNullOrEmpty())
    }
}
