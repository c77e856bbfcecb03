/*
 * UI tests for filling and filtering the playlist. Device songs are three tagged WAV files exposed
 * through MediaStoreStub once READ_MEDIA_AUDIO is granted. A folder comes from FolderDocumentsStub
 * through the document-tree picker, and the test delivers the picker's result itself. Each test
 * then checks what the list shows and what the MusicPlayerManager singleton plays.
 */
package com.example.winampplayer

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.example.winampplayer.player.MusicPlayerManager
import com.example.winampplayer.stubs.FolderDocumentsStub
import com.example.winampplayer.stubs.MediaStoreStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
    @get:Rule
    val rule = mainActivityRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    // The manager outlives a test's activity; the next test starts with a fresh one
    @After
    fun releasePlayer() = MusicPlayerManager.getInstance(app).release()

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Three 2-second files with distinct titles, artists and albums let each search hit exactly
     * one field; loading may take up to 10 s before the third title appears.
     */
    private fun loadDeviceSongs() {
        val music = tmp.newFolder("music")
        writeWav(music.resolve("a.wav"), 2.0, title = "Llama Whipping", artist = "DJ Mike", album = "Demo Tracks")
        writeWav(music.resolve("b.wav"), 2.0, title = "Bass Drop", artist = "Kaan", album = "Gece")
        writeWav(music.resolve("c.wav"), 2.0, title = "Sessizlik", artist = "Nobody", album = "Boşluk")
        MediaStoreStub.register(app, music, tmp.newFolder("storage"))
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        rule.onNodeWithText("📂 DOSYALAR").performClick()
        rule.waitUntil(10_000) { shown("Sessizlik") }
    }

    @Test
    fun filesButtonLoadsTheDeviceSongsOnceThePermissionIsGranted() {
        loadDeviceSongs()
        // Index 0 because a text may sit on more than one node; 00:02 is the 2.0 s length.
        listOf("Llama Whipping", "DJ Mike", "Bass Drop", "00:02").forEach { rule.onAllNodesWithText(it)[0].assertExists() }
    }

    @Test
    fun tappedSongPlaysWithTheFilteredListAsThePlaylist() {
        loadDeviceSongs()
        // Lower-case llama must still match Llama Whipping.
        rule.onNode(hasSetTextAction()).performTextReplacement("llama")
        val manager = MusicPlayerManager.getInstance(app)
        var played = false
        manager.exoPlayer.addListener(object : Player.Listener {
            // The flag latches once the player reports playing, since the short track may have
            // ended before the check.
            override fun onIsPlayingChanged(isPlaying: Boolean) { played = played || isPlaying }
        })
        rule.onNodeWithText("Llama Whipping").performClick()
        // the filtered list (Llama Whipping alone) is the playlist: its end stops playback there
        assertTrue(idleUntil { manager.exoPlayer.playbackState == Player.STATE_ENDED && !manager.exoPlayer.playWhenReady })
        assertTrue(played)
        assertEquals("Llama Whipping", manager.currentSong.value?.title)
        // At the end the position equals the 2,000 ms length.
        assertEquals(2_000L, manager.currentPosition.value)
        rule.waitForIdle()
        // the title on the LCD and in the list
        assertEquals(2, rule.onAllNodesWithText("Llama Whipping").fetchSemanticsNodes().size)
    }

    @Test
    fun searchMatchesTitleArtistOrAlbumInAnyCaseAndBlankShowsAll() {
        loadDeviceSongs()
        val field = rule.onNode(hasSetTextAction())
        // Each query hits a different field in mixed case: bASS the title, dj mike the artist, and
        // BOŞLUK the album of Sessizlik.
        for ((query, expected) in listOf("bASS" to "Bass Drop", "dj mike" to "Llama Whipping", "BOŞLUK" to "Sessizlik")) {
            field.performTextReplacement(query)
            rule.waitForIdle()
            assertEquals(query, listOf(expected), listOf("Llama Whipping", "Bass Drop", "Sessizlik").filter(::shown))
        }
        // A query of only spaces counts as blank and shows every song.
        field.performTextReplacement("   ")
        rule.waitForIdle()
        assertEquals(true, listOf("Llama Whipping", "Bass Drop", "Sessizlik").all(::shown))
    }

    @Test
    fun pickedFolderReplacesTheListAndPlaysItsFirstSongAndCancelLoadsNothing() {
        val folder = tmp.newFolder("picked")
        writeWav(folder.resolve("1.wav"), 1.0, title = "Birinci", artist = "Grup")
        writeWav(folder.resolve("2.wav"), 1.0)
        FolderDocumentsStub.register(app, folder)
        val activity = shadowOf(rule.activity)

        rule.onNodeWithText("📁 KLASÖR").performClick()
        val cancelled = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, cancelled.intent.action)
        // The picker result is delivered by hand, and a cancelled pick must load nothing.
        activity.receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null)
        rule.waitForIdle()
        rule.onNodeWithText("Birinci").assertDoesNotExist()

        rule.onNodeWithText("📁 KLASÖR").performClick()
        val picked = activity.nextStartedActivityForResult
        // An OK result carrying the stub's tree URI loads the folder.
        activity.receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(FolderDocumentsStub.treeUri()))
        // 2.wav has no title tag, and the wait is for a node with the text 2.
        rule.waitUntil(10_000) { shown("2") }
        val manager = MusicPlayerManager.getInstance(app)
        assertEquals("Birinci", manager.currentSong.value?.title)
        assertEquals("Grup", manager.currentSong.value?.artist)
        // The first file is current with its tags and its 1.0 s length in milliseconds.
        assertEquals(1000L, manager.currentSong.value?.duration)
    }
}
