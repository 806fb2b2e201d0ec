package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap

class PartySlotAssets(
    val slotNormal: ImageBitmap,
    val slotSelected: ImageBitmap,
    val slotFainted: ImageBitmap,
    val slotSelectedFainted: ImageBitmap,
    val slotNoHp: ImageBitmap,
    val slotNoHpSelected: ImageBitmap,
    val slotEmpty: ImageBitmap?,
    val pokeball: ImageBitmap?,
    val statusIcons: ImageBitmap,
    val heldIcons: ImageBitmap?,
    private val fontMask: ImageBitmap,  // font mask, recolored by font()
) {
    // Band-composited card frames, cached per (frame, durations); the cache is
    // cleared once it grows past 32 entries.
    private val bandFrames = HashMap<List<Any>, ImageBitmap>()
    fun bandFrame(
        st: PartySlotStyle, frame: ImageBitmap,
        sL: Int, sM: Int, kT: Int, kM: Int, kB: Int,
    ): ImageBitmap {
        // st is not part of the key, and st.band must be non-null whenever no cached entry exists.
        val key = listOf(frame, sL, sM, kT, kM, kB)
        bandFrames[key]?.let { return it }
        // Checked before inserting, so the map holds at most 33 entries.
        if (bandFrames.size > 32) bandFrames.clear()
        val built = buildBandFrame(
            frame, st, st.band!!, frame === slotEmpty,
            sL, sM, kT, kM, kB,
        )
        bandFrames[key] = built
        return built
    }

// Font mask recolored with the given foreground/shadow pair. Cached per pair.
private val tintCache = HashMap<Pair<Long, Long>, ImageBitmap>()
/**
 * One bitmap per colour pair, never evicted.
 */
fun font(fg: Long, shadow: Long): ImageBitmap = tintCache.getOrPut(fg to shadow) {
    val w = fontMask.width; val h = fontMask.height
    val px = IntArray(w * h)
    fontMask.readPixels(px, 0, 0, w, h)
    for (i in px.indices) {
        val px2 = px[i]
        // ushr keeps alpha in 0..255; fully transparent pixels are left untouched.
        val a = (px2 ushr 24)
        if (a == 0) continue
        // Painted = light logical pixel; shadow = dark logical pixel.
        val r = (px2 shr 16) and 0xff
        // Only red decides the colour, and only above 128. The Long colours keep their low 32 bits
        // as ARGB, so 0xFFFFFFFF becomes -1, opaque white.
        px[i] = if (r > 128) fg.toInt() else shadow.toInt()
    }
    imageBitmapOf(px, w, h)
}

}
