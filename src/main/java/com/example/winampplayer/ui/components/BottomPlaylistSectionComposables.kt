package com.example.winampplayer.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.winampplayer.theme.winampLcdAmber
import com.example.winampplayer.theme.winampTextSecondary

/**
 * Plain Text with no state, so showing or hiding it for an empty query is left to the caller.
 */
@Composable
private fun SearchHintText() {
    Text(
        text = "Listede ara...",
        color = winampTextSecondary,
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace
    )
}

@Composable
private fun SearchIcon() {
    // "Search" is the label that accessibility services read out for this icon.
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = "Search",
        modifier = Modifier.size(14.dp),
        tint = winampLcdAmber
    )
}
