package com.example.winampplayer.theme

import androidx.compose.ui.graphics.Color

// Classic Winamp UI Colors
val WinampBgDark = Color(0xFF101216) // Background
/**
 * Every value starts with alpha FF, so all colors are fully opaque; a lower first byte would let
 * content behind show through.
 */
val WinampSurface = Color(0xFF1B1E24) // Panel background
val WinampHeaderDark = Color(0xFF242831) // Titlebar background
val WinampBorder = Color(0xFF383E4C) // Border lines outline
val WinampLcdBg = Color(0xFF0A120B) // Black LCD screen
val WinampLcdGreen = Color(0xFF00FF41) // Classic Winamp green text
val WinampLcdAmber = Color(0xFFFFB000) // Classic Winamp amber 
val WinampLcdCyan = Color(0xFF00E5FF) // Alternative cyan
val WinampActiveRow = Color(0xFF13361E) // Selected track highlight
val WinampTextPrimary = Color(0xFFE2E7F0) // Primary text
val WinampTextSecondary = Color(0xFF8E99AD) // Secondary label
val WinampButtonBg = Color(0xFF2A2E38) // Transport button default color
val WinampButtonBorder = Color(0xFF4A5263) // Transport button edges
