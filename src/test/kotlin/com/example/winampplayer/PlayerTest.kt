/*
 * Exercises MusicPlayerManager directly: track order under repeat and shuffle, seeking, the gain
 * applied to audio output, the spectrum, and restoring the last song. Short generated tones let
 * tracks end within a test. idleUntil waits on player state that changes only as the looper runs.
 * Each test releases the singleton so the next one starts clean.
 */
package com.example.winampplayer

import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.example.winampplayer.model.RepeatMode
import com.example.winampplayer.player.MusicPlayerManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val manager get() = MusicPlayerManager.getInstance(app)

    @After
    fun release() = manager.release()

    @Test
    fun nextPreviousAndTrackEndFollowShuffleAndRepeat() {
        val songs = listOf(toneSong(tmp.root, 1, 0.3), toneSong(tmp.root, 2, 0.3), toneSong(tmp.root, 3, 0.3))
        manager.setPlaylist(songs, 0)
        manager.skipToNext()
        assertEquals(2L, manager.currentSong.value?.id)
        // From song 2, two previous steps go to 1 and then to 3.
        manager.skipToPrevious()
        manager.skipToPrevious()
        assertEquals("previous wraps to the last", 3L, manager.currentSong.value?.id)
        // OFF: the last track's end stops
        assertTrue(idleUntil { manager.exoPlayer.playbackState == Player.STATE_ENDED && !manager.exoPlayer.playWhenReady })
        assertEquals(3L, manager.currentSong.value?.id)
        // ALL wraps around at the end
        manager.toggleRepeat()
        assertEquals(RepeatMode.ALL, manager.repeatMode.value)
        // Starting on the last track, index 2, makes its end the point where ALL must wrap to song
        // 1.
        manager.setPlaylist(songs, 2)
        assertTrue(idleUntil { manager.currentSong.value?.id == 1L })
        // ONE plays the same track again
        manager.toggleRepeat()
        assertTrue(manager.isRepeat.value)
        var ends = 0
        // Ends are counted as STATE_ENDED events, so two of them show the track really finished
        // and restarted while the id stayed 1.
        manager.exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) { if (playbackState == Player.STATE_ENDED) ends++ }
        })
        assertTrue(idleUntil { ends >= 2 })
        assertEquals(1L, manager.currentSong.value?.id)
        assertTrue(manager.exoPlayer.playWhenReady)
        manager.toggleRepeat()
        assertFalse(manager.isRepeat.value)
        // shuffle: the next song is another one
        manager.toggleShuffle()
        // Each of three skips must land on an id other than the current one.
        repeat(3) {
            val before = manager.currentSong.value?.id
            manager.skipToNext()
            assertNotEquals(before, manager.currentSong.value?.id)
        }
    }

    @Test
    fun seekMovesThePosition() {
        manager.setPlaylist(listOf(toneSong(tmp.root, 1, 3.0)), 0)
        manager.seekTo(2_000)
        assertTrue(idleUntil { manager.exoPlayer.currentPosition >= 2_000 })
        assertTrue(manager.currentPosition.value >= 2_000)
    }

    @Test
    fun volumeTimesBoostReachesTheOutput() {
        var peak = 0
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
            val samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            // The bytes are read as little-endian 16-bit samples, keeping the largest magnitude
            // seen.
            while (samples.remaining() >= 2) peak = maxOf(peak, abs(samples.short.toInt()))
        }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            manager.setVolume(0.5f)
            manager.setPlaylist(listOf(toneSong(tmp.root, 1, 0.5), toneSong(tmp.root, 2, 0.5)), 0)
            // Waiting until song 2 is current means all of song 1 has been written.
            assertTrue(idleUntil { manager.currentSong.value?.id == 2L })
            // Both ranges point at a tone peak near 12,000: 0.5 × 12,000 = 6,000 here, and 1 ×
            // 1.75 × 12,000 = 21,000 below, so the output gain is volume times boost.
            assertTrue("half volume: $peak", peak in 5_500..6_500)
            manager.setVolume(1f)
            manager.setVolumeBoost(1.75f)
            peak = 0
            manager.setPlaylist(listOf(toneSong(tmp.root, 3, 0.5)), 0)
            // Output arrives as it is written, so the wait ends only once boosted samples come
            // through.
            assertTrue(idleUntil { peak > 20_000 })
            assertTrue("175 %: $peak", peak in 20_500..21_500)
        } finally {
            // The listener is registered on ShadowAudioTrack itself, not an instance, so it is
            // removed even when an assertion fails.
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test
    fun spectrumFollowsThePlayedSound() {
        manager.setPlaylist(listOf(toneSong(tmp.root, 1, 2.0)), 0)
        assertTrue(idleUntil { manager.spectrumData.value.max() > 0.6f })
        // After a second of the freq = 0 tone every band must be under 0.1, so values left over
        // from the first song fail the check.
        manager.setPlaylist(listOf(toneSong(tmp.root, 2, 2.0, freq = 0)), 0)
        assertTrue(idleUntil { manager.exoPlayer.currentPosition > 1_000 })
        assertTrue(manager.spectrumData.value.contentToString(), manager.spectrumData.value.all { it < 0.1f })
    }

    @Test
    fun lastSongComesBackPausedAtItsPosition() {
        val songs = listOf(toneSong(tmp.root, 1, 3.0), toneSong(tmp.root, 2, 3.0))
        manager.setPlaylist(songs, 1)
        manager.seekTo(1_500)
        // Release must keep song 2 and 1,500 ms for restoreLastPlaybackState to read back.
        manager.release()
        manager.restoreLastPlaybackState(songs)
        assertEquals(2L, manager.currentSong.value?.id)
        // The position is known before the player is ready; the player then reaches READY paused
        // at the same 1,500 ms.
        assertEquals(1_500L, manager.currentPosition.value)
        assertTrue(idleUntil { manager.exoPlayer.playbackState == Player.STATE_READY })
        assertFalse(manager.isPlaying.value)
        assertEquals(1_500L, manager.exoPlayer.currentPosition)
    }
}
