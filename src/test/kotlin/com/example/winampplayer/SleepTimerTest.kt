/*
 * Tests the sleep timer directly on the MusicPlayerManager singleton and through its dialog.
 * advanceClock runs the main looper over simulated seconds, so a minute of timer passes instantly
 * and in a known order.
 */
package com.example.winampplayer

import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SleepTimerTest {
    @get:Rule
    val rule = mainActivityRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val manager get() = MusicPlayerManager.getInstance(app)

    private fun advanceClock(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @After
    fun releasePlayer() = manager.release()

    @Test
    fun timerPausesPlaybackAtZeroAndCancelLeavesItGoing() {
        // repeat ONE keeps the track going, so only the timer can pause it
        manager.toggleRepeat()
        manager.toggleRepeat()
        manager.setPlaylist(listOf(toneSong(tmp.root, 1, 1.0)), 0)
        // Cancelling right after a start must leave no pending pause: 61 s later, past the
        // 1-minute mark, the track still plays and nothing remains.
        manager.startSleepTimer(1)
        manager.cancelSleepTimer()
        advanceClock(61)
        assertTrue(manager.exoPlayer.playWhenReady)
        assertEquals(0L, manager.sleepTimerRemainingMs.value)

        manager.startSleepTimer(1)
        advanceClock(30)
        // Halfway through the 60 s timer about 30,000 ms remain; the ±500 ms band allows for
        // looper timing.
        assertTrue(manager.sleepTimerRemainingMs.value in 29_500L..30_500L)
        assertTrue(manager.exoPlayer.playWhenReady)
        // 30 + 31 = 61 s passes the minute, so playback pauses and the count reads 0.
        advanceClock(31)
        assertFalse(manager.exoPlayer.playWhenReady)
        assertEquals(0L, manager.sleepTimerRemainingMs.value)
    }

    @Test
    fun endOnTrackStopsAtTheEndOfTheCurrentTrack() {
        manager.setSleepTimerEndOnTrack(true)
        manager.setPlaylist(listOf(toneSong(tmp.root, 1, 0.5), toneSong(tmp.root, 2, 0.5)), 0)
        // With end-on-track set, zero minutes means stop when the current track ends, so playback
        // stops on song 1 instead of moving on.
        manager.startSleepTimer(0)
        assertTrue(idleUntil { manager.exoPlayer.playbackState == Player.STATE_ENDED && !manager.exoPlayer.playWhenReady })
        assertEquals(1L, manager.currentSong.value?.id)
    }

    @Test
    fun dialogChoicesReachTheManager() {
        rule.onNodeWithContentDescription("Uyku Zamanlayıcı").performClick()
        rule.onNodeWithText("Zamanlayıcıyı İptal Et").assertDoesNotExist()
        rule.onNodeWithText("15 dk").performClick()
        // 15 dk sets 15 × 60,000 = 900,000 ms, shown as 15:00.
        assertEquals(15 * 60_000L, manager.sleepTimerRemainingMs.value)
        rule.onNodeWithText("Kalan süre: 15:00").assertExists()
        // onNode demands a single match, so the end-on-track switch is the only toggleable node.
        rule.onNode(isToggleable()).performClick()
        assertTrue(manager.sleepTimerEndOnTrack.value)
        rule.onNodeWithText("Zamanlayıcıyı İptal Et").performClick()
        assertEquals(0L, manager.sleepTimerRemainingMs.value)
        rule.onNodeWithContentDescription("Close").performClick()
        // Close dismisses the dialog, so its choices leave the tree.
        rule.onNodeWithText("15 dk").assertDoesNotExist()
    }
}
