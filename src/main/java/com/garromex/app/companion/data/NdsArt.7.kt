package com.garromex.app.companion.data

import okio.FileHandle
import okio.Path

object NdsArt {

    /** One OAM entry of an NCER cell: position, size, first tile, palette and flips. */
    private class Oam(val x: Int, val y: Int, val w: Int, val h: Int, val tile: Int, val pal: Int, val hf: Boolean, val vf: Boolean)

    /** NARC whose member 1 holds the 54-byte town map marker records. */
    private const val TOWN_MAP_PATH = "/a/0/8/5"
    /** Width of the wide town map, in 8-px tiles. */
    private const val WIDE_TILES_X = 64

    /**
     * Reads the town map markers and maps every zone to the index of its marker,
     * or -1 when it has none.
     */
    private fun boundlessTownMap(f: FileHandle, header: ByteArray,
                                 zones: ByteArray, zonePlaces: Map<Int, Int>,
                                 placeName: (Int) -> String): Pair<List<Gen5TownMapPlace>, IntArray> {
        val none = emptyList<Gen5TownMapPlace>() to IntArray(0)
        val narc = file(f, header, TOWN_MAP_PATH)?.let { Narc(it) } ?: return none
        val bytes = narc.member(1) ?: return none
        // Records with zone 424 are dropped, as is any trailing partial record.
        val places = (0 until bytes.size / 54).map { it * 54 }.filter { u16(bytes, it) != 424 }.map { at ->
            // 65535 marks a missing alternative icon.
            val zone = u16(bytes, at)
            val alt = u16(bytes, at + 30)
            val alt2 = u16(bytes, at + 32)
            Gen5TownMapPlace(zone, zonePlaces[zone] ?: 0, u16(bytes, at + 4),
                                   u16(bytes, at + 6), u16(bytes, at + 22),
                                   if (alt == 65535) -1 else alt, if (alt2 == 65535) -1 else alt2)
        }
        // A zone takes the first marker of its own zone, failing that the one of the zone
        // named at +24 in its record, failing that the first marker with the same place name.
        val byZone = HashMap<Int, Int>()
        val byPlace = HashMap<String, Int>()
        for ((i, p) in places.withIndex()) {
            // putIfAbsent keeps the first marker seen for each zone and each name.
            byZone.putIfAbsent(p.zone, i)
            byPlace.putIfAbsent(placeName(p.place), i)
        }
        // The zone table holds 48-byte entries, and zoneToPlace has one slot per whole entry.
        val prop = zones.size / 48
        val zoneToPlace = IntArray(prop) { zone ->
            byZone[zone] ?: byZone[u16(zones, zone * 48 + 24)]
                ?: zonePlaces[zone]?.let { byPlace[placeName(it)] } ?: -1
        }
        return places to zoneToPlace
    }

    private fun extractGen5(f: FileHandle, header: ByteArray, dir: Path, files: Gen5Files): Boolean {
        // Only a missing icon archive fails the extraction, and the other parts are optional.
        val narc = file(f, header, "/a/0/0/7")?.let { Narc(it) } ?: return false
        val pals = palettes(narc.member(0))

        // Party/box icons, each drawn with its entry from the icon palette table.
        for (id in files.iconIds.flatten()) {
            // An id with no palette entry uses palette 0, and an icon whose palette is missing is
            // skipped.
            val pal = pals.getOrNull(files.iconPalettes.getOrNull(id)?.toInt() ?: 0) ?: continue
            // Icon graphics occupy every other member, counted from iconBase.
            val img = icon(narc.member(files.iconBase + files.iconNumber(id) * 2), pal) ?: continue
            write(dir, "${files.icons}/$id.png", img.png())
        }

        // Item icons: the low 16 bits pick the palette member, the high 16 bits the graphic.
        file(f, header, "/a/0/2/5")?.let { item ->
            val nitem = Narc(item)
            for ((id, ib) in files.itemIcons) {
                // For example, 0x00050003 takes its palette from member 3 and its graphic from
                // member 5.
                val col = ib and 0xFFFF
                val pal = palettes(nitem.member(col)).firstOrNull() ?: continue
                val img = icon(nitem.member(ib ushr 16), pal, 32) ?: continue
                write(dir, "${files.items}/$id.png", img.png())
            }
        }

        if (files.mapAndDex) {
            file(f, header, files.townMap)?.let { townMapBlack(Narc(it), dir, files) }

            dexBlack(f, header, dir, files)
        }
        return true
    }

    /** Draws the town map and its town, player and cursor sprites. */
    private fun townMapBlack(n: Narc, dir: Path, f: Gen5Files) {
        if (f.wideMap) {
            // When the wide map data is missing or too short, the sprites are skipped as well.
            townMapWide(n, dir, f) ?: return
        } else {
            val pal = buildList { palettes(n.member(0)).forEach { addAll(it.toList()) } }.toIntArray()
            val img = RomArt.Image(32 * 8, 21 * 8)
            // Uncovered pixels take the first palette colour, or opaque black when there are no
            // palettes.
            img.argb.fill(pal.getOrElse(0) { 0xFF000000.toInt() })
            // Screen 16 with tiles 7 is drawn first, then screen 17 with tiles 5 over it.
            for ((nscrI, tilesI) in listOf(16 to 7, 17 to 5)) {
                val scr = n.member(nscrI) ?: return
                val tiles = ncgrData(n.member(tilesI)) ?: return
                drawScreen8(img, scr, tiles, pal)
            }
            write(dir, "regionmap/${f.map}.png", img.png())
        }

        val tiles = ncgrData(n.member(8)) ?: return
        val cells = n.member(12)?.let { ncerCells(it, true) } ?: return
        val pals = palettes(n.member(2))
        // Cells are centred in the sprite and use the palette of their first OAM entry, and any
        // missing cell drops the whole sprite.
        fun sprite(size: Int, vararg ids: Int): RomArt.Image? {
            val img = RomArt.Image(size, size)
            for (id in ids) {
                val cell = cells.getOrNull(id) ?: return null
                if (cell.isEmpty()) return null
                val pal = pals.getOrNull((cell.first().pal)) ?: return null
                drawCell(img, size / 2, size / 2, cell, tiles, pal)
            }
            return img
        }
        for ((i, cellIds) in f.townCells) {
            sprite(16, *cellIds)?.let { write(dir, "regionmap/${f.town(i)}.png", it.png()) }
        }
        // Player marker, 48 px.
        sprite(48, 8, 7)?.let { write(dir, "regionmap/${f.player}.png", it.png()) }

        // Cursor sprites, 32 px.
        for ((i, cell) in listOf(0 to 11, 1 to 12))
            sprite(32, cell)?.let { write(dir, "regionmap/${f.cursor(i)}.png", it.png()) }
    }

    /**
     * 512-px wide town map: member 23 is an 8-bit bitmap led by its own 256-colour palette,
     * member 24 a tilemap drawn over it with tiles from member 22 and palettes from member 21.
     */
    private fun townMapWide(n: Narc, dir: Path, f: Gen5Files): Unit? {
        // 86528 is a 512-byte palette (256 colours of 2 bytes) plus 512 × 168 one-byte pixels.
        val nscr = n.member(23)?.takeIf { it.size >= 86528 } ?: return null
        // 2688 is 64 × 21 entries of 2 bytes each.
        val tiles = n.member(24)?.takeIf { it.size >= 2688 } ?: return null
        val snorl = ncgrData(n.member(22)) ?: return null
        val pal = buildList { palettes(n.member(21)).forEach { addAll(it.toList()) } }.toIntArray()
        val img = RomArt.Image(WIDE_TILES_X * 8, 21 * 8)
        for (y in 0 until 21 * 8) for (x in 0 until WIDE_TILES_X * 8) {
            // Each pixel byte picks a colour from the leading palette, so the colour sits at byte
            // offset index × 2.
            img.argb[y * img.width + x] = rgb555(u16(nscr, u8(nscr, 512 + y * WIDE_TILES_X * 8 + x) * 2))
        }
        for (ty in 0 until 21) for (tx in 0 until WIDE_TILES_X) {
            val e = u16(tiles, 2 * (ty * WIDE_TILES_X + tx))
            // Bits 0-9 select the tile, bit 10 flips it horizontally, bit 11 flips it vertically,
            // and bits 12-15 select a palette.
            val tile = e and 0x3FF; val hf = e and 0x0400 != 0; val vf = e and 0x0800 != 0; val p = e shr 12
            for (py in 0 until 8) for (px in 0 until 8) {
                val sx = if (hf) 7 - px else px
                val sy = if (vf) 7 - py else py
                val at = tile * 64 + sy * 8 + sx
                // A tile index past the end of the tile data reads as colour 0 and draws nothing.
                val v = if (at in snorl.indices) u8(snorl, at) else 0
                if (v != 0) {
                    // Tiles are 8-bit, so palette p starts at flat index p × 256 and colour 0 is
                    // left transparent.
                    pal.getOrNull(p * 256 + v)?.let { img.argb[(ty * 8 + py) * img.width + tx * 8 + px] = it }
                }
            }
        }
        write(dir, "regionmap/${f.map}.png", img.png())
        return Unit
    }

    /** Draws an NSCR screen of 8-bit tiles onto [img], skipping colour 0. */
    private fun drawScreen8(img: RomArt.Image, nscr: ByteArray, tiles: ByteArray, pal: IntArray) {
        // The header width sits at +8 and the height at +10, both in pixels, and the entries start
        // at +20.
        val at = indexOf(nscr, "NRCS") ?: return
        val cols = u16(nscr, at + 8) / 8
        // Rows are rounded up to cover a partial bottom tile row, which is then clipped pixel by
        // pixel.
        val rows = minOf(u16(nscr, at + 10) / 8, (img.height + 7) / 8)
        for (ty in 0 until rows) {
            for (tx in 0 until minOf(cols, img.width / 8)) {
                val e = u16(nscr, at + 20 + (ty * cols + tx) * 2)
                val tile = e and 0x3FF; val hf = e and 0x0400 != 0; val vf = e and 0x0800 != 0; val p = e shr 12
                for (py in 0 until 8) for (px in 0 until 8) {
                    val y = ty * 8 + py
                    if (y < img.height) {
                        val i = tile * 64 + (if (vf) 7 - py else py) * 8 + (if (hf) 7 - px else px)
                        val v = if (i in tiles.indices) u8(tiles, i) else 0
                        if (v != 0) {
                            pal.getOrNull(p * 256 + v)?.let { img.argb[y * img.width + tx * 8 + px] = it }
                        }
                    }
                }
            }
        }
    }

}
