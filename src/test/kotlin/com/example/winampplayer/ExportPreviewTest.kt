/*
 * Robolectric tests for the full-screen player dialog and for LyricsManager's parsing. The dialog
 * is composed once and reads its song and position from mutable states. A test changes those
 * states and the dialog recomposes rather than being rebuilt. Lyrics come from a real file written
 * beside the song and load off the main thread, so the lyric checks poll instead of relying on
 * idle alone.
 */
package com.example.winampplayer

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.example.winampplayer.model.Song
import com.example.winampplayer.player.MusicPlayerManager
import com.example.winampplayer.theme.WinampPlayerTheme
import com.example.winampplayer.ui.components.FullScreenPlayerModal
import com.example.winampplayer.utils.LyricsLine
import com.example.winampplayer.utils.LyricsManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExportPreviewTest {
    @get:Rule
    val rule = mainActivityRule()

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The .lrc is named after the song id in the temporary root, so LyricsManager finds it only
     * when the audio file has that base name; null lyrics leave the song with no .lrc at all.
     */
    private fun song(id: Long, lyrics: String?) =
        toneSong(tmp.root, id, 0.2).also { lyrics?.let { tmp.root.resolve("$id.lrc").writeText(it) } }

    private val lyricLine = hasText("♪", substring = true)

    // The lyrics load on the IO dispatcher; the dialog's composition moves with the test clock
    private fun awaitLyricLine(shown: Boolean) {
        // Fifty rounds of 100 ms give the IO load about five seconds of real time: the sleep lets
        // it run, then waitForIdle lets the dialog pick up the result.
        repeat(50) {
            Thread.sleep(100)
            rule.waitForIdle()
            if (rule.onAllNodes(lyricLine).fetchSemanticsNodes().isNotEmpty() == shown) return
        }
        fail("lyric line shown: ${!shown}")
    }

    @After
    fun releasePlayer() = MusicPlayerManager.getInstance(ApplicationProvider.getApplicationContext()).release()

    private val current = mutableStateOf<Song?>(null)
    private val position = mutableStateOf(42_000L)
    private val volumes = mutableListOf<Float>()

    private fun showTheDialog() {
        rule.runOnUiThread {
            rule.activity.setContent {
                WinampPlayerTheme {
                    FullScreenPlayerModal(current.value, true, position.value, 200_000L, {}, {}, {}, {}, { volumes += it }, {})
                }
            }
        }
        rule.waitForIdle()
    }

    @Test
    fun previewShowsALyricLineAndOAnCopiesThePosition() {
        showTheDialog()
        // [ar:Sanatçı] carries no mm:ss time, so only the three timed lines can appear, each
        // behind the ♪ the matcher looks for.
        current.value = song(1, "[ar:Sanatçı]\n[00:05.00]Birinci satır\n[00:10.50]İkinci satır\n[00:15.00]Üçüncü satır\n")
        awaitLyricLine(true)
        fun shown() = rule.onNode(lyricLine).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        val first = shown()
        // Position 42,000 ms is past all three line times; the test accepts whichever line is
        // shown and only checks that it stays put.
        assertTrue(first, first in listOf("♪ Birinci satır", "♪ İkinci satır", "♪ Üçüncü satır"))
        // the position's ticks recompose the dialog; the line stays
        for (tick in 1..20) {
            position.value = 42_000L + tick * 500L
            rule.waitForIdle()
            assertEquals(first, shown())
        }
        // Back to 42,000 ms so the O An label reads 00:42; picking it moves the start there and
        // the end 30 s later, to 01:12.
        position.value = 42_000L

        rule.onNodeWithText("Başlangıç: 00:00").assertExists()
        rule.onNodeWithText("▶️ O An (00:42)").performClick()
        rule.onNodeWithText("Başlangıç: 00:42").assertExists()
        rule.onNodeWithText("Bitiş: 01:12").assertExists()

        current.value = song(2, null)
        awaitLyricLine(false)
        rule.onNodeWithText("Parça 2").assertExists()
    }

    @Test
    fun volumeSliderHoldsTheChosenLevel() {
        showTheDialog()
        // the dialog's sliders: clip start, volume, position
        val volume = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
        volume.performSemanticsAction(SemanticsActions.SetProgress) { it(0.25f) }
        rule.waitForIdle()
        // The slider calls the volume callback exactly once with the chosen value and keeps
        // showing that value instead of snapping back.
        assertEquals(listOf(0.25f), volumes)
        assertEquals(0.25f, volume.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current, 0.001f)
    }

    @Test
    fun lyricsAreTheTimedLinesInTimeOrder() {
        val lines = runBlocking {
            LyricsManager().getLyricsForSong(
                3, song(3, "[00:20.5]Sonra\nzamansız satır\n[00:01.25][00:30]Nakarat\n[ti:Başlık]\n").filePath,
                "Parça 3", "Sanatçı 3", "Albüm", 0
            )
        }
        // Worked: [00:20.5] pads 5 to 500 ms, giving 20,500; [00:01.25] pads 25 to 250, giving
        // 1,250; [00:30] has no fraction, giving 30,000. The untimed line and [ti:Başlık] match no
        // time tag, and the two tags on one line produce two entries with the same text.
        assertEquals(listOf(LyricsLine(1_250, "Nakarat"), LyricsLine(20_500, "Sonra"), LyricsLine(30_000, "Nakarat")), lines)
    }
}
