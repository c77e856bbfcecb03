/*
 * Holds one shared ExoPlayer, created through getInstance, and drives it one media item at a time.
 * setPlaylist, the skip calls and restoreLastPlaybackState all go through playAt. When the player
 * reports STATE_ENDED, onTrackEnded applies the sleep timer, repeat and shuffle, then calls playAt
 * again. The tick runnable polls position, saves the song id and position to preferences, and
 * counts down the sleep timer. The player, its listener and the handler all run on the main
 * looper, so playlist, index and the timer fields are only touched from that thread.
 */
package com.example.winampplayer.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import com.example.winampplayer.model.RepeatMode
import com.example.winampplayer.model.Song
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The one player of the process. It owns the playlist and hands the ExoPlayer one song at a time,
 * so shuffle, repeat and the sleep timer are decided here when a track ends. The PCM the player
 * plays passes through two audio processors: one feeds spectrumData, the other applies
 * volume x boost, so a boost above 100 % really raises the output.
 */
class MusicPlayerManager private constructor(context: Context) {
    /**
     * Holds the last song id and position; saveState writes them and restoreLastPlaybackState
     * reads them.
     */
    private val prefs = context.getSharedPreferences("player_state", Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * setVolume writes its gain from the main thread while the audio thread reads it.
     */
    private val gainProcessor = GainAudioProcessor()

    /**
     * The tee comes before the gain processor, so the spectrum sees the PCM before volume and
     * boost are applied and does not shrink when the volume is lowered.
     */
    val exoPlayer: ExoPlayer = ExoPlayer.Builder(context, object : DefaultRenderersFactory(context) {
        override fun buildAudioSink(
            context: Context,
            enableFloatOutput: Boolean,
            enableAudioTrackPlaybackParams: Boolean
        ): AudioSink = DefaultAudioSink.Builder(context)
            .setAudioProcessors(arrayOf(TeeAudioProcessor(SpectrumSink()), gainProcessor))
            .build()
    }).setLooper(Looper.getMainLooper()).build()

    private val _currentSong = MutableStateFlow<Song?>(null)
    val currentSong: StateFlow<Song?> = _currentSong.asStateFlow()
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition.asStateFlow()
    private val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration.asStateFlow()
    private val _volume = MutableStateFlow(1f)
    val volume: StateFlow<Float> = _volume.asStateFlow()
    private val _volumeBoost = MutableStateFlow(1f)
    val volumeBoost: StateFlow<Float> = _volumeBoost.asStateFlow()
    private val _isShuffle = MutableStateFlow(false)
    val isShuffle: StateFlow<Boolean> = _isShuffle.asStateFlow()
    private val _repeatMode = MutableStateFlow(RepeatMode.OFF)
    val repeatMode: StateFlow<RepeatMode> = _repeatMode.asStateFlow()
    private val _isRepeat = MutableStateFlow(false)
    val isRepeat: StateFlow<Boolean> = _isRepeat.asStateFlow()
    /**
     * Each update is a new FloatArray, and StateFlow compares arrays by identity, so every window
     * is emitted.
     */
    private val _spectrumData = MutableStateFlow(FloatArray(SPECTRUM_BANDS))
    val spectrumData: StateFlow<FloatArray> = _spectrumData.asStateFlow()
    private val _sleepTimerRemainingMs = MutableStateFlow(0L)
    val sleepTimerRemainingMs: StateFlow<Long> = _sleepTimerRemainingMs.asStateFlow()
    private val _sleepTimerEndOnTrack = MutableStateFlow(false)
    val sleepTimerEndOnTrack: StateFlow<Boolean> = _sleepTimerEndOnTrack.asStateFlow()

    private var playlist: List<Song> = emptyList()
    /**
     * -1 until playAt first runs.
     */
    private var index = -1
    // elapsedRealtime at which the sleep timer runs out; 0 while none runs
    private var sleepTimerEndsAt = 0L
    // The timer ran out with end-on-track on: pause when the current track ends
    private var pauseAtTrackEnd = false

    // Runs every TICK_MS while playing or while a sleep timer counts down
    private val tick = object : Runnable {
        override fun run() {
            if (exoPlayer.isPlaying) {
                _currentPosition.value = exoPlayer.currentPosition
                saveState()
            }
            if (sleepTimerEndsAt > 0) {
                // For example, an end time of 1_000_000 read at 999_700 leaves 300 ms; a tick that
                // runs late is clamped to 0 rather than going negative.
                val left = (sleepTimerEndsAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
                _sleepTimerRemainingMs.value = left
                if (left == 0L) {
                    sleepTimerEndsAt = 0L
                    // With end-on-track set, the pause is deferred to onTrackEnded, so the current
                    // song finishes.
                    if (_sleepTimerEndOnTrack.value) pauseAtTrackEnd = true else exoPlayer.pause()
                }
            }
            // The tick stops rescheduling itself once it has nothing to do; onIsPlayingChanged and
            // startSleepTimer start it again.
            if (exoPlayer.isPlaying || sleepTimerEndsAt > 0) handler.postDelayed(this, TICK_MS)
        }
    }

    init {
        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _isPlaying.value = isPlaying
                _currentPosition.value = exoPlayer.currentPosition
                // No buffers reach SpectrumSink while paused, so the bars are cleared here instead
                // of freezing.
                if (!isPlaying) _spectrumData.value = FloatArray(SPECTRUM_BANDS)
                restartTick()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Once the player knows the real length, it replaces the duration taken from the
                // Song in playAt.
                if (playbackState == Player.STATE_READY && exoPlayer.duration != C.TIME_UNSET) {
                    _duration.value = exoPlayer.duration
                }
                // The player holds a single item, so it never advances by itself; this is the only
                // place a track change after a song ends is chosen.
                if (playbackState == Player.STATE_ENDED) onTrackEnded()
            }
        })
    }

    fun setPlaylist(songs: List<Song>, index: Int) {
        // An empty list or an out-of-range index changes nothing.
        if (index !in songs.indices) return
        playlist = songs
        playAt(index, 0L, true)
    }

    fun togglePlayPause() {
        if (_currentSong.value == null) {
            if (playlist.isNotEmpty()) playAt(0, 0L, true)
            return
        }
        // playWhenReady, not isPlaying: a pause while the player buffers still pauses
        when {
            // A finished track, for example the last one with repeat off, restarts from its
            // beginning.
            exoPlayer.playbackState == Player.STATE_ENDED -> {
                exoPlayer.seekTo(0L)
                exoPlayer.play()
            }
            exoPlayer.playWhenReady -> exoPlayer.pause()
            else -> exoPlayer.play()
        }
    }

    fun skipToNext() {
        // Passing wrap = true means the skip button loops from the last song to the first whatever
        // the repeat mode.
        val next = nextIndex(wrap = true)
        if (next >= 0) playAt(next, 0L, true)
    }

    fun skipToPrevious() {
        if (playlist.isEmpty()) return
        // This ignores shuffle. From index 0, or -1 before any song, it goes to the last song.
        playAt(if (index > 0) index - 1 else playlist.lastIndex, 0L, true)
    }

    fun seekTo(positionMs: Long) {
        exoPlayer.seekTo(positionMs)
        // Set at once, so the UI does not wait up to TICK_MS for the next poll.
        _currentPosition.value = positionMs
        saveState()
    }

    fun setVolume(volume: Float) {
        _volume.value = volume.coerceIn(0f, 1f)
        // Volume is clamped to 0..1 and boost to 1..2, so gain ranges 0..2; for example, 0.8 x 1.5
        // gives 1.2.
        gainProcessor.gain = _volume.value * _volumeBoost.value
    }

    fun setVolumeBoost(boost: Float) {
        _volumeBoost.value = boost.coerceIn(1f, 2f)
        gainProcessor.gain = _volume.value * _volumeBoost.value
    }

    fun toggleShuffle() {
        _isShuffle.value = !_isShuffle.value
    }

    fun toggleRepeat() {
        _repeatMode.value = when (_repeatMode.value) {
            RepeatMode.OFF -> RepeatMode.ALL
            RepeatMode.ALL -> RepeatMode.ONE
            RepeatMode.ONE -> RepeatMode.OFF
        }
        _isRepeat.value = _repeatMode.value != RepeatMode.OFF
    }

    fun startSleepTimer(minutes: Int) {
        // The Long multiply avoids Int overflow: 30 minutes is 1_800_000 ms. With 0 minutes, the
        // first tick finds 0 left and acts at once.
        sleepTimerEndsAt = SystemClock.elapsedRealtime() + minutes * 60_000L
        // Any pause left pending by an earlier timer is dropped.
        pauseAtTrackEnd = false
        _sleepTimerRemainingMs.value = minutes * 60_000L
        restartTick()
    }

    fun setSleepTimerEndOnTrack(enabled: Boolean) {
        _sleepTimerEndOnTrack.value = enabled
    }

    fun cancelSleepTimer() {
        // The tick keeps running while music plays; with sleepTimerEndsAt at 0, it only updates
        // the position.
        sleepTimerEndsAt = 0L
        pauseAtTrackEnd = false
        _sleepTimerRemainingMs.value = 0L
    }

    /**
     * Brings back the song and position saved last, paused, when [songs] holds that song and
     * nothing is loaded yet.
     */
    fun restoreLastPlaybackState(songs: List<Song>) {
        if (_currentSong.value != null || !prefs.contains(KEY_SONG_ID)) return
        val savedId = prefs.getLong(KEY_SONG_ID, 0L)
        // Folder songs have ids hashed from their uri text, so a saved id matches again only if
        // the same document is scanned.
        val savedIndex = songs.indexOfFirst { it.id == savedId }
        if (savedIndex < 0) return
        playlist = songs
        // play = false loads the track at the saved position without starting it.
        playAt(savedIndex, prefs.getLong(KEY_POSITION, 0L), false)
    }

    fun release() {
        handler.removeCallbacks(tick)
        exoPlayer.release()
        synchronized(MusicPlayerManager) {
            // The slot is cleared only when it still points to this object, so the next
            // getInstance builds a fresh player.
            if (instance === this) instance = null
        }
    }

    /**
     * Callers must pass an index inside playlist; nothing is checked here.
     */
    private fun playAt(newIndex: Int, positionMs: Long, play: Boolean) {
        index = newIndex
        val song = playlist[newIndex]
        _currentSong.value = song
        _duration.value = song.duration
        _currentPosition.value = positionMs
        val metadata = MediaMetadata.Builder().setTitle(song.title).setArtist(song.artist).setAlbumTitle(song.album).build()
        exoPlayer.setMediaItem(
            MediaItem.Builder().setUri(song.uri).setMediaId(song.id.toString()).setMediaMetadata(metadata).build(),
            positionMs
        )
        exoPlayer.prepare()
        // playWhenReady, not play(), so a restore can load the track without starting it.
        exoPlayer.playWhenReady = play
        saveState()
    }

    // -1 when the list has ended and [wrap] is off
    private fun nextIndex(wrap: Boolean): Int = when {
        playlist.isEmpty() -> -1
        // The current index is left out, so a song never follows itself. For example, size 4 at
        // index 2 picks from 0, 1 and 3. Shuffle never returns -1, so playback continues even with
        // repeat off.
        _isShuffle.value && playlist.size > 1 -> (playlist.indices - index).random()
        index + 1 < playlist.size -> index + 1
        wrap -> 0
        else -> -1
    }

    private fun onTrackEnded() {
        // A pause that came just before the end (the user's or the sleep timer's) stays a pause
        if (!exoPlayer.playWhenReady) return
        when {
            pauseAtTrackEnd -> {
                pauseAtTrackEnd = false
                // The deferred pause is used once and then cleared.
                exoPlayer.pause()
            }
            _repeatMode.value == RepeatMode.ONE -> {
                exoPlayer.seekTo(0L)
                exoPlayer.play()
            }
            else -> {
                val next = nextIndex(wrap = _repeatMode.value == RepeatMode.ALL)
                // At the end of the list with repeat OFF, next is -1 and playback stops on the
                // last song.
                if (next >= 0) playAt(next, 0L, true) else exoPlayer.pause()
            }
        }
    }

    private fun restartTick() {
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    private fun saveState() {
        // With no song loaded, nothing is written.
        val song = _currentSong.value ?: return
        prefs.edit().putLong(KEY_SONG_ID, song.id).putLong(KEY_POSITION, _currentPosition.value).apply()
    }

    /** Mixes the played 16-bit PCM to mono and publishes a spectrum for every FFT_SIZE samples. */
    private inner class SpectrumSink : TeeAudioProcessor.AudioBufferSink {
        private val window = FloatArray(FFT_SIZE)
        /**
         * Samples carry over between buffers until FFT_SIZE are gathered.
         */
        private var filled = 0
        private var sampleRate = 0
        private var channels = 1
        private var encoding = C.ENCODING_INVALID

        override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
            sampleRate = sampleRateHz
            channels = channelCount
            this.encoding = encoding
            // Resetting the fill count drops samples from before a seek or a format change.
            filled = 0
        }

        override fun handleBuffer(buffer: ByteBuffer) {
            // Other encodings are ignored, and the last spectrum stays published.
            if (encoding != C.ENCODING_PCM_16BIT) return
            // duplicate() reads through a separate position, so the buffer the tee passes on keeps
            // its own.
            val data = buffer.duplicate().order(ByteOrder.nativeOrder())
            // One pass per frame: in stereo, 4 bytes become two shorts, each scaled to -1..1 and
            // averaged. A trailing partial frame is left unread.
            while (data.remaining() >= 2 * channels) {
                var sum = 0f
                repeat(channels) { sum += data.short / 32768f }
                window[filled++] = sum / channels
                if (filled == FFT_SIZE) {
                    // This runs on the audio thread. At 44_100 Hz, 2048 samples give about 21
                    // updates a second.
                    _spectrumData.value = computeSpectrum(window, sampleRate)
                    filled = 0
                }
            }
        }
    }

    /** Multiplies 16-bit PCM by [gain], clipping at full scale. */
    private class GainAudioProcessor : BaseAudioProcessor() {
        @Volatile
        var gain = 1f

        /**
         * Returning NOT_SET leaves the processor inactive, so other encodings pass through without
         * gain.
         */
        override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat =
            if (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT) inputAudioFormat else AudioFormat.NOT_SET

        override fun queueInput(inputBuffer: ByteBuffer) {
            val output = replaceOutputBuffer(inputBuffer.remaining())
            val factor = gain
            while (inputBuffer.remaining() >= 2) {
                // Each sample is scaled and clamped; for example, 20000 x 2.0 = 40000 becomes
                // 32767.
                output.putShort((inputBuffer.short * factor).toInt().coerceIn(-32768, 32767).toShort())
            }
            // flip makes the written bytes readable by the next stage.
            output.flip()
        }
    }

    companion object {
        private const val TICK_MS = 500L
        /**
         * computeSpectrum needs a power-of-two window.
         */
        private const val FFT_SIZE = 2048
        private const val KEY_SONG_ID = "last_song_id"
        private const val KEY_POSITION = "last_position"

        @Volatile
        private var instance: MusicPlayerManager? = null

        /**
         * Double-checked locking on the volatile field; only the application context reaches the
         * constructor, so the shared player never keeps an Activity alive.
         */
        fun getInstance(context: Context): MusicPlayerManager =
            instance ?: synchronized(this) {
                instance ?: MusicPlayerManager(context.applicationContext).also { instance = it }
            }
    }
}
