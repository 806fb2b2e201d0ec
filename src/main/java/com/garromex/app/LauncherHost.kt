/*
 * Plays a video file muted and looping inside Compose through a TextureView. One MediaPlayer is
 * kept per file and released when it leaves composition. The player is set up only once the
 * texture's surface exists, and playback starts after asynchronous preparation finishes.
 */
package com.garromex.app

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.Log
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File

// Plays a clip on a TextureView, looping and with the sound always off.
@Composable
fun LauncherVideo(file: File, modifier: Modifier) {
    // remember(file) creates a fresh player whenever the file changes, and the DisposableEffect
    // keyed on that player releases the previous one.
    val player = remember(file) { MediaPlayer() }
    DisposableEffect(player) {
        onDispose {
            // runCatching keeps a release failure from throwing during disposal.
            runCatching { player.release() }
        }
    }
    // A new file gets a new TextureView, so its listener uses the current player and file.
    key(file) {
    AndroidView(factory = { ctx ->
        TextureView(ctx).apply {
            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                private var surface: Surface? = null
                override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                    surface = Surface(st)
                    // Any exception in this setup chain, such as a missing file, is logged and
                    // leaves the view blank instead of crashing the composition.
                    runCatching {
                        player.setSurface(surface)
                        player.setDataSource(file.absolutePath)
                        player.isLooping = true
                        player.setVolume(0f, 0f)
                        // Playback begins only from this callback, because prepareAsync returns
                        // before the player is ready.
                        player.setOnPreparedListener { it.start() }
                        player.prepareAsync()
                    }.onFailure { Log.w("garromex", "launcher video failed: ${file.name}", it) }
                }
                override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
                // Detaches the player before releasing the Surface it draws into. Returning true
                // lets the TextureView release the SurfaceTexture itself.
                override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                    runCatching { player.setSurface(null) }
                    surface?.release(); surface = null
                    return true
                }
                override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
            }
        }
    }, modifier = modifier)
    }
}
