/*
 * Pushes the player's state to every placed copy of the home-screen widget. The system calls
 * onUpdate, which reads the current song and play state from the MusicPlayerManager singleton and
 * passes them to updateWidgetWithSong. Other code can call updateWidgetWithSong directly. It
 * builds one RemoteViews with the title, artist, art, play or pause icon and three button
 * PendingIntents, then sends it to all widget ids at once. Each button starts WinampMediaService
 * with an action string, so taps reach the player only through that service.
 */
package com.example.winampplayer.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.widget.RemoteViews
import com.example.winampplayer.R
import com.example.winampplayer.model.Song
import com.example.winampplayer.player.MusicPlayerManager
import com.example.winampplayer.service.WinampMediaService

/**
 * Home-screen widget: the current song, its art and play state, and previous / play-pause / next
 * buttons that start WinampMediaService with its actions.
 */
class WinampWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val manager = MusicPlayerManager.getInstance(context)
        updateWidgetWithSong(context, manager.currentSong.value, manager.isPlaying.value)
    }

    companion object {
        fun updateWidgetWithSong(context: Context, song: Song?, isPlaying: Boolean) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, WinampWidget::class.java))
            // With no widget placed there is nothing to update, so the call returns before
            // building any views.
            if (ids.isEmpty()) return
            val views = RemoteViews(context.packageName, R.layout.winamp_widget)
            views.setTextViewText(R.id.widget_song_title, song?.title ?: "PARÇA SEÇİLMEDİ")
            views.setTextViewText(R.id.widget_song_artist, song?.artist ?: "")
            // decodeByteArray yields null for bytes it cannot decode, which falls through to the
            // logo just like a song without art.
            val art = song?.embeddedArtBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            if (art != null) {
                views.setImageViewBitmap(R.id.widget_album_art, art)
            } else {
                views.setImageViewResource(R.id.widget_album_art, R.drawable.app_logo)
            }
            views.setImageViewResource(
                R.id.widget_play_pause,
                if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
            )
            views.setOnClickPendingIntent(R.id.widget_prev, serviceIntent(context, "com.example.winampplayer.ACTION_PREV"))
            views.setOnClickPendingIntent(R.id.widget_play_pause, serviceIntent(context, "com.example.winampplayer.ACTION_PLAY_PAUSE"))
            views.setOnClickPendingIntent(R.id.widget_next, serviceIntent(context, "com.example.winampplayer.ACTION_NEXT"))
            // The new view set replaces the previous one, so every field and click handler has to
            // be set on each call, not just the ones that changed.
            appWidgetManager.updateAppWidget(ids, views)
        }

        /**
         * The action's hash as request code, together with the distinct action, keeps the three
         * PendingIntents apart; FLAG_UPDATE_CURRENT reuses a matching one in place.
         */
        private fun serviceIntent(context: Context, action: String): PendingIntent =
            PendingIntent.getService(
                context,
                action.hashCode(),
                Intent(context, WinampMediaService::class.java).setAction(action),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
    }
}
