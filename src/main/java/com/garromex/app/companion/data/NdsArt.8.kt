package com.garromex.app.companion.data

import okio.FileHandle
import okio.Path

object NdsArt {
    private lateinit var BLACK_FRONT_BLOCKS: List<List<Int>>

    private class Oam(
        val x: Int, val y: Int, val w: Int, val h: Int,
        val tile: Int, val pal: Int, val hf: Boolean, val vf: Boolean,
    )

    // ─── Black / White ──────────────────────────────────────────────────────────

    private fun dexBlack(f: FileHandle, header: ByteArray, dir: Path, files: Gen5Files) {
        val msg = Narc(file(f, header, "/a/0/0/2") ?: return)
        val russian = russianBlack(header, msg)
        val description = Gen5Text.lines(msg.member(files.description) ?: return, russian) ?: return
        val category = Gen5Text.lines(msg.member(files.category) ?: return, russian) ?: return
        val abilities = msg.member(files.abilities)?.let { Gen5Text.lines(it, russian) } ?: emptyList()
        val reg = Narc(file(f, header, "/a/0/1/6") ?: return)
        val reverse = reg.member(files.regional)?.takeIf { it.size >= 1300 } ?: return
        val ptGen5 = Narc(file(f, header, "/a/0/1/8") ?: return)
        val evos = Narc(file(f, header, "/a/0/1/9") ?: return)

        val species = files.dexSpecies.flatten()
        // Up to 7 evolution entries of 6 bytes each: method, parameter, target species.
        val evolutions = (0..species.max()).map { n ->
            val evo = evos.member(n)
            if (evo == null) {
                emptyList()
            } else {
                (0 until 7).mapNotNull { k ->
                    val off = k * 6
                    if (off + 6 > evo.size) {
                        null
                    } else {
                        val method = u16(evo, off)
                        if (method == 0) null else intArrayOf(method, u16(evo, off + 2), u16(evo, off + 4))
                    }
                }
            }
        }
        // Evolution method 7 links exactly two species; its parameter is written as the partner's index.
        val tradePair = evolutions.indices.filter { i -> evolutions[i].any { it[0] == 7 } }.takeIf { it.size == 2 }

        val sb = StringBuilder()
        for (n in species) {
            val mon = reg.member(n) ?: continue
            if (mon.size < 0x38) continue
            // Missing entries and the value 999 both mean no regional number, which is written as
            // 0. Any other value is written one higher.
            val regional = if (n * 2 + 2 <= reverse.size) u16(reverse, n * 2) else 999
            val ndex = if (regional == 999) 0 else regional + 1
            sb.append(listOf(
                "$n",
                category.getOrElse(files.categoryLine(n)) { "" },
                description.getOrElse(files.descriptionLine(n)) { "" }.replace("\n", "\\n"),
                "${u16(mon, 0x24)}",
                "${u16(mon, 0x26)}",
                "${blackByte(mon, 0)}",
                "${blackByte(mon, 1)}",
                "${blackByte(mon, 2)}",
                "${blackByte(mon, 4)}",
                "${blackByte(mon, 5)}",
                "${blackByte(mon, 3)}",
                "${blackByte(mon, 6)}",
                "${blackByte(mon, 7)}",
                "${blackByte(mon, 8)}",
                "${blackByte(mon, 18)}",
                "${blackByte(mon, 22)}",
                "${blackByte(mon, 23)}",
                blackAbility(abilities, mon, 24),
                blackAbility(abilities, mon, 25),
                "${ndex}",
                evolutions[n].joinToString(";") { (method, param, target) ->
                    val p = if (method == 7 && tradePair != null) tradePair.first { it != n } else param
                    "$method,$p,$target"
                },
                ptGen5.member(n)?.let { bs ->
                    (0 until bs.size / 4).asSequence()
                        .map { k -> u16(bs, k * 4) to u16(bs, k * 4 + 2) }
                        .takeWhile { it.first != 0xFFFF }
                        .joinToString(",") { (first, second) -> "$second:$first" }
                } ?: "",
                (0x28 until 0x38).joinToString("") { hex(blackByte(mon, it), 2, uppercase = false) },
                blackAbility(abilities, mon, 26),
            ).joinToString("\t") { it.replace("\t", " ") })
            sb.append('\n')
        }
        write(dir, files.dex, sb.toString().encodeToByteArray())

        // Front sprites: LZ77-packed NCGR at member n or n + 1, NCLR at +18.
        val mons = Narc(file(f, header, "/a/0/0/4") ?: return)
        for (n in species) {
            val baseFile = files.frontMember(n)
            val pal = palettes(mons.member(baseFile + 18)).firstOrNull() ?: continue
            val ncgr = (0..1).firstNotNullOfOrNull { o ->
                mons.member(baseFile + o)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { Gen5Lz.decompress(it) }
                    ?.let { ncgrData(it) }
                    ?.takeIf { it.size >= 0x1200 }
            } ?: continue
            val img = RomArt.Image(96, 96)
            var tileIndex = 0
            // BLACK_FRONT_BLOCKS is lateinit and must be assigned before this loop runs. Blocks
            // take consecutive tiles, so a 64x64 block uses 64 tiles and the next block starts
            // after them.
            for ((ox, oy, width, height) in BLACK_FRONT_BLOCKS) {
                val tilesPerRow = width / 8
                val blockTiles = width * height / 64
                for (tile in 0 until blockTiles) {
                    val tx = ox + (tile % tilesPerRow) * 8
                    val ty = oy + (tile / tilesPerRow) * 8
                    for (y in 0 until 8) {
                        for (x in 0 until 8) {
                            val v = tilePixel(ncgr, tileIndex + tile, x, y)
                            if (v != 0) img.argb[(ty + y) * 96 + tx + x] = pal[v]
                        }
                    }
                }
                tileIndex += blockTiles
            }
            write(dir, "${files.front}/$n.png", img.png())
        }
    }

    private fun blackByte(mon: ByteArray, i: Int) = u8(mon, i)

    private fun blackAbility(list: List<String>, mon: ByteArray, i: Int): String {
        // An ability byte of 0 or an index beyond the list both give an empty field.
        if (blackByte(mon, i) == 0) return ""  // 0 means no ability
        return list.getOrElse(blackByte(mon, i)) { "" }
    }

    private fun ncgrData(ncgr: ByteArray?): ByteArray? {
        if (ncgr == null) return null
        val char = indexOf(ncgr, "RAHC") ?: return null
        val dataSize = u32(ncgr, char + 24).toInt()
        // The data offset is measured from char + 8. The copy is clamped so a size that runs past
        // the end of the file cannot overrun it.
        val dataStart = char + 8 + u32(ncgr, char + 28).toInt()
        return ncgr.copyOfRange(dataStart, minOf(ncgr.size, dataStart + dataSize))
    }

    private fun tilePixel(tiles: ByteArray, tile: Int, x: Int, y: Int): Int {
        // Tiles are 4 bits per pixel: 32 bytes per 8x8 tile, 4 bytes per row, and the left pixel
        // of each pair sits in the low nibble. For tile 2, x 5, y 3 the offset is 64 + 12 + 2 =
        // 78, high nibble. Offsets past the data read as 0, which is transparent.
        val off = tile * 32 + y * 4 + (x shr 1)
        if (off !in tiles.indices) return 0
        val b = u8(tiles, off)
        return if ((x and 1) == 1) b shr 4 else b and 0xF
    }

    private fun drawScreen(img: RomArt.Image, nscr: ByteArray, tiles: ByteArray, pal: IntArray) {
        val screen = indexOf(nscr, "NRCS") ?: return
        val widthTiles = u16(nscr, screen + 8) / 8
        val heightTiles = u16(nscr, screen + 10) / 8
        for (ty in 0 until minOf(heightTiles, img.height / 8)) {
            for (tx in 0 until minOf(widthTiles, img.width / 8)) {
                // Each screen cell packs the tile in bits 0-9, horizontal flip in bit 10, vertical
                // flip in bit 11 and a 16-colour palette bank in bits 12-15, so the colour index
                // is bank * 16 + v.
                val cell = u16(nscr, screen + 20 + (ty * widthTiles + tx) * 2)
                val tile = cell and 0x3FF
                val vflip = cell and 0x800 != 0
                val hflip = cell and 0x400 != 0
                val palette = cell ushr 12
                for (y in 0 until 8) {
                    for (x in 0 until 8) {
                        val sx = if (hflip) 7 - x else x
                        val sy = if (vflip) 7 - y else y
                        val v = tilePixel(tiles, tile, sx, sy)
                        if (v != 0) pal.getOrNull(palette * 16 + v)?.let { img.argb[(ty * 8 + y) * img.width + tx * 8 + x] = it }
                    }
                }
            }
        }
    }

    // ─── shared ─────────────────────────────────────────────────────────────────

    private fun ncerCells(ncer: ByteArray, useMapping: Boolean = false): List<List<Oam>> {
        val bank = indexOf(ncer, "KBEC") ?: return emptyList()
        // The low two bits of this word scale tile indices, so a mapping of 2 turns tile 5 into
        // tile 20.
        val mapping = if (useMapping) (u32(ncer, bank + 16).toInt() and 3) else 0
        val cellCount = u16(ncer, bank + 8)
        val mapped = u16(ncer, bank + 10) == 1
        val oamRel = u32(ncer, bank + 12).toInt()
        val cellBase = bank + 8 + oamRel
        // Cells are 16 bytes when the flag at bank + 10 is 1, otherwise 8. The OAM data starts
        // right after the last cell entry.
        val cellSize = if (mapped) 16 else 8
        val oamBase = cellCount * cellSize + cellBase
        val sizes = arrayOf(
            intArrayOf(8, 8, 16, 16, 32, 32, 64, 64),
            intArrayOf(16, 8, 32, 8, 32, 16, 64, 32),
            intArrayOf(8, 16, 8, 32, 16, 32, 32, 64),
        )
        return (0 until cellCount).map { i ->
            val entry = i * cellSize + cellBase
            val count = u16(ncer, entry)
            val oamOff = u32(ncer, entry + 4).toInt()
            (0 until count).mapNotNull { j ->
                val at = oamBase + oamOff + j * 6
                if (at + 6 > ncer.size) return@mapNotNull null
                val a0 = u16(ncer, at); val a1 = u16(ncer, at + 2); val a2 = u16(ncer, at + 4)
                val shape = (a0 shr 14) and 3
                // Shape 3 has no row in the sizes table, so skipping it here keeps the lookup in
                // range.
                if (shape == 3) return@mapNotNull null // prohibited OAM shape
                val size = (a1 shr 14) and 3
                // The row is picked by shape, and the pair within it by size. Shape 1 with size 2
                // gives 32 wide by 16 high.
                val wh = sizes[shape][size * 2]
                val ht = sizes[shape][size * 2 + 1]
                Oam(
                    x = (if (a1 and 0x1FF >= 256) (a1 and 0x1FF) - 512 else a1 and 0x1FF),
                    y = (if (a0 and 0xFF >= 128) (a0 and 0xFF) - 256 else a0 and 0xFF),
                    w = wh, h = ht,
                    tile = (a2 and 0x3FF) shl mapping, pal = a2 shr 12,
                    hf = a1 and 0x1000 != 0, vf = a1 and 0x2000 != 0,
                )
            }
        }
    }

    private fun drawCell(img: RomArt.Image, cx: Int, cy: Int, cell: List<Oam>, tiles: ByteArray, pal: IntArray) {
        // Index 0 is drawn last so it ends up on top. Pixels outside the image are clipped, not
        // wrapped.
        for (s in cell.asReversed()) { // reverse: lowest OAM index draws on top
            val tilesW = s.w / 8
            for (y in 0 until s.h) {
                for (x in 0 until s.w) {
                    val rx = if (s.hf) s.w - 1 - x else x
                    val ry = if (s.vf) s.h - 1 - y else y
                    val v = tilePixel(tiles, s.tile + (ry / 8) * tilesW + rx / 8, rx % 8, ry % 8)
                    if (v == 0) continue
                    val px = cx + s.x + x
                    val py = cy + s.y + y
                    if (px in 0 until img.width && py in 0 until img.height) {
                        img.argb[py * img.width + px] = pal[v]
                    }
                }
            }
        }
    }

    private fun write(dir: Path, path: String, bytes: ByteArray) {
        dir.resolve(path).writeAtomically(bytes)
    }

    private fun FileHandle.read(off: Long, len: Int) = readFully(off, len)
}
