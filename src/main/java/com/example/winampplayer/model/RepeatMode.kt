package com.example.winampplayer.model

// toggleRepeat cycles OFF -> ALL -> ONE -> OFF
enum class RepeatMode {
    OFF,
    ONE,
    ALL
}
