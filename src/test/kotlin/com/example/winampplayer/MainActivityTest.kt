/*
 * Checks the first screen with nothing loaded: the empty-song title, the search field's hint and
 * the files button.
 */
package com.example.winampplayer

import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = mainActivityRule()

    @Test
    fun startShowsCompactPlayerAndPlaylist() {
        rule.onNodeWithText("PARÇA SEÇİLMEDİ").assertExists()
        rule.onNodeWithText("Listede ara...").assertExists()
        rule.onNodeWithText("📂 DOSYALAR").assertExists()
    }
}
