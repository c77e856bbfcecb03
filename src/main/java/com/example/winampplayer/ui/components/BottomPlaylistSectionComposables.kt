/*
 * Renders the playlist panel from state the caller holds: every value shown, including the search
 * text, comes in as a parameter, and every user action goes out through a callback, so nothing
 * here stores state. The search text is a controlled value that changes on screen only after
 * onQueryChange updates searchQuery. Below the search row one of three states shows, checked in
 * order: loading, an empty list, or the scrolling song rows. Rows are numbered by their place in
 * filteredSongs and highlighted by comparing each song with currentSong. Small private composables
 * draw the buttons, the hint, the icon and the status message.
 */
package com.example.winampplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.winampplayer.model.Song
import com.example.winampplayer.theme.WinampActiveRow
import com.example.winampplayer.theme.WinampBorder
import com.example.winampplayer.theme.WinampButtonBg
import com.example.winampplayer.theme.WinampButtonBorder
import com.example.winampplayer.theme.WinampLcdAmber
import com.example.winampplayer.theme.WinampLcdBg
import com.example.winampplayer.theme.WinampLcdCyan
import com.example.winampplayer.theme.WinampLcdGreen
import com.example.winampplayer.theme.WinampSurface
import com.example.winampplayer.theme.WinampTextPrimary
import com.example.winampplayer.theme.WinampTextSecondary

/**
 * The playlist: a search field, buttons that scan the device or load a folder, and a row per song
 * (title, artist, length), the current song's row highlighted.
 */
@Composable
fun BottomPlaylistSection(
    modifier: Modifier = Modifier,
    filteredSongs: List<Song>,
    currentSong: Song?,
    isPlaying: Boolean,
    searchQuery: String,
    isLoading: Boolean,
    onSongClick: (Song) -> Unit,
    onQueryChange: (String) -> Unit,
    onFilesLoadClick: () -> Unit,
    onFolderLoadClick: () -> Unit
) {
    // The caller's modifier comes first, so its size and placement apply outside the panel's own
    // background, border and padding.
    Column(
        modifier = modifier
            .background(WinampSurface, RoundedCornerShape(4.dp))
            .border(1.dp, WinampBorder, RoundedCornerShape(4.dp))
            .padding(6.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the field whatever width the two buttons leave. The field keeps no
            // text of its own: it shows searchQuery, so typed characters appear only once the
            // caller passes the new query back through onQueryChange.
            BasicTextField(
                value = searchQuery,
                onValueChange = onQueryChange,
                modifier = Modifier.weight(1f),
                singleLine = true,
                textStyle = TextStyle(color = WinampLcdGreen, fontSize = 11.sp, fontFamily = FontFamily.Monospace),
                cursorBrush = SolidColor(WinampLcdGreen),
                decorationBox = { innerTextField ->
                    Row(
                        modifier = Modifier
                            .background(WinampLcdBg, RoundedCornerShape(3.dp))
                            .border(1.dp, WinampButtonBorder, RoundedCornerShape(3.dp))
                            .padding(horizontal = 6.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        SearchIcon()
                        Spacer(modifier = Modifier.width(4.dp))
                        // The Box stacks the hint and the real text field at the same spot. The
                        // hint is composed only while the query is empty, so it disappears with
                        // the first typed character.
                        Box {
                            if (searchQuery.isEmpty()) SearchHintText()
                            innerTextField()
                        }
                    }
                }
            )
            // Both buttons only forward the tap; choosing and loading songs happens in the
            // callbacks.
            PlaylistButton("📂 DOSYALAR", onFilesLoadClick)
            PlaylistButton("📁 KLASÖR", onFolderLoadClick)
        }

        Spacer(modifier = Modifier.height(4.dp))

        // Order matters: isLoading is checked first, so a loading state hides both the empty
        // message and any songs already in the list.
        when {
            isLoading -> PlaylistMessage("Yükleniyor...")
            filteredSongs.isEmpty() -> PlaylistMessage("Liste boş: DOSYALAR ya da KLASÖR ile şarkı yükleyin")
            else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                // index is the position in filteredSongs, not in the whole library, so a search
                // renumbers the matching rows from 1. The LazyColumn's fillMaxSize takes the
                // height left under the search row, so the caller's modifier has to give the panel
                // a bounded height.
                itemsIndexed(filteredSongs) { index, song ->
                    val isCurrent = song == currentSong
                    // isCurrent relies on Song's equals, so which rows light up depends on how
                    // Song defines equality. Because clickable comes before padding, the whole
                    // padded row takes taps.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (isCurrent) WinampActiveRow else WinampSurface)
                            .clickable { onSongClick(song) }
                            .padding(horizontal = 4.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The fixed 28.dp column keeps titles aligned whatever the marker is. The
                        // play arrow replaces the number only when this row is current and
                        // playing, so a paused current song shows its number in green; for
                        // example, the third row paused reads "3.".
                        Text(
                            text = if (isCurrent && isPlaying) "▶" else "${index + 1}.",
                            color = if (isCurrent) WinampLcdGreen else WinampTextSecondary,
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.width(28.dp)
                        )
                        // weight(1f) lets title and artist take the width between the marker and
                        // the duration. maxLines = 1 with Ellipsis truncates long names instead of
                        // growing the row.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = song.title,
                                color = if (isCurrent) WinampLcdGreen else WinampTextPrimary,
                                fontSize = 12.sp,
                                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                                fontFamily = FontFamily.Monospace,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                text = song.artist,
                                color = WinampLcdAmber,
                                fontSize = 10.sp,
                                fontFamily = FontFamily.Monospace,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // formatTime from TopPlayerSectionComposables turns song.duration in
                        // milliseconds into mm:ss, so 245_000 becomes "04:05".
                        Text(formatTime(song.duration), color = WinampLcdCyan, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }
    }
}

/**
 * A bordered box that acts as a button. The whole padded box is the tap area because clickable
 * comes before padding.
 */
@Composable
private fun PlaylistButton(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .background(WinampButtonBg, RoundedCornerShape(3.dp))
            .border(1.dp, WinampButtonBorder, RoundedCornerShape(3.dp))
            .clickable { onClick() }
            .padding(horizontal = 6.dp, vertical = 5.dp)
    ) {
        Text(label, color = WinampLcdCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}

/**
 * Status line that replaces the list in the loading and empty states.
 */
@Composable
private fun PlaylistMessage(text: String) {
    Text(text, color = WinampTextSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(8.dp))
}

/**
 * Placeholder drawn behind the search field's text while the query is empty.
 */
@Composable
private fun SearchHintText() {
    Text(
        text = "Listede ara...",
        color = WinampTextSecondary,
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace
    )
}

/**
 * A 14.dp amber magnifier at the left of the search field's decoration box.
 */
@Composable
private fun SearchIcon() {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = "Search",
        modifier = Modifier.size(14.dp),
        tint = WinampLcdAmber
    )
}
