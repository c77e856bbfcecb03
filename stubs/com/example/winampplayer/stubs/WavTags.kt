package com.example.winampplayer.stubs

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Stand-in for the device's metadata reader, used by the device stubs beside it: reads a WAV
 * file's length from its fmt and data chunks and its title, artist and album from the RIFF INFO
 * tags INAM, IART and IPRD. Other files read as untagged with no length.
 */
class WavTags(val title: String?, val artist: String?, val album: String?, val durationMs: Long) {
    companion object {
        fun read(file: File): WavTags {
            val data = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            if (data.remaining() < 12 || data.getInt(0) != 0x46464952 || data.getInt(8) != 0x45564157) {
                return WavTags(null, null, null, 0L)
            }
            val tags = mutableMapOf<String, String>()
            var byteRate = 0
            var dataSize = 0
            data.position(12)
            while (data.remaining() >= 8) {
                val id = chunkId(data)
                val size = data.int
                val start = data.position()
                when (id) {
                    "fmt " -> byteRate = data.getInt(start + 8)
                    "data" -> dataSize = size
                    "LIST" -> if (chunkId(data) == "INFO") {
                        while (data.position() + 8 <= start + size) {
                            val tag = chunkId(data)
                            val length = data.int
                            val bytes = ByteArray(length).also { data.get(it) }
                            tags[tag] = String(bytes, Charsets.UTF_8).trimEnd('\u0000')
                            if (length % 2 == 1) data.get()
                        }
                    }
                }
                data.position(minOf(data.limit(), start + size + size % 2))
            }
            val durationMs = if (byteRate > 0) dataSize * 1000L / byteRate else 0L
            return WavTags(tags["INAM"], tags["IART"], tags["IPRD"], durationMs)
        }

        private fun chunkId(data: ByteBuffer) = String(ByteArray(4).also { data.get(it) }, Charsets.US_ASCII)
    }
}
