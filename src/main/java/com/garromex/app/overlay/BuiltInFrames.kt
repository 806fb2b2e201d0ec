package com.garromex.app.overlay

/**
 * The frames drawn by the app itself: a flat border around the game in whole game pixels, with
 * the app's sprite under the screen when there is room. The frame covers the view at the largest
 * whole-number scale that still leaves a border, and its window is the game's spot.
 */
object BuiltInFrames {

    enum class Style(val id: String, val face: Int, val edge: Int) {
        CLASSIC("classic", 0xFFC8C8D0.toInt(), 0xFF50505A.toInt()),
        DARK("dark", 0xFF202028.toInt(), 0xFF000000.toInt()),
    }

    /** Border around the game, in game pixels, that the scale must leave free. */
    private const val BORDER = 6
    private const val PREFIX = "builtin:"

    fun key(style: Style): String = PREFIX + style.id

    /** The style stored under [key], or null when no built-in has that key. */
    fun style(key: String): Style? = Style.entries.firstOrNull { key(it) == key }

    private class Canvas(val w: Int, val h: Int, val scale: Int, val gx: Int, val gy: Int)

    private fun canvas(viewW: Int, viewH: Int, gameW: Int, gameH: Int): Canvas {
        val s = minOf(viewW / (gameW + 2 * BORDER), viewH / (gameH + 2 * BORDER)).coerceAtLeast(1)
        val w = maxOf(gameW, viewW / s)
        val h = maxOf(gameH, viewH / s)
        return Canvas(w, h, s, (w - gameW) / 2, (h - gameH) / 2)
    }

    private fun window(c: Canvas, gameW: Int, gameH: Int) = Viewport(
        c.gx.toFloat() / c.w, c.gy.toFloat() / c.h, gameW.toFloat() / c.w, gameH.toFloat() / c.h,
    )

    fun render(style: Style, viewW: Int, viewH: Int, gameW: Int, gameH: Int, logo: Sprite): Frame {
        val c = canvas(viewW, viewH, gameW, gameH)
        val argb = IntArray(c.w * c.h) { style.face }
        // A one-pixel edge around the screen, then the screen itself left see-through.
        for (y in c.gy - 1..c.gy + gameH) for (x in c.gx - 1..c.gx + gameW) {
            if (x !in 0 until c.w || y !in 0 until c.h) continue
            val inside = x in c.gx until c.gx + gameW && y in c.gy until c.gy + gameH
            argb[y * c.w + x] = if (inside) 0 else style.edge
        }
        // The sprite sits centred in the border under the screen, or is left out without room.
        val top = c.gy + gameH + (c.h - c.gy - gameH - logo.h) / 2
        if (c.h - c.gy - gameH >= logo.h + 2 && logo.w <= c.w) {
            val left = (c.w - logo.w) / 2
            logo.rows.forEachIndexed { y, row ->
                row.forEachIndexed { x, ch -> logo.palette[ch]?.let { argb[(top + y) * c.w + left + x] = it } }
            }
        }
        return Frame(argb, c.w, c.h, c.scale, window(c, gameW, gameH))
    }

    /** Where the frame and the game land on a [viewW]x[viewH] view; matches [render]. */
    fun placement(viewW: Int, viewH: Int, gameW: Int, gameH: Int, stretch: Boolean = false): OverlayPlacement {
        val c = canvas(viewW, viewH, gameW, gameH)
        return OverlayGeometry.layout(viewW, viewH, c.w, c.h, window(c, gameW, gameH), gameW, gameH, stretch, c.scale)
    }
}
