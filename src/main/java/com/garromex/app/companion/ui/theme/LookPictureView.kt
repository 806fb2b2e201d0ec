package com.garromex.app.companion.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.garromex.app.companion.LightCompanion
import com.garromex.app.companion.data.LockedMap
import com.garromex.app.companion.data.isFile
import com.garromex.app.companion.data.readBytes
import com.garromex.app.companion.ui.NIGHT
import com.garromex.app.companion.ui.decodeImage

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okio.Path

/** Decoded stills by file, tagged with the picture generation they were decoded from. */
private val stillCache = LockedMap<Path, Pair<Int, ImageBitmap>>()

/**
 * Paints a look picture cover-cropped over the container, with an optional
 * [scrim] on top. Animated pictures play through [AnimatedPictures.host]
 * unless [frozen]; [maxSize] bounds the decode.
 * Falls back to a still when the host can't open the picture or [AnimatedPictures.still] is set.
 */
@Composable
fun LookPictureImage(
  picture: LookPicture,
  modifier: Modifier = Modifier.fillMaxSize(),
  scrim: Float = 0f,
  maxSize: Int = 1280,
  frozen : Boolean = false
) {
  if (picture.animated && !frozen && !AnimatedPictures.still && AnimatedPictures.host != null) {
    var tick by remember(picture) { mutableIntStateOf(0) }
    val player = remember(picture) {
      AnimatedPictures.host?.open(picture.file, maxSize) {
        tick++
      }
    }
    // Closes the player when the picture changes or this leaves composition.
    DisposableEffect(player) { onDispose { player?.close() } }
    if (player != null) {
      Canvas(modifier) {
        tick // read so each new frame triggers a redraw
        player.frame()?.let { drawCropped(it, scrim) }
      }
      // When the host can't open the picture, the player is null and the still below is painted.
      return
    }
  }

  val bitmap = rememberStill(picture)
  Canvas(modifier) {
    bitmap?.let { drawCropped(it, scrim) }
  }
}

fun DrawScope.drawCropped(
  image: ImageBitmap,
  scrim: Float = 0f
) {
  // Cover scaling takes the larger ratio so both sides fill and the excess is cropped. A 1000x500
  // image in a 400x400 area scales by 0.8 to 800x400, drawn at offset (-200, 0).
  val scale = maxOf(size.width / image.width, size.height / image.height)
  val drawW = (image.width * scale).roundToInt()
  val drawH = (image.height * scale).roundToInt()
  drawImage(
    image = image,
    dstOffset = IntOffset(
      ((size.width - drawW) / 2f).roundToInt(),
      ((size.height - drawH) / 2f).roundToInt()
    ),
    dstSize = IntSize(drawW, drawH),
    filterQuality = FilterQuality.Medium
  )
  // The scrim is painted after the image so it darkens it.
  if (scrim > 0f) drawRect(NIGHT.copy(alpha = scrim))
}

/** The decoded still for [picture], from the cache or decoded off-main. */
@Composable
private fun rememberStill(picture: LookPicture): ImageBitmap? {
  val key = picture.file to picture.generation
  // A cache hit for the current generation is shown on the first composition, with no empty frame.
  val initial = stillCache[picture.file]?.takeIf { it.first == picture.generation }?.second
  return produceState(initial, key) {
    // Rechecks the cache, which may have been filled since composition, and skips the decode on a
    // hit.
    stillCache[picture.file]?.takeIf { it.first == picture.generation }
      ?.let { value = it.second; return@produceState }
    value = withContext(Dispatchers.IO) {
      // A missing file or a failed read or decode leaves the value null, so nothing is painted.
      runCatching {
        if (picture.file.isFile) decodeImage(picture.file.readBytes()) else null
      }.getOrNull()
    }
    // Only successful decodes are cached. A newer generation for the same file replaces the older
    // entry.
    value?.let { stillCache[picture.file] = picture.generation to it }
  }.value
}

/**
 * Paints the companion (or app) background — the in-progress
 * preview first ([CustomLook.previewCompanion]/[CustomLook.previewApp]), else the saved picture
 * (GIF-capable) — behind the caller's content. Returns whether the look
 * has a picture at all.
 */
@Composable
fun LookBackdrop(
  companion: Boolean,
  modifier: Modifier = Modifier.fillMaxSize(),
  scrim: Float = 0f
): Boolean {
  val preview = if (companion) CustomLook.previewCompanion else CustomLook.previewApp
  if (preview != null) {
    Canvas(modifier) { drawCropped(preview, scrim) }
    return true
  }
  val picture = (if (companion) CustomLook.companionPicture else CustomLook.appPicture)
    ?: return false
  LookPictureImage(picture, modifier, scrim, frozen = companion && LightCompanion.on)
  return true
}
