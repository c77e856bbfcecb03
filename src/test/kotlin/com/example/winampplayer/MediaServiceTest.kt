/*
 * Checks that both the widget buttons and a MediaController reach the player through
 * WinampMediaService. Robolectric creates the service but does not deliver started-service
 * intents. The widget test therefore takes each intent the widget's PendingIntent produced and
 * passes it to onStartCommand itself. The controller test maps the session interface to the
 * service's binder so MediaController can connect. Both tests use three one-second tones under
 * repeat ONE, so tracks change only when asked.
 */
package com.example.winampplayer

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.widget.ImageButton
import android.widget.TextView
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.example.winampplayer.player.MusicPlayerManager
import com.example.winampplayer.service.WinampMediaService
import com.example.winampplayer.widget.WinampWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaServiceTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val manager get() = MusicPlayerManager.getInstance(app)
    private val service = Robolectric.buildService(WinampMediaService::class.java).create().get()

    private fun playThreeSongs() {
        val songs = (1L..3L).map { toneSong(tmp.root, it, 1.0) }
        // repeat ONE keeps the current track current
        manager.toggleRepeat()
        manager.toggleRepeat()
        manager.setPlaylist(songs, 0)
    }

    @After
    fun release() {
        service.onDestroy()
        manager.release()
    }

    @Test
    fun widgetFollowsTheSongAndPlayStateAndItsButtonsReachTheManager() {
        val widgets = AppWidgetManager.getInstance(app)
        val widgetId = shadowOf(widgets).createWidget(WinampWidget::class.java, R.layout.winamp_widget)
        playThreeSongs()
        // The widget's view is fetched again on every read because each update replaces it.
        val view = { shadowOf(widgets).getViewFor(widgetId) }
        val title = { view().findViewById<TextView>(R.id.widget_song_title)!!.text.toString() }
        // Drawables are compared by constantState, since each lookup returns a new Drawable
        // object.
        val playPauseImage = { view().findViewById<ImageButton>(R.id.widget_play_pause)!!.drawable.constantState }
        assertTrue(idleUntil { title() == "Parça 1" && manager.isPlaying.value })
        assertEquals("Sanatçı 1", view().findViewById<TextView>(R.id.widget_song_artist)!!.text.toString())
        assertEquals(app.getDrawable(android.R.drawable.ic_media_pause)!!.constantState, playPauseImage())

        for ((button, check) in listOf(
            R.id.widget_next to { manager.currentSong.value?.id == 2L && title() == "Parça 2" },
            R.id.widget_prev to { manager.currentSong.value?.id == 1L && title() == "Parça 1" },
            R.id.widget_play_pause to { !manager.exoPlayer.playWhenReady }
        )) {
            view().findViewById<ImageButton>(button)!!.performClick()
            // The click only records the started service; the intent must name WinampMediaService
            // before the test delivers it.
            val intent = shadowOf(app).nextStartedService
            assertEquals(ComponentName(app, WinampMediaService::class.java), intent.component)
            service.onStartCommand(intent, 0, 1)
            // Each check waits for the manager and, for next and previous, the widget title to
            // follow; play-pause from playing must clear playWhenReady.
            assertTrue(idleUntil(done = check))
        }
        // After the pause, the widget must switch to the play icon.
        assertTrue(idleUntil { playPauseImage() == app.getDrawable(android.R.drawable.ic_media_play)!!.constantState })
    }

    @Test
    fun controllerNextAndPreviousGoThroughTheManagerAndPlayPauseToThePlayer() {
        playThreeSongs()
        val component = ComponentName(app, WinampMediaService::class.java)
        // Robolectric performs no real binding, so the session interface intent is mapped to the
        // binder the service returns.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component), component,
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        )
        val future = MediaController.Builder(app, SessionToken(app, component)).buildAsync()
        assertTrue(idleUntil { future.isDone })
        val controller = future.get()
        // next stays offered after the track changes
        for (id in 2L..3L) {
            controller.seekToNext()
            // Both the manager and the controller's current item must move, and the media ids are
            // the song ids as strings.
            assertTrue(idleUntil { manager.currentSong.value?.id == id && controller.currentMediaItem?.mediaId == "$id" })
        }
        controller.seekToPrevious()
        assertTrue(idleUntil { manager.currentSong.value?.id == 2L })
        controller.pause()
        assertTrue(idleUntil { !manager.exoPlayer.playWhenReady })
        controller.play()
        assertTrue(idleUntil { manager.exoPlayer.playWhenReady })
        controller.release()
        // release disconnects at once, without waiting on the looper.
        assertFalse(controller.isConnected)
    }
}
