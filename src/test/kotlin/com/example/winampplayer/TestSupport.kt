package com.example.winampplayer

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.winampplayer.model.Song
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

/** A 16-bit mono PCM WAV: [seconds] of a [freq] Hz tone (0 for silence), with RIFF INFO tags. */
fun writeWav(file: File, seconds: Double, freq: Int = 440, title: String? = null, artist: String? = null, album: String? = null, rate: Int = 8000): File {
    val samples = (rate * seconds).toInt()
    val tags = listOfNotNull(title?.let { "INAM" to it }, artist?.let { "IART" to it }, album?.let { "IPRD" to it })
        .map { (id, v) -> id to (v.toByteArray() + 0).let { if (it.size % 2 == 1) it + 0 else it } }
    val infoSize = 4 + tags.sumOf { 8 + it.second.size }
    RandomAccessFile(file, "rw").use { f ->
        fun le32(v: Int) = f.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
        fun le16(v: Int) = f.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        f.setLength(0)
        f.writeBytes("RIFF"); le32(36 + 8 + infoSize + samples * 2); f.writeBytes("WAVE")
        f.writeBytes("fmt "); le32(16); le16(1); le16(1); le32(rate); le32(rate * 2); le16(2); le16(16)
        f.writeBytes("LIST"); le32(infoSize); f.writeBytes("INFO")
        for ((id, bytes) in tags) { f.writeBytes(id); le32(bytes.size); f.write(bytes) }
        f.writeBytes("data"); le32(samples * 2)
        val buf = ByteArray(samples * 2)
        for (i in 0 until samples) {
            val s = (sin(2 * PI * freq * i / rate) * 12000).toInt()
            buf[2 * i] = s.toByte(); buf[2 * i + 1] = (s shr 8).toByte()
        }
        f.write(buf)
    }
    return file
}

/** Song [id]: a WAV tone written in [dir], opened by the player through its file uri. */
fun toneSong(dir: File, id: Long, seconds: Double, freq: Int = 440, art: ByteArray? = null): Song {
    val file = writeWav(dir.resolve("$id.wav"), seconds, freq)
    return Song(id, "Parça $id", "Sanatçı $id", "Albüm", (seconds * 1000).toLong(), Uri.fromFile(file), file.path, embeddedArtBytes = art)
}

/**
 * Moves Robolectric's main looper on in small steps, while the player's and the IO dispatcher's
 * real threads run, until [done] holds or [timeoutMs] of wall time pass; returns [done].
 */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
    return done()
}

/**
 * The compose rule over MainActivity, with the screen's coroutines on a standard test dispatcher
 * that the main looper runs whenever it idles: a flow set on another thread (the player's
 * spectrum, the exporter's progress) resumes them on the main thread. On the rule's default
 * unconfined dispatcher they resume on that thread, which then can run the rule's next frame,
 * recomposing and measuring the screen beside the main thread.
 */
@OptIn(ExperimentalTestApi::class)
fun mainActivityRule() = StandardTestDispatcher().let { screen ->
    Looper.getMainLooper().queue.addIdleHandler { screen.scheduler.runCurrent(); true }
    createAndroidComposeRule<MainActivity>(screen)
}
