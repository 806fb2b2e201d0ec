package com.garromex.app.companion.data

/**
 * The 64x64 front sprite of [species] read through [read] (bus address, byte count) from a GBA
 * ROM's Pokédex tables: an LZ77-compressed 4bpp picture and an LZ77-compressed 16-colour palette.
 * Pointers come from the 8-byte entries of the front-picture table and of [paletteTable] (the
 * normal palettes by default; a shiny palette table when given). With an expansion SpeciesInfo
 * layout the picture pointer, and the normal palette pointer, sit in the species' own record.
 * Null when a pointer is outside the ROM or the data is not LZ77.
 */
fun decodeFrontSprite(
    t: PokedexTables,
    species: Int,
    paletteTable: Long = t.palettes,
    read: (Long, Int) -> ByteArray,
): RomArt.Image? {
    if (species <= 0) return null
    val info = t.expansion
    val record = info?.let { t.speciesInfo + species.toLong() * it.stride }
    val picPtr = if (info != null && record != null) Gfx.u32(read(record + info.frontPicOff, 4), 0)
        else Gfx.u32(read(t.frontPics + species * 8L, 4), 0)
    val palPtr = if (info != null && record != null && paletteTable == t.palettes) Gfx.u32(read(record + info.paletteOff, 4), 0)
        else Gfx.u32(read(paletteTable + species * 8L, 4), 0)
    if (!Gfx.inRom(picPtr) || !Gfx.inRom(palPtr)) return null
    val pic = unLz77(picPtr, read) ?: return null
    val pal = unLz77(palPtr, read) ?: return null
    // 64x64 pixels at 4 bits each is 2048 bytes; sheets with more frames keep the first one.
    if (pic.size < SPRITE_BYTES || pal.size < 32) return null
    return Gfx.decode4bpp(pic, 0, pal, 0, 8, 8)
}

private const val SPRITE_BYTES = 64 * 64 / 2

/** The LZ77 (type 0x10) data at [ptr], or null when it is not LZ77. */
private fun unLz77(ptr: Long, read: (Long, Int) -> ByteArray): ByteArray? {
    val head = read(ptr, 4)
    if (head.size < 4 || head[0].toInt() != 0x10) return null
    val size = (head[1].toInt() and 0xFF) or ((head[2].toInt() and 0xFF) shl 8) or ((head[3].toInt() and 0xFF) shl 16)
    // Compressed data is at most the output plus one flag byte per eight items.
    return Gfx.lz77(read(ptr, 4 + size + size / 8 + 1))
}
