package com.garromex.app.companion.data

/** Where a GBA game keeps its party and item icon graphics, as [NativeConfig.iconTables] groups them. */
data class IconTables(
    val monIconTable: Long = 0,
    val monIconPaletteTable: Long = 0,
    val monIconPaletteIndices: Long = 0,
    val itemIconTable: Long = 0,
    val monIconStride: Int = 4,
    val monPalIdxStride: Int = 1,
    val monPalIdxMask: Int = 0xFF,
    val itemIconStride: Int = 8,
    val itemPalCompressed: Boolean = true,
    val extraItemIconTable: Long = 0,
    val extraItemFirst: Int = 0,
    val extraItemCount: Int = 0,
    val extraItemStride: Int = 8,
    val monIconPalettes: Long = 0,
    val monIconPalStride: Int = 0,
    val monIconShinyOff: Long = 4,
    /** Shiny palettes; 0 when the game has no shiny threshold. */
    val monPalettes: Long = 0,
    val monIconPacked: Boolean = false,
) {
    /** Whether the mon icon sprites and their palettes can be found from these tables. */
    val monPresent: Boolean get() = monIconTable != 0L && (monIconPalettes != 0L || monIconPaletteTable != 0L)
}
