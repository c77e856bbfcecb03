package com.example.winampplayer.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.example.winampplayer.theme.winampTextSecondary

/**
 * Private to this file, so it coexists with the EmptyPlaceholder in
 * FullScreenPlayerModalComposables.kt. It draws nothing.
 */
@Composable
private fun EmptyPlaceholder() {
}

@Composable
private fun CloseIcon() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Close",
        modifier = Modifier.size(20.dp),
        tint = winampTextSecondary
    )
}

@Composable
private fun RowScope.CancelTimerButtonText() {
    Text(
        text = "Zamanlayıcıyı İptal Et",
        color = Color(0xFFFF8888),
        fontFamily = FontFamily.Monospace
    )
}
