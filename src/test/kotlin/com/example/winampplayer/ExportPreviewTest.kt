package com.example.winampplayer

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

    private fun song(id: Long, lyrics: String?) =
        toneSong(tmp.root, id, 0.2).also { lyrics?.let { tmp.root.resolve("$id.lrc").writeText(it) } }

    private val lyricLine = hasText("♪", substring = true)

    // The lyrics load on the IO dispatcher; the dialog's composition moves with the test clock
    private fun awaitLyricLine(shown: Boolean) {
        repeat(50) {
            Thread.sleep(100)
            rule.waitForIdle()
            if (rule.onAllNodes(lyricLine).fetchSemanticsNodes().isNotEmpty() == shown) return
        }
        fail("lyric line shown: ${!shown}")
    }

    @After
    fun releasePlayer() = MusicPlayerManager.getInstance(ApplicationProvider.getApplicationContext()).release()

    @Test
    fun previewShowsALyricLineAndOAnCopiesThePosition() {
        val current = mutableStateOf<Song?>(null)
        rule.runOnUiThread {
            rule.activity.setContent {
                WinampPlayerTheme {
                    FullScreenPlayerModal(current.value, true, 42_000L, 200_000L, {}, {}, {}, {}, {}, {})
                }
            }
        }
        rule.waitForIdle()
        current.value = song(1, "[ar:Sanatçı]\n[00:05.00]Birinci satır\n[00:10.50]İkinci satır\n")
        awaitLyricLine(true)
        val shown = rule.onNode(lyricLine).fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.Text].single().text
        assertTrue(shown, shown in listOf("♪ Birinci satır", "♪ İkinci satır"))

        rule.onNodeWithText("Başlangıç: 00:00").assertExists()
        rule.onNodeWithText("▶️ O An (00:42)").performClick()
        rule.onNodeWithText("Başlangıç: 00:42").assertExists()
        rule.onNodeWithText("Bitiş: 01:12").assertExists()

        current.value = song(2, null)
        awaitLyricLine(false)
        rule.onNodeWithText("Parça 2").assertExists()
    }

    @Test
    fun lyricsAreTheTimedLinesInTimeOrder() {
        val lines = runBlocking {
            LyricsManager().getLyricsForSong(
                3, song(3, "[00:20.5]Sonra\nzamansız satır\n[00:01.25][00:30]Nakarat\n[ti:Başlık]\n").filePath,
                "Parça 3", "Sanatçı 3", "Albüm", 0
            )
        }
        assertEquals(listOf(LyricsLine(1_250, "Nakarat"), LyricsLine(20_500, "Sonra"), LyricsLine(30_000, "Nakarat")), lines)
    }
}
