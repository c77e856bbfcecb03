/*
 * Opens the full-screen player from the compact player's button and checks that its controls
 * change the MusicPlayerManager singleton. The playlist is set straight on the manager before any
 * click, so the composed UI starts from that state. Releasing the manager after each test gives
 * the next test a fresh one.
 */
package com.example.winampplayer

import android.graphics.Bitmap
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.winampplayer.model.RepeatMode
import com.example.winampplayer.model.VisualizerTheme
import com.example.winampplayer.player.MusicPlayerManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class FullScreenPlayerTest {
    @get:Rule
    val rule = mainActivityRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val manager get() = MusicPlayerManager.getInstance(app)

    @After
    fun releasePlayer() = manager.release()

    @Test
    fun thumbnailOpensThePlayerWhoseControlsReachTheManagerAndTheArrowClosesIt() {
        // An 8×8 PNG gives both songs embedded art that the art-showing visualizers can display.
        val art = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val songs = (1L..2L).map { toneSong(tmp.root, it, 1.0, art = art) }
        // repeat ONE keeps the first track current
        manager.toggleRepeat()
        // Two toggles reach ONE, so the single Repeat tap near the end must move the cycle on to
        // OFF.
        manager.toggleRepeat()
        manager.setPlaylist(songs, 0)

        rule.onNodeWithContentDescription("Tam Ekran").performClick()
        rule.onNodeWithText("⚡ 45 MUSIC PLAYER").assertExists()
        // title and artist on the compact player's LCD and in the full-screen player
        rule.onAllNodesWithText("Parça 1").assertCountEquals(2)
        rule.onAllNodesWithText("Sanatçı 1").assertCountEquals(2)

        // the circle and the bars show the album art, the other three draw on their own
        for (theme in VisualizerTheme.values().reversed()) {
            rule.onNodeWithText(theme.displayName).performClick()
            val showsArt = theme == VisualizerTheme.AVEE_PULSING_CIRCLE || theme == VisualizerTheme.WINAMP_BARS
            if (showsArt) rule.onNodeWithContentDescription("Album Art").assertExists()
            else rule.onNodeWithContentDescription("Album Art").assertDoesNotExist()
        }

        // The 175% choice keeps the base volume at 1 and puts the extra into volumeBoost; the
        // label then switches to its boost form.
        rule.onNodeWithText("%175").performClick()
        assertEquals(1f, manager.volume.value)
        assertEquals(1.75f, manager.volumeBoost.value)
        rule.onNodeWithText("🔥 %175 (BOOST)").assertExists()

        rule.onNodeWithContentDescription("Sonraki").performClick()
        assertEquals(2L, manager.currentSong.value?.id)
        rule.onNodeWithContentDescription("Önceki").performClick()
        assertEquals(1L, manager.currentSong.value?.id)
        // More than one node carries the Play/Pause, Shuffle and Repeat descriptions, so onLast
        // picks the last one found.
        rule.onAllNodesWithContentDescription("Play/Pause").onLast().performClick()
        assertFalse(manager.exoPlayer.playWhenReady)
        rule.onAllNodesWithContentDescription("Shuffle").onLast().performClick()
        assertTrue(manager.isShuffle.value)
        rule.onAllNodesWithContentDescription("Repeat").onLast().performClick()
        assertEquals(RepeatMode.OFF, manager.repeatMode.value)

        rule.onNodeWithContentDescription("Küçült").performClick()
        // Küçült closes the full-screen player, so its heading leaves the tree.
        rule.onNodeWithText("⚡ 45 MUSIC PLAYER").assertDoesNotExist()
    }
}
