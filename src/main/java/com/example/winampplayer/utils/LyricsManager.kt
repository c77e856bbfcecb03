package com.example.winampplayer.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** One timed line of a song's lyrics; timeMs is when it starts. */
data class LyricsLine(val timeMs: Long, val text: String)

/**
 * Reads a song's lyrics from the .lrc file beside its audio file (same path and name). Only lines
 * with a [mm:ss.xx] time are kept, in time order; results are cached by song id.
 */
class LyricsManager {
    private val cache = mutableMapOf<Long, List<LyricsLine>>()

    // title, artist, album and durationSec name the song for a lyrics source; the .lrc file needs
    // only its path.
    suspend fun getLyricsForSong(
        id: Long,
        filePath: String,
        title: String,
        artist: String,
        album: String,
        durationSec: Int
    ): List<LyricsLine> = cache[id] ?: withContext(Dispatchers.IO) {
        val lrc = File(filePath.substringBeforeLast('.') + ".lrc")
        val lines = if (filePath.isNotEmpty() && lrc.isFile) parseLrc(lrc.readLines()) else emptyList()
        lines.also { cache[id] = it }
    }

    private fun parseLrc(lines: List<String>): List<LyricsLine> {
        val result = mutableListOf<LyricsLine>()
        for (line in lines) {
            // A line may carry several times: [00:12.00][01:30.50]text
            val times = TIME_TAG.findAll(line).toList()
            if (times.isEmpty()) continue
            val text = line.substring(times.last().range.last + 1).trim()
            for (tag in times) {
                val (min, sec, frac) = tag.destructured
                val fracMs = if (frac.isEmpty()) 0L else (frac + "00").take(3).toLong()
                result += LyricsLine(min.toLong() * 60_000 + sec.toLong() * 1000 + fracMs, text)
            }
        }
        return result.sortedBy { it.timeMs }
    }

    private companion object {
        val TIME_TAG = Regex("""\[(\d+):(\d{2})(?:[.:](\d{1,3}))?]""")
    }
}
