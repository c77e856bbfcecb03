/*
 * Publishes a media session over the player owned by the shared MusicPlayerManager, wrapped so
 * that controllers see next and previous commands even when the player offers none. Next and
 * previous requests from controllers go to the manager's skip methods instead of the player. A
 * separate player listener redraws the home-screen widget whenever the track or the playing state
 * changes, and intents with custom actions also drive the manager. onCreate must run first,
 * because it sets both the session and that listener, which onDestroy then removes and releases.
 */
package com.example.winampplayer.service

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionResult
import com.example.winampplayer.player.MusicPlayerManager
import com.example.winampplayer.widget.WinampWidget

class WinampMediaService : MediaSessionService() {
    /**
     * Set in onCreate and cleared in onDestroy; onGetSession returns it, so a controller arriving
     * after release gets no session.
     */
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // The player comes from the shared manager rather than being created here, so onDestroy
        // detaches only this service's listener and leaves the player itself alone.
        val manager = MusicPlayerManager.getInstance(this)
        val player = manager.exoPlayer
        // The player holds one song at a time, so on its own it offers controllers no next or
        // previous item; the session's view of it offers both, and onPlayerCommandRequest hands
        // them to the manager.
        val sessionPlayer = object : ForwardingPlayer(player) {
            // For example, if the player reports only play and pause, controllers see play, pause
            // and the four seek commands.
            override fun getAvailableCommands(): Player.Commands =
                super.getAvailableCommands().withNextAndPrevious()

            // The array is checked first, so the four commands count as available even when the
            // wrapped player reports them as unavailable.
            override fun isCommandAvailable(command: Int) =
                command in NEXT_AND_PREVIOUS || super.isCommandAvailable(command)

            // The player's own commands reach a listener when they change; each is followed by
            // the same commands with next and previous added, so controllers keep both.
            private val commandListeners = HashMap<Player.Listener, Player.Listener>()

            override fun addListener(listener: Player.Listener) {
                super.addListener(listener)
                val withNextAndPrevious = object : Player.Listener {
                    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) =
                        listener.onAvailableCommandsChanged(availableCommands.withNextAndPrevious())
                }
                // The wrapper is keyed by the caller's listener so that removeListener can find
                // it; adding the same listener again replaces the stored wrapper.
                commandListeners[listener] = withNextAndPrevious
                player.addListener(withNextAndPrevious)
            }

            override fun removeListener(listener: Player.Listener) {
                super.removeListener(listener)
                // A listener that was never added finds no entry, so nothing more is removed.
                commandListeners.remove(listener)?.let(player::removeListener)
            }
        }
        mediaSession = MediaSession.Builder(this, sessionPlayer)
            .setCallback(object : MediaSession.Callback {
                override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
                    // Starts from the default accepted result, so the session commands pass
                    // through unchanged and only the player commands are widened.
                    val connectionResult = super.onConnect(session, controller)
                    val availableSessionCommands = connectionResult.availableSessionCommands
                    val availablePlayerCommands = connectionResult.availablePlayerCommands.withNextAndPrevious()
                    
                    return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                        .setAvailableSessionCommands(availableSessionCommands)
                        .setAvailablePlayerCommands(availablePlayerCommands)
                        .build()
                }

                override fun onPlayerCommandRequest(session: MediaSession, controller: MediaSession.ControllerInfo, playerCommand: Int): Int {
                    when (playerCommand) {
                        Player.COMMAND_SEEK_TO_NEXT, 
                        Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM -> {
                            manager.skipToNext()
                            return SessionResult.RESULT_ERROR_NOT_SUPPORTED // Handled by the manager; the player is told not to seek itself
                        }
                        Player.COMMAND_SEEK_TO_PREVIOUS,
                        Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM -> {
                            manager.skipToPrevious()
                            return SessionResult.RESULT_ERROR_NOT_SUPPORTED
                        }
                        else -> return SessionResult.RESULT_SUCCESS
                    }
                }
            })
            .build()

        // Attached to the raw player, so it is not wrapped by the session's listener handling.
        playerListener = object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                updateWidget(manager)
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                updateWidget(manager)
            }
        }
        player.addListener(playerListener!!)
    }

    /**
     * Reads the current song and isPlaying at call time, so the widget shows the state after the
     * event that triggered it.
     */
    private fun updateWidget(manager: MusicPlayerManager) {
        val player = manager.exoPlayer
        WinampWidget.updateWidgetWithSong(
            this,
            manager.currentSong.value,
            player.isPlaying
        )
    }

    private var playerListener: Player.Listener? = null

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return mediaSession
    }

    /**
     * Only the three known action strings act here; a null or other action falls straight through
     * to the default handling.
     */
    override fun onStartCommand(intent: android.content.Intent?, flags: Int, startId: Int): Int {
        val manager = MusicPlayerManager.getInstance(this)
        when (intent?.action) {
            "com.example.winampplayer.ACTION_PLAY_PAUSE" -> manager.togglePlayPause()
            "com.example.winampplayer.ACTION_NEXT" -> manager.skipToNext()
            "com.example.winampplayer.ACTION_PREV" -> manager.skipToPrevious()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        val manager = MusicPlayerManager.getInstance(this)
        // The player belongs to the manager and outlives this service, so without this step
        // updateWidget would keep running after the service is destroyed.
        playerListener?.let { manager.exoPlayer.removeListener(it) }
        mediaSession?.run {
            release()
            mediaSession = null
        }
        super.onDestroy()
    }

    private companion object {
        val NEXT_AND_PREVIOUS = intArrayOf(
            Player.COMMAND_SEEK_TO_NEXT,
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_PREVIOUS,
            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM
        )

        /**
         * Commands behaves as a set, so a command that is already present stays once after addAll.
         */
        fun Player.Commands.withNextAndPrevious(): Player.Commands = buildUpon().addAll(*NEXT_AND_PREVIOUS).build()
    }
}
