package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb

/**
 * The PC boxes' wallpapers, drawn: each wallpaper id has a base colour, and its frame, edges,
 * title-plate stripes and fill tile are shades of it (a plain two-tone pattern, no art). At night
 * [shade] darkens them as [PcColors.shade] does.
 */
object BoxWallpapers {
    /** A wallpaper's colours (ARGB): the outer bevel, the inner edges, the title plate's stripes top
     *  to bottom, and the wallpaper id its picture is drawn from. */
    class Paper(
        val frameLight: Long,
        val frameDark: Long,
        val edgeTop: Long,
        val edgeLeft: Long,
        val edgeRight: Long,
        val edgeBottom: Long,
        val header: List<Long>,
        val wallAsset: Int,
    )

    // One base colour per wallpaper id, in the games' order: forest, city, desert, savanna, crag,
    // volcano, snow, cave, beach, seafloor, river, sky, polka-dot, PokéCenter, machine, plain.
    private val BASES = longArrayOf(
        0xFF5AA55AL, 0xFF8C8CA5L, 0xFFE6C57BL, 0xFFB4C55AL, 0xFFA5846BL, 0xFFD56A4AL, 0xFFC5DEF6L,
        0xFF7B6A9CL, 0xFFF6DE9CL, 0xFF4A7BC5L, 0xFF6AB4DEL, 0xFF9CD5F6L, 0xFFF6A5C5L, 0xFFE67B7BL,
        0xFF949CA5L, 0xFFD5D5CDL,
    )

    private fun base(id: Int): Long = BASES[Math.floorMod(id, BASES.size)]

    private fun mix(c: Long, to: Color, f: Float): Long = lerp(Color(c), to, f).toArgb().toLong() and 0xFFFFFFFFL

    /** The colours of wallpaper [id]: light and dark shades of its base colour. */
    fun paper(id: Int): Paper {
        val c = base(id)
        val light = mix(c, Color.White, 0.45f)
        val dark = mix(c, Color.Black, 0.4f)
        val lit = mix(c, Color.White, 0.25f)
        val shaded = mix(c, Color.Black, 0.2f)
        return Paper(light, dark, shaded, shaded, lit, lit, listOf(light, lit, c, dark), id)
    }

    /** Wallpaper [id]'s fill tile: 8 by 8 pixels, its base colour checkered with a lighter shade in 2-pixel squares. */
    fun tile(id: Int, night: Boolean): ImageBitmap {
        val c = shade(base(id), night).toArgb()
        val light = shade(mix(base(id), Color.White, 0.2f), night).toArgb()
        return imageBitmapOf(IntArray(64) { i -> if ((i % 8 / 2 + i / 8 / 2) % 2 == 0) c else light }, 8, 8)
    }

    /** [c] under the night shading of the PC's colours. */
    fun shade(c: Long, night: Boolean): Color = PcColors.shade(c, night)
}
