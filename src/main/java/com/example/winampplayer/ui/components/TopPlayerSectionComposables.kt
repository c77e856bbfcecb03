package com.example.winampplayer.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.winampplayer.theme.winampTextPrimary

/**
 * Sized at 16dp like NextIcon below. "Prev" is the label screen readers announce.
 */
@Composable
private fun PrevIcon() {
    Icon(
        imageVector = Icons.Default.SkipPrevious,
        contentDescription = "Prev",
        modifier = Modifier.size(16.dp),
        tint = winampTextPrimary
    )
}

/**
 * File-private, so it does not clash with the 32dp NextIcon in
 * FullScreenPlayerModalComposables.kt.
 */
@Composable
private fun NextIcon() {
    Icon(
        imageVector = Icons.Default.SkipNext,
        contentDescription = "Next",
        modifier = Modifier.size(16.dp),
        tint = winampTextPrimary
    )
}
