package com.garromex.app.companion.data

import okio.FileHandle
import okio.FileSystem
import okio.Path
import kotlin.math.max
import kotlin.math.min

object NdsArt {
    @Volatile
    private var names: Names? = null
    private val PLATINUM_MAP_CROP: IntArray
    private val GEN5_BLACK2_FILES: Gen5Files

    /** One OAM entry of an NCER cell. */
    private class Oam(
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int,
        val tile: Int,
        val pal: Int,
        val hf: Boolean,
        val vf: Boolean,
    )

    /** Reads overlay [id] through the ROM's overlay table and FAT, undoing BLZ compression when flagged. */
    private fun overlay(f: FileHandle, header: ByteArray, id: Int): ByteArray? {
        val ovtAddr = u32(header, 0x50)
        /**
         * Overlay table entries are 32 bytes each; an id past the table's size at header 0x54
         * yields null.
         */
        if (id * 32 + 32 > u32(header, 0x54)) return null
        val ov = read(f, ovtAddr + id * 32L, 32)
        val fileId = u32(ov, 24)
        /**
         * Bit 0 of the entry's last byte flags BLZ compression.
         */
        val compressed = (u8(ov, 31) and 1) != 0
        /**
         * FAT entries are 8 bytes: a start offset, then an end offset.
         */
        val fat = read(f, u32(header, 0x48) + fileId * 8, 8)
        val start = u32(fat, 0); val end = u32(fat, 4)
        /**
         * Empty or inverted ranges, and files over 4 MiB, are rejected before anything is
         * allocated.
         */
        if (end <= start || end - start > 4_194_304) return null
        val data = read(f, start, (end - start).toInt())
        return if (compressed) Gen5Lz.blz(data) else data
    }

    /** Platinum's region map, its block icons and the two player markers, written under regionmap/. */
    private fun townMap(narc: Narc, dir: Path) {
        // All palettes are flattened into one colour list, so screen entries can reach any
        // palette.
        val pal = palettes(narc.member(0)).flatMap { it.toList() }.toIntArray()
        val oPal = palettes(narc.member(2))
        val charData = ncgrData(narc.member(19)) ?: return
        // Both screens are drawn onto one full-size canvas, then cropped to the map area.
        val canvas = RomArt.Image(256, 192); canvas.argb.fill(if (pal.isNotEmpty()) pal[0] else 0xFF000000.toInt())
        for (id in intArrayOf(22, 24)) {
            val nscr = narc.member(id) ?: return
            drawScreen(canvas, nscr, charData, pal)
        }
        val mapImg = RomArt.Image(PLATINUM_MAP_CROP[2] - PLATINUM_MAP_CROP[0], PLATINUM_MAP_CROP[3] - PLATINUM_MAP_CROP[1])
        // The crop is copied row by row because the canvas stride is 256 and the crop is narrower.
        // Row y starts at (top + y) * 256 + left.
        for (y in 0 until mapImg.height) canvas.argb.copyInto(mapImg.argb, y * mapImg.width, (PLATINUM_MAP_CROP[1] + y) * 256 + PLATINUM_MAP_CROP[0], (PLATINUM_MAP_CROP[1] + y) * 256 + PLATINUM_MAP_CROP[0] + mapImg.width)
        write(dir, "regionmap/platinum_sinnoh.png", mapImg.png())
        // Block icons: every cell is drawn once with each of the palettes 5, 6 and 7, centred on 8,8.
        val charObj = ncgrData(narc.member(16)) ?: return
        val cells = narc.member(17) ?: return
        for ((block, cell) in ncerCells(cells).withIndex())
            for ((variant, palIndex) in intArrayOf(5, 6, 7).withIndex()) {
                val icon = RomArt.Image(16, 16)
                // A missing palette skips only that variant.
                drawCell(icon, 8, 8, cell, charObj, oPal.getOrNull(palIndex) ?: continue)
                write(dir, "regionmap/${platinumBlock(block, variant)}.png", icon.png())
            }
        // Player markers, one cell each, coloured by the palette of the cell's first OAM.
        val charPl = ncgrData(narc.member(10)) ?: return
        val playerCells = narc.member(11) ?: return
        val pcells = ncerCells(playerCells)
        for ((idx, name) in listOf("player_lucas", "player_dawn").withIndex())
            pcells.getOrNull(idx)?.let { cell ->
                val icon = RomArt.Image(16, 16)
                // A marker whose palette is missing is skipped, not drawn uncoloured.
                drawCell(icon, 8, 8, cell, charPl, oPal.getOrNull(cell.firstOrNull()?.pal ?: 0) ?: return@let)
                write(dir, "regionmap/$name.png", icon.png())
            }
    }

    /** Black 2 files with Redux's asset folders, icon palettes and item icons. */
    private fun reduxFiles(f: FileHandle, white2: Boolean): Gen5Files {
        val iconPalettes = readReduxIconPalettes(f, white2)
        return GEN5_BLACK2_FILES.copy(
            "nds/redux/pokemon", "nds/redux/items", "nds/redux/dex.tsv", "nds/redux/front",
            iconPalettes, readReduxItemIcons(f, white2),
        )
    }

    /** Redux's icon palette indices; only the low nibble of each byte is the palette. */
    private fun readReduxIconPalettes(f: FileHandle, white2: Boolean): ByteArray {
        val raw = read(f, Black2Redux.iconPalettesOffset(white2), 756)
        return raw.map { (it.toInt() and 0xf).toByte() }.toByteArray()
    }

    /** Redux's item icon entries for every Black 2 item, each two u16 halves joined into one value. */
    private fun readReduxItemIcons(f: FileHandle, white2: Boolean): Map<Int, Int> {
        val lastItem = itemIconsBlack2.keys.max()
        // Entries are 4 bytes, indexed by item id, so the table is read up to the highest id. An
        // empty icon map makes max() throw.
        val table = read(f, Black2Redux.itemIconsOffset(white2), (lastItem + 1) * 4)
        return itemIconsBlack2.keys.associateWith { item ->
            val offset = item * 4
            val high = u16(table, offset) shl 16
            // The first u16 becomes the high half of the value.
            u16(table, offset + 2) or high
        }
    }

    /** Black 2 files extended with Boundless's new species and item icons read from its ARM9. */
    private fun boundlessFiles(arm9: ByteArray, build: BoundlessBlack2.Build): Gen5Files? {
        val black = BoundlessBlack2
        // 752 bytes covers the 376 new species entries of 2 bytes each.
        if (arm9.size < max(build.newSpecies + 752, build.itemIconGaps + build.itemIconGapCount * 2)) return null
        val iconPalettes = ByteArray(1086)
        // Slots 0 to 709 come from Black 2, and slots 710 to 1085 hold the 376 new species, 1086
        // in all. A shorter Black 2 table leaves zeros.
        iconPalettesBlack2.copyInto(iconPalettes, 0, 0, min(iconPalettesBlack2.size, 710))
        // New species keep their icon palette in the top two bits of their table entry.
        for (i in 0 until 376) iconPalettes[i + 710] = (u16(arm9, build.newSpecies + i * 2) ushr 14).toByte()
        val gaps = IntArray(build.itemIconGapCount) { u16(arm9, build.itemIconGaps + it * 2) }
        val baseIcons = itemIconsBlack2
        // Where an item id appears in both, the Boundless icon replaces the Black 2 one.
        val itemIcons = baseIcons + (1..1178).mapNotNull { item -> black.newItemIcon(item, gaps)?.let { item to it } }
        return GEN5_BLACK2_FILES.copy(
            "nds/boundless/pokemon", "nds/boundless/items", "nds/boundless/dex.tsv", "nds/boundless/front",
            iconPalettes, itemIcons,
            townMapName = "boundless_map",
            pokemonRanges = listOf(1..650, 710..1085),
            pokemonKey = black::pokemonFile,
            frontRanges = listOf(1..649, 710..1085),
            frontKey = black::frontFile,
            dexKey = black::dexRow,
            itemKey = black::itemFile,
            expandedSpecies = true,
        )
    }

    /** Reads every Boundless table from the ROM, or null when it isn't a recognised Boundless build. */
    fun readBoundless(rom: Path): BoundlessBlack2.Data? {
        FileSystem.SYSTEM.openReadOnly(rom).use { handle ->
            val header = read(handle, 0L, 512)
            val build = BoundlessBlack2.buildOf { off, len -> read(handle, off, len) } ?: return null
            val arm = Gen5Lz.arm9(handle, header) ?: return null
            val bytes = arm.bytes ?: return null
            // The chart is 324 bytes; the machine table is 25 entries of 6 bytes, which is 150.
            if (bytes.size < max(build.chart + 324, build.newMachines + 150)) return null
            val files = boundlessFiles(bytes, build) ?: return null
            val machines = gen5TmMoves(handle, header) ?: return null
            val tables = hackTables(
                rom, handle, header, bytes.copyOfRange(build.chart, build.chart + 324), 1085, machines,
                files.iconPalettes, files.itemIcons,
            ) ?: return null
            // The low 14 bits are the entry's value; the top two hold the icon palette.
            val newSpecies = (0 until 376).associate { i ->
                (i + 710) to (u16(bytes, build.newSpecies + i * 2) and 0x3fff)
            }
            val newMachines = (0 until 25).associate { i ->
                val offset = i * 6
                u16(bytes, build.newMachines + offset) to u16(bytes, build.newMachines + offset + 2)
            }
            // Without this file the zone table is empty, so there are no zone places and no fly
            // spots.
            val zones = file(handle, header, "/a/0/1/2")?.let { Narc(it).member(0) } ?: ByteArray(0)
            // Zone headers are 48 bytes; the low nine bits at +26 are the zone's place name.
            val zonePlaces = (0 until zones.size / 48).associateWith { zone -> u16(zones, zone * 48 + 26) and 0x1ff }
            val names = readNames(rom)
            val places = names?.places ?: emptyList()
            val (townPlaces, townIds) = boundlessTownMap(handle, header, zones, zonePlaces) { place ->
                places.getOrNull(place) ?: place.toString()
            }
            val flySpots = townPlaces
                .filter { it.flag >= 0 && it.zone < zones.size / 48 }
                .map { place ->
                    FlySpot(
                        place.zone,
                        u32(zones, place.zone * 48 + 36).toInt(),
                        u32(zones, place.zone * 48 + 44).toInt(),
                        place.flag,
                    )
                }
            val itcm = build.itcmInArm9
            val itcmEnd = itcm + 24576
            // This is the 8192 bytes from itcm + 16384 to itcm + 24576, or empty when the ARM9 is
            // too short.
            val itcmBytes = if (bytes.size >= itcmEnd) bytes.copyOfRange(itcm + 16384, itcmEnd) else ByteArray(0)
            return BoundlessBlack2.Data(
                build, tables, newSpecies, newMachines, zonePlaces, townPlaces, townIds, flySpots, itcmBytes,
            )
        }
    }
}
