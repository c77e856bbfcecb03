/*
 * Exports a song clip to a 720x1280 MP4 that is added to the media store. generateMusicShort moves
 * the work to Dispatchers.Default. export decodes the clip to PCM and loads a cover bitmap,
 * inserts a pending media-store row, and runs writeVideo through a MediaMuxer on that row's file
 * descriptor. writeVideo first encodes all the audio to AAC in memory. It then draws each frame
 * from the spectrum at that frame's time, converts the frame to NV12 and feeds the AVC encoder.
 * The muxer starts only when the video encoder reports its format, and all the audio is written at
 * that point. The Paint field is rewritten on every frame and is shared by all exports on one
 * instance.
 */
package com.example.winampplayer.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.ui.graphics.toArgb
import com.example.winampplayer.model.Song
import com.example.winampplayer.player.SPECTRUM_BANDS
import com.example.winampplayer.player.computeSpectrum
import com.example.winampplayer.theme.WinampBgDark
import com.example.winampplayer.theme.WinampLcdAmber
import com.example.winampplayer.theme.WinampLcdGreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.ContinuationInterceptor

/**
 * Renders a vertical (9:16) MP4 of a song clip: the cover, the title and artist, and spectrum bars
 * computed from the clip's own audio, with that audio as its sound (H.264 + AAC). The video is
 * published in Movies/45 Videos through the media store.
 */
class VideoExporter(private val context: Context) {

    /**
     * Exports [durationSec] seconds from [startTimeMs], cut at the song's end. [onProgress] runs
     * from 0 to 1 as frames are written. Returns the video's content uri, or null on failure, in
     * which case no file is left behind.
     */
    suspend fun generateMusicShort(
        song: Song,
        durationSec: Int,
        startTimeMs: Long,
        customBackgroundUri: Uri?,
        onProgress: (Float) -> Unit
    ): Uri? {
        // Progress is reported on the caller's dispatcher, where its UI state lives
        val callerDispatcher = currentCoroutineContext()[ContinuationInterceptor] ?: Dispatchers.Main
        // Decoding, encoding and pixel conversion all run on Default, and only the progress
        // callback hops back.
        return withContext(Dispatchers.Default) {
            export(song, durationSec, startTimeMs, customBackgroundUri) { progress ->
                withContext(callerDispatcher) { onProgress(progress) }
            }
        }
    }

    /**
     * Decoding and cover loading happen before the media-store insert, so a failure in them leaves
     * no row to delete. Any exception after the insert deletes the row.
     */
    private suspend fun export(
        song: Song,
        durationSec: Int,
        startTimeMs: Long,
        customBackgroundUri: Uri?,
        onProgress: suspend (Float) -> Unit
    ): Uri? {
        val resolver = context.contentResolver
        var videoUri: Uri? = null
        try {
            // durationSec is widened to Long before multiplying, so long clips cannot overflow Int
            // milliseconds.
            val clip = decodeClip(song, startTimeMs, durationSec * 1000L)
            val cover = loadCover(song, customBackgroundUri)
            val values = ContentValues().apply {
                // Each run of characters other than ASCII letters and digits becomes one
                // underscore, so "Hey Jude!" gives "Hey_Jude_". The current millis keep repeated
                // exports of one song apart.
                put(MediaStore.Video.Media.DISPLAY_NAME, "45_${song.title.replace(Regex("[^A-Za-z0-9]+"), "_")}_${System.currentTimeMillis()}.mp4")
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/45 Videos")
                // A pending item is hidden from other apps until IS_PENDING is set back to 0 after
                // the muxer finishes.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("media store refused the video")
            // A null descriptor throws here, and the catch below turns it into null with the row
            // deleted.
            resolver.openFileDescriptor(videoUri, "w")!!.use { pfd ->
                val muxer = MediaMuxer(pfd.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                // stop runs only when writeVideo returns normally. release runs either way, so the
                // muxer is freed on failure too.
                try {
                    writeVideo(muxer, clip, song, cover, onProgress)
                    muxer.stop()
                } finally {
                    muxer.release()
                }
            }
            // Clearing IS_PENDING publishes the finished video.
            resolver.update(videoUri, ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null)
            return videoUri
        } catch (e: Exception) {
            android.util.Log.e("VideoExporter", "Export failed", e)
            // Removes the half-written row, so a failed export leaves no visible file.
            videoUri?.let { resolver.delete(it, null, null) }
            return null
        }
    }

    /** 16-bit interleaved PCM of the clip, with its sample rate and channel count. */
    private class Clip(val pcm: ShortArray, val sampleRate: Int, val channels: Int) {
        /**
         * One frame is one sample per channel. For example, 88200 shorts of stereo audio make
         * 44100 frames.
         */
        val frameCount get() = pcm.size / channels
        /**
         * 44100 frames at 44100 Hz give 1,000,000 µs. The multiply comes before the divide, so
         * whole-second rounding does not lose precision.
         */
        val durationUs get() = frameCount * 1_000_000L / sampleRate
    }

    // Reads the clip's audio with MediaExtractor, decoding it with MediaCodec unless it is raw PCM.
    private fun decodeClip(song: Song, startMs: Long, lengthMs: Long): Clip {
        // Released in the finally at the end of the method, whatever path is taken.
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, song.uri, null)
            // Takes the first track whose MIME type starts with "audio/". A file without one
            // throws, and the export fails.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IOException("no audio track")
            val format = extractor.getTrackFormat(track)
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            // These are vars because the decoder's real output format can replace them. keep reads
            // them on every call.
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            extractor.selectTrack(track)
            // Seeking to the previous sync point can land before startMs, so the earliest decoded
            // bytes may need trimming in keep.
            extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            var endUs = (startMs + lengthMs) * 1000
            // When the song's duration is known (positive), the clip is cut at the song's end.
            // Otherwise the requested end stands.
            if (song.duration > 0) endUs = minOf(endUs, song.duration * 1000)
            val out = java.io.ByteArrayOutputStream()
            // Keeps the decoded bytes from startMs to endUs, by each buffer's time
            fun keep(buffer: ByteBuffer, timeUs: Long) {
                // For 44.1 kHz stereo this is 44100*2*2/1e6 = 0.1764 bytes per µs.
                val bytesPerUs = sampleRate * channels * 2 / 1_000_000.0
                // Bytes that fall before startMs are skipped. A buffer starting 10 ms early skips
                // 10000*0.1764 = 1764 bytes, rounded down to whole frames (1764/4*4 = 1764), so
                // the channels stay aligned.
                val skip = ((startMs * 1000 - timeUs).coerceAtLeast(0) * bytesPerUs).toInt() / (2 * channels) * (2 * channels)
                // This is the byte offset in the buffer where endUs falls, also rounded down to
                // whole frames. It is negative when the buffer starts past the end.
                val take = ((endUs - timeUs) * bytesPerUs).toInt() / (2 * channels) * (2 * channels)
                // A buffer wholly before the start or after the end writes nothing.
                if (take <= skip) return
                val bytes = ByteArray(buffer.remaining())
                buffer.get(bytes)
                // Both bounds are clamped to the buffer, and the length never goes below 0.
                out.write(bytes, minOf(skip, bytes.size), (minOf(take, bytes.size) - skip).coerceAtLeast(0))
            }
            // A 1 MiB scratch buffer, used only for raw PCM reads.
            val buffer = ByteBuffer.allocate(1 shl 20)
            if (mime == MediaFormat.MIMETYPE_AUDIO_RAW) {
                // Raw PCM: a buffer's time follows from the bytes before it
                var timeUs = extractor.sampleTime.coerceAtLeast(0L)
                while (timeUs < endUs) {
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    buffer.position(0).limit(size)
                    keep(buffer, timeUs)
                    // Advances by bytes divided by bytes per second. For example, 17640 bytes of
                    // 44.1 kHz stereo 16-bit audio is 17640*1e6/176400 = 100000 µs.
                    timeUs += size * 1_000_000L / (sampleRate * channels * 2)
                    if (!extractor.advance()) break
                }
            } else {
                // Input is fed until end of stream is queued, and output is drained until the
                // decoder echoes the end-of-stream flag.
                val decoder = MediaCodec.createDecoderByType(mime)
                try {
                    decoder.configure(format, null, null, 0)
                    decoder.start()
                    val info = MediaCodec.BufferInfo()
                    var inputDone = false
                    while (true) {
                        if (!inputDone) {
                            val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                            if (index >= 0) {
                                val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                                // End of stream is sent at end of file, or once the next sample
                                // starts at or after endUs, so nothing past the clip is decoded.
                                if (size < 0 || extractor.sampleTime >= endUs) {
                                    decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    inputDone = true
                                } else {
                                    // sampleTime is read before advance, so the timestamp belongs
                                    // to the data just read.
                                    decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                                    extractor.advance()
                                }
                            }
                        }
                        val index = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // The decoder's actual PCM rate and channel count replace the track's
                            // values for the later keep calls and the Clip.
                            sampleRate = decoder.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            channels = decoder.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        } else if (index >= 0) {
                            val data = decoder.getOutputBuffer(index)!!
                            // Narrows the buffer to the valid region so keep measures only real
                            // samples.
                            data.position(info.offset).limit(info.offset + info.size)
                            keep(data, info.presentationTimeUs)
                            // keep has already copied the bytes, so the buffer can go back to the
                            // codec.
                            decoder.releaseOutputBuffer(index, false)
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                        }
                    }
                } finally {
                    decoder.release()
                }
            }
            // The collected bytes are read as 16-bit little-endian samples.
            val bytes = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            val pcm = ShortArray(bytes.remaining()).also { bytes.get(it) }
            // Less than one whole frame counts as a failure, which export turns into null.
            if (pcm.size < channels) throw IOException("the clip has no audio")
            return Clip(pcm, sampleRate, channels)
        } finally {
            extractor.release()
        }
    }

    // The picked image, else the song's embedded art, else its album art; null leaves the plain
    // dark background
    private fun loadCover(song: Song, customBackgroundUri: Uri?): Bitmap? {
        // An unreadable uri or an undecodable image gives null, so the next source is tried.
        fun fromUri(uri: Uri?): Bitmap? = try {
            uri?.let { context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }
        } catch (_: Exception) {
            null
        }
        // The same order as the preview, so the export matches what the user saw.
        return fromUri(customBackgroundUri)
            ?: song.embeddedArtBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            ?: fromUri(song.albumArtUri)
    }

    /**
     * Audio is encoded first because every muxer track must be added before start, and the AAC
     * format is known only after encoding.
     */
    private suspend fun writeVideo(muxer: MediaMuxer, clip: Clip, song: Song, cover: Bitmap?, onProgress: suspend (Float) -> Unit) {
        val audio = encodeAudio(clip)
        val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        try {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT).apply {
                // The semi-planar YUV 4:2:0 layout matches what toNv12 writes.
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                setInteger(MediaFormat.KEY_BIT_RATE, 4_000_000)
                setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
                // One key frame per second.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            // A 15 s clip gives 15,000,000*30/1e6 = 450 frames. There is at least one, so a very
            // short clip still gets a frame.
            val totalFrames = (clip.durationUs * FPS / 1_000_000L).toInt().coerceAtLeast(1)
            // The bitmap, pixel array and NV12 buffer are reused for every frame. The NV12 buffer
            // is 720*1280*3/2 = 1,382,400 bytes.
            val frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
            val argb = IntArray(WIDTH * HEIGHT)
            val nv12 = ByteArray(WIDTH * HEIGHT * 3 / 2)
            val info = MediaCodec.BufferInfo()
            var videoTrack = -1
            var nextFrame = 0
            var inputDone = false
            while (true) {
                if (!inputDone) {
                    val index = encoder.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        // Frame 45 is at 45*1e6/30 = 1,500,000 µs.
                        val timeUs = nextFrame * 1_000_000L / FPS
                        // After the last frame, an empty end-of-stream buffer carries the next
                        // timestamp.
                        if (nextFrame == totalFrames) {
                            encoder.queueInputBuffer(index, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            // drawFrame repaints the whole bitmap, so nothing is left over from
                            // the previous frame.
                            drawFrame(Canvas(frame), song, cover, spectrumAt(clip, timeUs))
                            frame.getPixels(argb, 0, WIDTH, 0, 0, WIDTH, HEIGHT)
                            toNv12(argb, nv12)
                            val input = encoder.getInputBuffer(index)!!
                            input.clear()
                            // Copies no more than the input buffer can hold.
                            input.put(nv12, 0, minOf(nv12.size, input.remaining()))
                            encoder.queueInputBuffer(index, 0, input.position(), timeUs, 0)
                            nextFrame++
                            onProgress(nextFrame.toFloat() / totalFrames)
                        }
                    }
                }
                val index = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // This happens once per encode. Video is added, then audio, then the muxer
                    // starts, and the whole audio track is written before the first video sample.
                    videoTrack = muxer.addTrack(encoder.outputFormat)
                    val audioTrack = muxer.addTrack(audio.format)
                    muxer.start()
                    for ((data, sampleInfo) in audio.samples) muxer.writeSampleData(audioTrack, ByteBuffer.wrap(data), sampleInfo)
                } else if (index >= 0) {
                    val data = encoder.getOutputBuffer(index)!!
                    // Codec-config buffers are skipped because their data reaches the muxer
                    // through the output format. Empty buffers are skipped too.
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        // A failed check throws, and export catches it and deletes the row.
                        check(videoTrack >= 0) { "video data before its format" }
                        data.position(info.offset).limit(info.offset + info.size)
                        muxer.writeSampleData(videoTrack, data, info)
                    }
                    encoder.releaseOutputBuffer(index, false)
                    // The loop ends when the encoder echoes end of stream.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
        } finally {
            encoder.release()
        }
    }

    /**
     * Holds copies of the encoded frames, because the codec reuses its output buffers.
     */
    private class EncodedAudio(val format: MediaFormat, val samples: List<Pair<ByteArray, MediaCodec.BufferInfo>>)

    // AAC of the whole clip, kept in memory until the muxer starts
    private fun encodeAudio(clip: Clip): EncodedAudio {
        /**
         * AAC-LC at 128 kbps with the clip's own sample rate and channel count.
         */
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, clip.sampleRate, clip.channels).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
        }
        val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            val samples = mutableListOf<Pair<ByteArray, MediaCodec.BufferInfo>>()
            // Starts as the requested format and is replaced by the encoder's output format, which
            // carries the codec-specific data the muxer needs.
            var outputFormat = format
            val info = MediaCodec.BufferInfo()
            var offset = 0
            var inputDone = false
            while (true) {
                if (!inputDone) {
                    val index = encoder.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        val input = encoder.getInputBuffer(index)!!.apply { clear() }.order(ByteOrder.LITTLE_ENDIAN)
                        // offset counts shorts, so dividing by channels gives frames. For stereo
                        // 44.1 kHz, offset 88200 is 44100 frames, or 1,000,000 µs.
                        val timeUs = offset / clip.channels * 1_000_000L / clip.sampleRate
                        // Whole frames that fit the buffer, capped by what is left. For example,
                        // 8192 bytes of stereo space holds 4096 shorts, or 2048 frames.
                        val count = minOf(input.remaining() / 2 / clip.channels * clip.channels, clip.pcm.size - offset)
                        // Once all the PCM is queued, an empty end-of-stream buffer carries the
                        // next timestamp.
                        if (count <= 0) {
                            encoder.queueInputBuffer(index, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            // The short view takes the little-endian order set above, and the size
                            // queued is count*2 bytes.
                            input.asShortBuffer().put(clip.pcm, offset, count)
                            encoder.queueInputBuffer(index, 0, count * 2, timeUs, 0)
                            offset += count
                        }
                    }
                }
                val index = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outputFormat = encoder.outputFormat
                } else if (index >= 0) {
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        val data = encoder.getOutputBuffer(index)!!
                        data.position(info.offset).limit(info.offset + info.size)
                        // The BufferInfo is copied with offset 0, because the bytes go into their
                        // own array and info is reused on the next dequeue.
                        val copy = MediaCodec.BufferInfo().apply { set(0, info.size, info.presentationTimeUs, info.flags) }
                        samples += ByteArray(info.size).also { data.get(it) } to copy
                    }
                    encoder.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            return EncodedAudio(outputFormat, samples)
        } finally {
            encoder.release()
        }
    }

    // The spectrum of the clip's audio from timeUs on, silence past its end
    private fun spectrumAt(clip: Clip, timeUs: Long): FloatArray {
        // Converts time to a frame index. At 44100 Hz, 1,500,000 µs is frame 66150.
        val first = (timeUs * clip.sampleRate / 1_000_000L).toInt()
        // Past the clip's end this returns all zero bands.
        if (first >= clip.frameCount) return FloatArray(SPECTRUM_BANDS)
        // Takes FFT_SIZE mono frames starting at the frame's time. The channels are averaged and
        // scaled by 32768 into [-1, 1), and frames past the end are 0.
        val window = FloatArray(FFT_SIZE) { i ->
            val frame = first + i
            if (frame >= clip.frameCount) 0f
            else (0 until clip.channels).sumOf { clip.pcm[frame * clip.channels + it].toInt() } / (32768f * clip.channels)
        }
        return computeSpectrum(window, clip.sampleRate)
    }

    private fun drawFrame(canvas: Canvas, song: Song, cover: Bitmap?, spectrum: FloatArray) {
        canvas.drawColor(BACKGROUND)
        if (cover != null) {
            // Centre crop to 9:16
            val scale = maxOf(WIDTH.toFloat() / cover.width, HEIGHT.toFloat() / cover.height)
            val srcW = (WIDTH / scale).toInt()
            val srcH = (HEIGHT / scale).toInt()
            val left = (cover.width - srcW) / 2
            val top = (cover.height - srcH) / 2
            canvas.drawBitmap(cover, Rect(left, top, left + srcW, top + srcH), Rect(0, 0, WIDTH, HEIGHT), paint)
        }
        paint.color = LCD_GREEN
        paint.textSize = 52f
        // The paint is centre-aligned, so x is the text's centre. The title sits at 62% of the
        // height, and the artist 56 px below it.
        canvas.drawText(song.title, WIDTH / 2f, HEIGHT * 0.62f, paint)
        paint.color = LCD_AMBER
        paint.textSize = 36f
        canvas.drawText(song.artist, WIDTH / 2f, HEIGHT * 0.62f + 56f, paint)
        // Each bar is one slot wide, with half a slot before it. SPECTRUM_BANDS*1.5 slots span
        // WIDTH, so the last bar ends at the right edge.
        val barSlot = WIDTH / (SPECTRUM_BANDS * 1.5f)
        val floor = HEIGHT * 0.9f
        for (i in spectrum.indices) {
            // Heights run from 5% to 100% of 18% of the frame (230.4 px at most), so silent bands
            // still show a stub.
            val barHeight = HEIGHT * 0.18f * spectrum[i].coerceIn(0.05f, 1f)
            val x = barSlot * 0.5f + i * barSlot * 1.5f
            // Above 0.8 is red and above 0.5 is amber. Everything else, down to 0, is green.
            paint.color = if (spectrum[i] > 0.8f) LED_RED else if (spectrum[i] > 0.5f) LCD_AMBER else LCD_GREEN
            canvas.drawRect(x, floor - barHeight, x + barSlot, floor, paint)
        }
    }

    /**
     * Bold monospace, centred and anti-aliased. drawFrame sets the colour and size before each
     * use.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        textAlign = Paint.Align.CENTER
    }

    // BT.601 RGB -> NV12 (a Y plane, then interleaved U and V at half resolution)
    private fun toNv12(argb: IntArray, out: ByteArray) {
        // The interleaved chroma starts right after the full-size Y plane.
        var uv = WIDTH * HEIGHT
        for (y in 0 until HEIGHT) {
            for (x in 0 until WIDTH) {
                val c = argb[y * WIDTH + x]
                val r = c shr 16 and 0xFF
                val g = c shr 8 and 0xFF
                val b = c and 0xFF
                // Integer BT.601 luma in the 16–235 range. White gives ((220*255+128)>>8)+16 =
                // 235, and black gives 16.
                out[y * WIDTH + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                // Each 2x2 block takes its chroma from its top-left pixel and writes U then V.
                // Grey gives 128 for both.
                if (y % 2 == 0 && x % 2 == 0) {
                    out[uv++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                    out[uv++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                }
            }
        }
    }

    private companion object {
        const val WIDTH = 720
        const val HEIGHT = 1280
        const val FPS = 30
        const val FFT_SIZE = 1024
        /**
         * Each dequeue waits at most 10 ms, so the loops alternate between feeding input and
         * draining output.
         */
        const val TIMEOUT_US = 10_000L
        // Color.kt's WinampBgDark, WinampLcdGreen and WinampLcdAmber, and the spectrum's red LED
        val BACKGROUND = WinampBgDark.toArgb()
        val LCD_GREEN = WinampLcdGreen.toArgb()
        val LCD_AMBER = WinampLcdAmber.toArgb()
        /**
         * toInt is needed because the ARGB literal is larger than Int.MAX_VALUE.
         */
        const val LED_RED = 0xFFFF3B30.toInt()
    }
}
