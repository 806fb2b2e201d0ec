package com.garromex.app.companion.data

private const val MON_TILE_BYTES = 1024          // 32 bytes/tile × 32 tiles
private const val PAL_BYTES = 32                  // 16 colors × 2
private const val MON_PAL_ENTRY_BYTES = 8         // icon palette table row; palette pointer at +0
private const val SHINY_KEY = 500000
private const val SHINY_PALETTE_TABLE_OFFSET = 3520L // shiny battle palette table, after the normal one
private const val SHINY_PALETTE_TAG = 500         // shiny battle palette tag = species + this

/** Decodes a mon's menu icon (4×8 tiles, 4bpp) from the decomp icon tables.
 *
 * @param rd byte-window closure: f(offset, len) → bytes
 */
fun decodeMonIcon(t : IconTables, species : Int, shiny : Boolean = false, rd : (Long, Int) -> ByteArray) : RomArt.Image? {
    val iconRef = Gfx.u32(rd(t.monIconTable + t.monIconStride * species.toLong(), 4), 0)
    if (!Gfx.inRom(iconRef)) { Logs.w("DecompIcon mon $species: tilesPtr ${iconRef.hex(8)} not in ROM"); return null }
    // The index is read even with per-species palettes, where only the log uses it.
    val palIdx = rd(t.monIconPaletteIndices + t.monPalIdxStride * species.toLong(), 1)[0].toInt() and t.monPalIdxMask
    val palPtr = if (t.monIconPalettes != 0L) {
        // Palettes addressed directly per species; the shiny one sits monIconShinyOff further on.
        val stride = if (t.monIconPalStride > 0) t.monIconPalStride else t.monIconStride
        Gfx.u32(rd(t.monIconPalettes + species.toLong() * stride + (if (shiny) t.monIconShinyOff else 0L), 4), 0)
    } else
        Gfx.u32(rd(t.monIconPaletteTable + palIdx.toLong() * MON_PAL_ENTRY_BYTES, MON_PAL_ENTRY_BYTES), 0)
    if (!Gfx.inRom(palPtr)) { Logs.w("DecompIcon mon $species: palPtr ${palPtr.hex(8)} not in ROM (idx=$palIdx)"); return null }
    val packed = if (t.monIconPacked) MonomythIcons.unpack(rd, iconRef) ?: return null
                 else rd(iconRef, MON_TILE_BYTES)
    // Without per-species icon palettes, the shiny one is derived from the normal icon palette.
    val pal = rd(palPtr, PAL_BYTES).let {
        // A failed shiny derivation returns null instead of falling back to the normal palette.
        if (shiny && t.monIconPalettes == 0L) shinyIconPalette(t, species, it, rd) ?: return null else it }
    return Gfx.decode4bpp(packed, 0, pal, 0, 4, 8)
}

/** Shiny icon palette: each icon colour is mapped to the nearest colour of the species' normal
 * battle palette and replaced by the matching entry of its shiny battle palette. */
fun shinyIconPalette(t : IconTables, species : Int, iconPal : ByteArray, rd : (Long, Int) -> ByteArray) : ByteArray? {
    if (t.monPalettes == 0L) return null
    // Record: u32 LZ77 data pointer @0, u16 tag @4.
    fun battlePal(base : Long, tag : Int) : IntArray? {
        val rec = rd(base + species * 8L, 8)
        // The tag must equal the expected value, so a table that does not line up yields null, not
        // a wrong palette.
        if (u16le(rec, 4) != tag) return null
        val data = Gfx.u32(rec, 0)
        if (!Gfx.inRom(data)) return null
        // Only 0x80 compressed bytes are read; a decompression failure or under 32 output bytes
        // gives null.
        val raw = runCatching { Gfx.lz77(rd(data, 0x80)) }.getOrNull() ?: return null
        if (raw.size < PAL_BYTES) return null
        return IntArray(16) { u16le(raw, it * 2) }
    }
    val normal = battlePal(t.monPalettes, species) ?: return null
    val shiny = battlePal(t.monPalettes + SHINY_PALETTE_TABLE_OFFSET, species + SHINY_PALETTE_TAG) ?: return null
    fun dist(c1 : Int, c2 : Int) : Int {
        // Squared distance over the three 5-bit fields of a 15-bit colour; 0x001F against 0x0000
        // gives 31² = 961.
        val dr = (c1 and 0x1F) - (c2 and 0x1F); val dg = ((c1 shr 5) and 0x1F) - ((c2 shr 5) and 0x1F); val db = ((c1 shr 10) and 0x1F) - ((c2 shr 10) and 0x1F)
        return dr * dr + dg * dg + db * db
    }
    val mapped = iconPal.copyOf()
    for (slot in 1 until 16) {
        val c = u16le(iconPal, slot * 2)
        // Slot 0 keeps its icon colour and normal[0] is never matched; on a tie the lowest slot
        // wins.
        var best = 1; var bd = dist(c, normal[1])
        for (i in 2 until 16) { val d = dist(c, normal[i]); if (d < bd) { bd = d; best = i } }
        mapped[slot * 2] = (shiny[best] and 0xFF).toByte()
        mapped[slot * 2 + 1] = ((shiny[best] shr 8) and 0xFF).toByte()
    }
    return mapped
}
