package com.garromex.app.companion.data

import kotlin.math.roundToInt
import okio.FileHandle
import okio.FileSystem
import okio.Path

object NdsArt {

    /**
     * Copies three bytes of every move record into a sidecar with a four-byte stride keyed by
     * move number, and writes the matching move-effect sidecar beside it.
     */
    private fun moveStats(f: FileHandle, header: ByteArray, dir: Path, path: String, gen5: Boolean, out: String) {
        val bytes = file(f, header, path) ?: return
        val narc = Narc(bytes)
        // Missing or short records stay zero.
        val stats = ByteArray(narc.size * 4)
        // Slot 0 is never filled, so move numbers index the buffer directly: move 5 lands in bytes
        // 20..22, and byte 23 stays zero.
        for (move in 1 until narc.size) {
            val rec = narc.member(move) ?: continue
            // The minimum size covers the highest byte read: index 6 for Gen5 and index 10
            // otherwise.
            if (rec.size < if (gen5) 7 else 11) continue
            stats[move * 4 + 0] = rec[if (gen5) 4 else 5]
            stats[move * 4 + 1] = rec[if (gen5) 5 else 6]
            stats[move * 4 + 2] = rec[if (gen5) 6 else 10]
        }
        write(dir, out, stats)
        write(dir, DsMoveStats.effectsPath(out), moveEffects(narc, gen5))
    }

    /**
     * Copies the effect bytes of every move record into a buffer with a four-byte stride keyed
     * by move number: the two effect bytes, plus two more bytes for Gen5 records.
     */
    private fun moveEffects(narc: Narc, gen5: Boolean): ByteArray {
        val out = ByteArray(narc.size * 4)
        for (move in 1 until narc.size) {
            val rec = narc.member(move) ?: continue
            // Gen5 needs 19 bytes because byte 18 is read. Other records need only their first
            // two.
            if (rec.size < if (gen5) 19 else 2) continue
            out[move * 4] = rec[if (gen5) 16 else 0]
            out[move * 4 + 1] = rec[if (gen5) 17 else 1]
            if (gen5) {
                out[move * 4 + 2] = rec[7]
                out[move * 4 + 3] = rec[18]
            }
        }
        return out
    }

    /**
     * Reads the move effect bytes straight off the ROM in the layout of [moveEffects], or null
     * when no supported hack is loaded or the move archive is missing. Blocking I/O.
     */
    fun readHackMoveEffects(rom: Path): ByteArray? {
        FileSystem.SYSTEM.openReadOnly(rom).use { f ->
            val header = read(f, 0L, 512)
            // The first loaded hack wins, so Renegade Platinum is checked before the gold and
            // black hacks.
            val (path, gen5) = when {
                RenegadePlatinum.data != null -> "/poketool/waza/pl_waza_tbl.narc" to false
                SacredGold.data != null || HeartfeltGold.data != null -> "/a/0/1/1" to false
                Black2Redux.data != null || BoundlessBlack2.data != null -> "/a/0/2/1" to true
                else -> return null
            }
            val bytes = file(f, header, path) ?: return null
            return moveEffects(Narc(bytes), gen5)
        }
    }

    /** Exports the box icons, item icons, PokéGear, bag pockets and Pokédex of Origin. */
    private fun extractOrigin(f: FileHandle, header: ByteArray, dir: Path): Boolean {
        val narc = Narc(file(f, header, "/data/pokeicon.narc") ?: return false)
        // Box icons: the palette index of each species is a byte table at a fixed ROM offset.
        val pals = palettes(narc.member(0))
        val ids = read(f, 1062908L, 1441)
        // Entry 0 of the table is skipped. Species n uses icon member 7 + 2n, so 25 maps to 57.
        for (n in 1 until 1441) {
            val pal = pals.getOrNull(u8(ids, n)) ?: continue
            icon(narc.member(7 + 2 * n), pal)
                ?.let { write(dir, "nds/originhg/pokemon/$n.png", it.png()) }
        }
        pals.firstOrNull()?.let { icon(narc.member(2889), it) }
            ?.let { write(dir, "nds/originhg/pokemon/2000.png", it.png()) }
        // Items: frame and palette pairs, indexed by item number.
        file(f, header, "/a/0/1/8")?.let { Narc(it) }?.let { narc ->
            for (id in 1 until (narc.size - 2) / 2) {
                palettes(narc.member(2 * id + 3)).firstOrNull()?.let { pk ->
                    icon(narc.member(2 * id + 2), pk, 32)
                        ?.let { write(dir, "nds/originhg/items/$id.png", it.png()) }
                }
            }
        }
        // PokéGear skins.
        file(f, header, "/a/1/4/4")?.let { pokegear(Narc(it), dir) }
        // Bag pockets.
        file(f, header, "/a/0/1/5")?.let { NdsArt.bagPockets(Narc(it), dir) }
        // Pokédex.
        dexOrigin(f, header, dir)
        return true
    }

    /** Exports the box icons, item icons, PokéGear, bag pockets and Pokédex of Heartfelt Gold. */
    private fun extractHeartfelt(f: FileHandle, header: ByteArray, dir: Path): Boolean {
        val narc = Narc(file(f, header, "/a/0/2/0") ?: return false)
        // Box icons: the palette index of each species is a byte table in member 9 of /a/0/2/8.
        val pals = palettes(narc.member(0))
        val ids = file(f, header, "/a/0/2/8")?.let { Narc(it).member(9) } ?: return false
        // This is clamped to the table length, so a short member 9 limits the species exported
        // rather than overflowing.
        for (n in 1..minOf(1534, ids.size - 1)) {
            val pal = pals.getOrNull(u8(ids, n)) ?: continue
            icon(narc.member(n + 7), pal)
                ?.let { write(dir, "nds/heartfelt/pokemon/$n.png", it.png()) }
        }
        // Items: the table packs the frame member in the high half and the palette member in
        // the low half.
        file(f, header, "/a/0/1/8")?.let { Narc(it) }?.let { items ->
            for ((id, slots) in itemIconsHeartGold) {
                // A packed value of 0x00050006 means frame member 5 and palette member 6.
                val pal = palettes(items.member(slots and 0xffff)).firstOrNull() ?: continue
                val image = icon(items.member(slots ushr 16), pal, 32) ?: continue
                write(dir, "nds/heartfelt/items/$id.png", image.png())
            }
        }
        // PokéGear skins.
        file(f, header, "/a/1/4/4")?.let { pokegear(Narc(it), dir) }
        // Bag pockets.
        file(f, header, "/a/0/1/5")?.let { bagPockets(Narc(it), dir) }
        // Pokédex.
        dexHeartfelt(f, header, dir)
        return true
    }

    /**
     * Writes the Heartfelt Gold Pokédex as one tab-separated row per species, then the front
     * sprite of every species.
     */
    private fun dexHeartfelt(f: FileHandle, header: ByteArray, dir: Path) {
        fun b(rec: ByteArray, off: Int): Int = u8(rec, off)

        /** Ability name for the u16 index at [off]; 0 means none. */
        fun ability(rec: ByteArray, abilities: List<String>, off: Int): String {
            val id = u16(rec, off)
            // An index past the name list gives an empty name, the same as 0.
            return if (id != 0) abilities.getOrElse(id) { "" } else ""
        }

        val text = Narc(file(f, header, "/a/0/2/7") ?: return)
        // Without the entry, name, personal, word, learnset or evolution data the whole dex is
        // skipped, sprites included. Ability, weight and height text are optional.
        val entries = text.member(803)?.let { Gen4Text.lines(it) } ?: return
        val names = text.member(816)?.let { Gen4Text.lines(it) } ?: return
        val abilities: List<String> = text.member(720)?.let { Gen4Text.lines(it) } ?: emptyList()
        val weights: List<String> = text.member(812)?.let { Gen4Text.lines(it) } ?: emptyList()
        val heights: List<String> = text.member(814)?.let { Gen4Text.lines(it) } ?: emptyList()
        val personal = Narc(file(f, header, "/a/0/0/2") ?: return)
        val wordTable = file(f, header, "/a/1/3/8")?.let { Narc(it).member(0) } ?: return
        val learnsets = file(f, header, "/a/0/3/3")?.let { Narc(it).member(0) } ?: return
        val evolutions = Narc(file(f, header, "/a/0/3/4") ?: return)
        val species = (1..1025).map { HeartfeltGold.speciesOf(it) }

        val builder = StringBuilder()
        for (sp in species) {
            val rec = personal.member(sp) ?: continue
            if (rec.size < 28) continue
            // Height in inches and weight in tenths of a pound, parsed from the dex text.
            val height = HEIGHT_TEXT.find(heights.getOrElse(sp) { "" })
                ?.let { it.groupValues[1].toInt() * 12 + it.groupValues[2].toInt() }
            val weight = WEIGHT_TEXT.find(weights.getOrElse(sp) { "" })
                ?.let { it.groupValues[1].toInt() * 10 + it.groupValues[2].toInt() }
            // Up to 41 (u16, u16) pairs per species, 164 bytes each, ended by 0xFFFF.
            val learned = (0 until 41).asSequence()
                .map { sp * 164 + it * 4 }
                .takeWhile { it + 4 <= learnsets.size }
                .map { u16(learnsets, it) to u16(learnsets, it + 2) }
                .takeWhile { it.first != 65535 }
                .toList()
            // Six-byte records of three u16 values; kept when the first is set and the third
            // fits in 11 bits.
            val evos = evolutions.member(sp)?.let { evo ->
                (0 until evo.size / 6).mapNotNull { k ->
                    val off = k * 6
                    val method = u16(evo, off)
                    val target = u16(evo, off + 4)
                    // A target of 2048 or more is dropped, since only values that fit in 11 bits
                    // are kept.
                    if (method != 0 && target ushr 11 == 0) "$method,${u16(evo, off + 2)},$target" else null
                }.joinToString(";")
            } ?: ""
            val word = sp * 2
            // Column order is positional, including bytes 4 and 5 before 3 and the two empty
            // columns. Reordering shifts every later field for the reader.
            val row = listOf(
                sp.toString(),
                names.getOrElse(sp) { "" },
                entries.getOrElse(sp) { "" }.replace("\n", "\\n"),
                (height?.let { (it * 0.254).roundToInt() } ?: 0).toString(),
                (weight?.let { (it / 2.20462).roundToInt() } ?: 0).toString(),
                b(rec, 0).toString(),
                b(rec, 1).toString(),
                b(rec, 2).toString(),
                b(rec, 4).toString(),
                b(rec, 5).toString(),
                b(rec, 3).toString(),
                b(rec, 6).toString(),
                b(rec, 7).toString(),
                b(rec, 8).toString(),
                b(rec, 16).toString(),
                b(rec, 20).toString(),
                b(rec, 21).toString(),
                ability(rec, abilities, 22),
                ability(rec, abilities, 26),
                if (word + 2 <= wordTable.size) u16(wordTable, word).toString() else "0",
                evos,
                learned.joinToString(",") { "${it.second}:${it.first}" },
                "",
                "",
                height?.toString() ?: "",
                weight?.toString() ?: "",
            )
            // Tabs inside fields become spaces, and entry newlines were escaped above, so each
            // species stays one row of fixed columns.
            builder.append(row.joinToString("\t") { it.replace("\t", " ") }).append('\n')
        }
        write(dir, "nds/heartfelt/dex.tsv", builder.toString().encodeToByteArray())

        val pics = Narc(file(f, header, "/a/0/0/4") ?: return)
        for (sp in species) {
            // Each species owns six members. Species 25 uses 154 for the palette and 153 or 152
            // for the sprite.
            val base = sp * 6
            val pal = palettes(pics.member(base + 4)).firstOrNull() ?: continue
            // The sprite at slot +3, or the one at +2 when that is missing or too small.
            val sheet = ncgrData(pics.member(base + 3))?.takeIf { it.size >= 6400 }
                ?: ncgrData(pics.member(base + 2))?.takeIf { it.size >= 6400 }
                ?: continue
            val pixels = unscanPokepic(sheet)
            // 4bpp pixels, 80 bytes per row; only the left 80x80 frame is drawn.
            val image = RomArt.Image(80, 80)
            for (y in 0 until 80) {
                for (x in 0 until 80) {
                    val row = y * 80
                    // Each row is 80 bytes, or 160 pixels at 4bpp. The image is also 80 wide, so y
                    // * 80 indexes both the byte row and the pixel row.
                    val v = u8(pixels, x / 2 + row)
                    // The low nibble is the even pixel. Index 0 is left transparent.
                    val index = if ((x and 1) == 1) v shr 4 else v and 0xf
                    if (index != 0) image.argb[row + x] = pal[index]
                }
            }
            write(dir, "nds/heartfelt/front/$sp.png", image.png())
        }
    }
}
