package com.example.winampplayer.model

/**
 * The full-screen player's visualizers; displayName is the short label on its switcher button.
 */
enum class VisualizerTheme(val displayName: String) {
    AVEE_PULSING_CIRCLE("ÇEMBER"),
    AVEE_NEON_WAVE("DALGA"),
    CYBERPUNK_RAIN("YAĞMUR"),
    AVEE_PILL_COLUMNS("SÜTUN"),
    WINAMP_BARS("BARLAR")
}
