package com.example.winampplayer

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.winampplayer.stubs.MediaStoreStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start on this machine, where Robolectric is the Android host (README): serves the
 * audio files of -Dmusic.dir through the media-store stand-in, grants the audio permission,
 * launches MainActivity, lets the songs load and writes the screen to target/app-start.png.
 * Not run by the plain test command: mvn -q test -Dtest=AppStart -Dmusic.dir=/path/to/music
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val musicDir = File(System.getProperty("music.dir") ?: "")
        require(musicDir.isDirectory) { "-Dmusic.dir must name a folder of audio files, not '$musicDir'" }
        MediaStoreStub.register(app, musicDir, File(app.filesDir, "storage"))
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The songs load on the IO dispatcher; the main looper is Robolectric's and moves in steps
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/app-start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("APP-START ${bitmap.width}x${bitmap.height} screen written to ${png.absolutePath}")
    }
}
