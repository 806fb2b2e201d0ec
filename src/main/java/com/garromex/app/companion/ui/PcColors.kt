package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import kotlin.math.sqrt

/**
 * The PC storage palette and the backdrop tile. At night, [shade], [ink] and [inkShadow] blend a
 * color toward the night tint (or black); by day they return it unchanged.
 */
object PcColors {
  // The frame around the storage window.
  const val FRAME = 0xFF52525AL
  const val LIP = 0xFFA4A4B4L
  const val WELL = 0xFFB4D5F6L
  const val WELL_EDGE = 0xFF7BB4D5L
  const val WELL_DARK = 0xFF9CCDEEL

  // The touch panel.
  const val PANEL = 0xFF9494ACL
  const val PANEL_TOP = 0xFF73737BL
  const val PANEL_SHADOW = 0xFF000000L

  // The backdrop tile: three peach shades.
  private const val PEACH = 0xFFFFE6D5L
  private const val PEACH_LIGHT = 0xFFFFEEE6L
  private const val PEACH_DARK = 0xFFFFDECDL

  // Title ribbon.
  const val TITLE_TEXT = 0xFFFFDE94L
  const val TITLE = 0xFFFFFFFFL
  const val TITLE_SHADOW = 0xFF393939L

  const val PANEL_TEXT = 0xFFFFFFFFL

  const val WELL_LIGHT = 0xFFD5E6FFL
  const val ARROW = 0xFF73737BL
  const val ARROW_LIGHT = 0xFF9494ACL

  /** At night, [c] blended 45% toward the night tint; by day, [c] untouched. */
  fun shade(c: Long, night: Boolean): Color =
    if (night) lerp(Color(c), NIGHT, 0.45f) else Color(c)

  /** Lighter night shading: [c] blended 12% toward the night tint. */
  fun ink(c: Long, night: Boolean): Color =
    if (night) lerp(Color(c), NIGHT, 0.12f) else Color(c)

  /** At night, [c] blended 35% toward black. */
  fun inkShadow(c: Long, night: Boolean): Color =
    if (night) lerp(Color(c), Color.Black, 0.35f) else Color(c)

  // The same shadings of a colour the callers hold as a Color.
  fun shade(c: Color, night: Boolean): Color = if (night) lerp(c, NIGHT, 0.45f) else c
  fun ink(c: Color, night: Boolean): Color = if (night) lerp(c, NIGHT, 0.12f) else c
  fun inkShadow(c: Color, night: Boolean): Color = if (night) lerp(c, Color.Black, 0.35f) else c

  /** A 32x32 peach tile with a two-tone ring around a light center. */
  fun backdropTile(night: Boolean): ImageBitmap {
    // Each shade is computed and packed to an Int once, not per pixel, so the loop only picks
    // among three values.
    val peach = shade(PEACH, night).toArgb()
    val peachLight = shade(PEACH_LIGHT, night).toArgb()
    val peachDark = shade(PEACH_DARK, night).toArgb()
    val pixels = IntArray(32 * 32) { i ->
      val x = i % 32 - 15.5f
      val y = i / 32 - 15.5f
      val dist = sqrt(x * x + y * y)
      when {
        // Pixel (26,16) gives x = 10.5, y = 0.5 and a distance of about 10.51, with x + y = 11, so
        // it is dark. Pixel (5,16) has x + y = -10, so it is light.
        dist in 8f..11f -> if (x + y >= 0f) peachDark else peachLight // ring, split along the diagonal
        dist < 3f -> peachLight // center
        else -> peach
      }
    }
    return imageBitmapOf(pixels, 32, 32)
  }
}
