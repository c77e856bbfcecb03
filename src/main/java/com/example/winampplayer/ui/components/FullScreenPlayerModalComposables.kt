/*
 * Small private building blocks for a full-screen player and its video-export flow. They provide
 * icons for collapse, previous and next, and fixed labels for the title, the start-from-beginning
 * hint, the export, cancel, gallery and close buttons, and the progress and finished states. Each
 * draws one fixed element and takes no state or callbacks. The RowScope extensions can only be
 * called from inside a RowScope, such as a material3 Button's content lambda, which is where
 * button labels sit.
 */
package com.example.winampplayer.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.winampplayer.theme.WinampLcdAmber
import com.example.winampplayer.theme.WinampLcdCyan
import com.example.winampplayer.theme.WinampLcdGreen
import com.example.winampplayer.theme.WinampTextPrimary
import com.example.winampplayer.theme.WinampTextSecondary

/**
 * Drawn at 30.dp in amber, larger than the compact player's transport icons.
 */
@Composable
private fun CollapseIcon() {
    Icon(
        imageVector = Icons.Default.KeyboardArrowDown,
        contentDescription = "Collapse",
        modifier = Modifier.size(30.dp),
        tint = WinampLcdAmber
    )
}

/**
 * At 32.dp this is twice the size of the compact player's previous icon, and NextIcon below
 * matches it.
 */
@Composable
private fun PreviousIcon() {
    Icon(
        imageVector = Icons.Default.SkipPrevious,
        contentDescription = "Previous",
        modifier = Modifier.size(32.dp),
        tint = WinampTextPrimary
    )
}

@Composable
private fun NextIcon() {
    Icon(
        imageVector = Icons.Default.SkipNext,
        contentDescription = "Next",
        modifier = Modifier.size(32.dp),
        tint = WinampTextPrimary
    )
}

/**
 * Title of the video-maker section. It uses a color literal rather than a theme color, and
 * ExportingText uses the same literal.
 */
@Composable
private fun TikTokTitleText() {
    Text(
        text = "🎬 TikTok & Reels Video Üretici",
        color = Color(0xFFE580FF),
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace
    )
}

/**
 * Label telling the user that playback restarts from 00:00.
 */
@Composable
private fun RowScope.PlaybackStartText() {
    Text(
        text = "⏮️ Baştan (00:00)",
        color = WinampLcdCyan,
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace
    )
}

/**
 * White bold label for the button that produces and saves the video.
 */
@Composable
private fun RowScope.ExportButtonText() {
    Text(
        text = "VİDEOYU ÜRET VE KAYDET",
        color = Color.White,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace
    )
}

@Composable
private fun RowScope.CancelButtonText() {
    Text(
        text = "İptal",
        color = WinampTextSecondary,
        fontFamily = FontFamily.Monospace
    )
}

/**
 * The check icon has a null contentDescription, so accessibility services skip it and read only
 * the text beside it.
 */
@Composable
private fun ReadyRow() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = Icons.Default.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = WinampLcdGreen
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Video Üretildi! 🎉",
            color = WinampLcdGreen,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
}

/**
 * Tells the user where the finished video was saved; the folder path is written into the text
 * itself.
 */
@Composable
private fun DescriptionText() {
    Text(
        text = "Estetik TikTok / Reels videonuz seçilen arka plan görseli ile üretildi ve 'Movies/45MusicPlayer' klasörüne kaydedildi.",
        color = WinampTextPrimary,
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace
    )
}

/**
 * Black label, unlike the white export label, for the button that opens the video in the gallery.
 */
@Composable
private fun RowScope.GalleryButtonText() {
    Text(
        text = "VİDEOYU GALERİDE AÇ 🎬",
        color = Color.Black,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace
    )
}

@Composable
private fun RowScope.CloseButtonText() {
    Text(
        text = "Kapat",
        color = WinampTextSecondary,
        fontFamily = FontFamily.Monospace
    )
}

/**
 * Emits nothing, so calling it composes no UI.
 */
@Composable
private fun EmptyPlaceholder() {
}

/**
 * Progress label shown while the video exports, using the same color literal as the title.
 */
@Composable
private fun ExportingText() {
    Text(
        text = "🎬 Video Dışa Aktarılıyor...",
        color = Color(0xFFE580FF),
        fontFamily = FontFamily.Monospace
    )
}
