package com.garromex.app.companion.data

import okio.FileHandle
import okio.FileSystem
import okio.Path

/**
 * Reads data tables and sprite art out of NDS ROM images.
 */
object NdsArt {
    @Volatile
    private var names: Names? = null

    fun readHeartfelt(rom: Path): HeartfeltGold.Data? {
        FileSystem.SYSTEM.openReadOnly(rom).use { f ->
            val h = f.read(0, 0x200)
            val cfg = file(f, h, "/a/0/0/2") ?: return null
            val spTypes = HashMap<Int, SpeciesTypes>().apply {
                val pk = Narc(cfg)
                for (s in 1 until 1535) pk.member(s)?.takeIf { it.size >= 8 }
                    ?.let { this[s] = SpeciesTypes(u8(it, 6), u8(it, 7)) }
            }
            val moves = readNames(rom)?.moves.orEmpty()
            val mv = file(f, h, "/a/0/1/1") ?: return null
            val moveInfo = HashMap<Int, MoveInfo>(); val power = HashMap<Int, Int>()
            val mm = Narc(mv)
            for (m in 1 until mm.size) {
                val d = mm.member(m)?.takeIf { it.size >= 5 } ?: continue
                // Moves with no usable name get neither a MoveInfo nor a power entry, so a failed
                // name read leaves both maps empty.
                val n = moves.getOrNull(m)?.takeUnless { it.isBlank() || it.startsWith("MOVE_") } ?: continue
                moveInfo[m] = MoveInfo(n, u8(d, 4), u8(d, 3))
                power[m] = u8(d, 2)
            }
            // 3-byte records (a, b, percent / 10), ended by 0xFF; keyed by a * 100 + b
            val prob = HashMap<Int, Int>()
            val pb = f.read(0x3C4680, 0x400)
            var o = 0
            // Stops at the 0xFF marker or after 341 whole records, whichever comes first.
            while (o + 3 <= pb.size && u8(pb, o) != 0xFF) {
                val slot = u8(pb, o)
                val p = u8(pb, o + 2) * 10
                // Records from slot 0xFE, or at 100 percent, are dropped; bytes 3, 12, 5 store key
                // 312 with value 50.
                if (slot != 0xFE && p != 100) prob[slot * 100 + u8(pb, o + 1)] = p
                o += 3
            }
            // 12 * 1080 bytes hold exactly 540 entries of 0x18 bytes.
            val ent = f.read(0xFABE0, 12 * 1080)
            val archives = file(f, h, "/a/0/3/7")?.let { Narc(it) }
            val units = ArrayList<Int>()
            for (u in 0 until 12 * 45) {
                val idx = u8(ent, u * 0x18)
                val e = if (idx == 0xFF || archives == null) null else archives.member(idx)
                if (e == null || e.size < 2) continue
                // Flat triples: entry index, then the first two bytes of its archive member.
                units.add(u); units.add(u8(e, 0)); units.add(u8(e, 1))
            }
            return HeartfeltGold.Data(spTypes, moveInfo, power, prob, units.toIntArray())
        }
    }

    fun readSacredGold(rom: Path): SacredGold.Data? {
        FileSystem.SYSTEM.openReadOnly(rom).use { f ->
            val h = f.read(0, 0x200)
            val cfg = file(f, h, "/a/0/0/2") ?: return null
            val spTypes = HashMap<Int, SpeciesTypes>().apply {
                val pk = Narc(cfg)
                for (s in 1 until pk.size) pk.member(s)?.takeIf { it.size >= 8 }
                    ?.let { this[s] = SpeciesTypes(u8(it, 6), u8(it, 7)) }
            }
            val moves = readNames(rom)?.moves.orEmpty()
            val mv = file(f, h, "/a/0/1/1") ?: return null
            val moveInfo = HashMap<Int, MoveInfo>(); val power = HashMap<Int, Int>()
            val mm = Narc(mv)
            for (m in 1 until mm.size) {
                val d = mm.member(m)?.takeIf { it.size >= 5 } ?: continue
                val n = moves.getOrNull(m)?.takeUnless { it.isBlank() || it.startsWith("MOVE_") } ?: continue
                moveInfo[m] = MoveInfo(n, u8(d, 4), u8(d, 3))
                power[m] = u8(d, 2)
            }
            val model = ArrayList<Int>()
            val arm = Gen5Lz.arm9(f, h)
            // The four-character game code at header offset 12 picks which archive holds the
            // entries.
            val ipge = h.asciiString(12, 4) == "IPGE"
            val narc = file(f, h, if (ipge) "/a/1/3/6" else "/a/0/3/7")?.let { Narc(it) }
            val bytes = arm?.bytes
            // 0xF9E80 - 0xF6BE0 is 12960 bytes, the same 540 entries of 24 bytes read from the
            // file offset in readHeartfelt.
            val ent = if (bytes != null && bytes.size >= 0xF9E80)
                bytes.copyOfRange(0xF6BE0, 0xF9E80) else null
            if (ent != null && narc != null) for (i in 0 until 12 * 45) {
                val idx = u8(ent, i * 24)
                val e = if (idx != 255) narc.member(idx) else null
                if (e != null && e.size >= 2) { model.add(i); model.add(u8(e, 0)); model.add(u8(e, 1)) }
            }
            return SacredGold.Data(spTypes, moveInfo, power, model.toIntArray())
        }
    }

    private fun dexOrigin(f: FileHandle, h: ByteArray, dir: Path) {
        // Any missing required archive returns before anything is written.
        val msg = file(f, h, "/a/0/2/7") ?: return
        val m = Narc(msg)
        val desc = Gen4Text.lines(m.member(791) ?: return) ?: return
        val names = Gen4Text.lines(m.member(803) ?: return) ?: return
        val abil = m.member(711)?.let { Gen4Text.lines(it) } ?: emptyList()
        val pokestats = file(f, h, "/a/0/7/4") ?: return
        val ps = Narc(pokestats)
        val internal = ps.member(0) ?: return
        val external = ps.member(1) ?: return
        val cfg = file(f, h, "/a/0/0/2") ?: return; val cfgM = Narc(cfg)
        val lev = file(f, h, "/a/0/3/3") ?: return; val levM = Narc(lev)
        val evo = file(f, h, "/a/0/3/4") ?: return; val evoM = Narc(evo)
        val tutor = file(f, h, "/data/tutor_moves.narc") ?: return; val tutorM = Narc(tutor)
        val machines = readMachines(f)
        val dex = OriginHeartGold.dexMachines(machines)
        fun b(e: ByteArray, i: Int) = u8(e, i)
        // 32-bit entry of a per-species table, 0 past its end
        fun w(table: ByteArray, i: Int) = if (i * 4 + 4 <= table.size) u32(table, i * 4).toInt() else 0
        val sb = StringBuilder()
        for (sp in 1 until 1026) {
            val e = cfgM.member(sp)?.takeIf { it.size >= 28 } ?: continue
            // Pairs of u16 values in 4-byte records, cut at the first pair starting with 0xFFFF.
            val learnset = levM.member(sp)?.let { d ->
                (0 until d.size / 4).map { u16(d, it * 4) to u16(d, it * 4 + 2) }.takeWhile { it.first != 0xFFFF }
            } ?: emptyList()
            val reach = HashSet<Int>()
            tutorM.member(sp)?.let { d -> for (i in 0 until d.size / 2) u16(d, i * 2).takeIf { it != 0xFFFF }?.let(reach::add) }
            for ((_, m) in learnset) reach.add(m)
            // One bit per dex entry, lowest bit first: entry 10 sets bit 2 of byte 1, and 100
            // entries need 13 bytes.
            val compat = ByteArray((dex.size + 7) / 8)
            for (i in dex.indices) {
                // Move 0 never sets a bit; species 151 gets every listed move, and move 216 is set
                // for every species.
                val mv = dex[i]; if (mv != 0 && (sp == 151 || mv == 216 || mv in reach)) compat[i / 8] = (compat[i / 8].toInt() or (1 shl (i % 8))).toByte()
            }
            // 24 columns; the species number appears twice, and ability index 0 gives an empty
            // field.
            val cols = arrayOf(
                sp.toString(), names.getOrElse(sp) { "" }, desc.getOrElse(sp) { "" }.replace("\n", "\\n"),
                w(internal, sp).toString(), w(external, sp).toString(), b(e, 0).toString(),
                b(e, 1).toString(), b(e, 2).toString(), b(e, 4).toString(), b(e, 5).toString(),
                b(e, 3).toString(), b(e, 6).toString(), b(e, 7).toString(), b(e, 8).toString(), b(e, 16).toString(),
                b(e, 20).toString(), b(e, 21).toString(),
                u16(e, 22).let { a -> abil.getOrElse(a) { "" }.takeIf { a != 0 }.orEmpty() },
                u16(e, 24).let { a -> abil.getOrElse(a) { "" }.takeIf { a != 0 }.orEmpty() },
                sp.toString(),
                evoM.member(sp)?.let { d ->
                    (0 until d.size / 6).mapNotNull { i ->
                        val method = u16(d, i * 6); if (method == 0) null else "${method},${u16(d, i * 6 + 2)},${u16(d, i * 6 + 4)}"
                    }.joinToString(";")
                }.orEmpty(),
                learnset.joinToString(",") { "${it.first}:${it.second}" },
                compat.hex(),
                u16(e, 26).let { a -> abil.getOrElse(a) { "" }.takeIf { a != 0 }.orEmpty() },
            )
            // Tabs inside fields become spaces so every row keeps the same column count.
            sb.appendLine(cols.joinToString("\t") { it.replace("\t", " ") })
        }
        write(dir, "nds/originhg/dex.tsv", sb.toString().encodeToByteArray())
        // The TSV is already written, so a missing sprite archive only skips the images.
        val pic = file(f, h, "/data/pokepic_m.narc") ?: return
        val front = Narc(pic)
        for (sp in 1 until 1026) {
            // Tile data is member sp * 8 and its palette sp * 8 + 1, so species 25 uses members
            // 200 and 201.
            val pal = palettes(front.member(sp * 8 + 1)).firstOrNull() ?: continue
            // 80 rows of 80 bytes.
            val d = ncgrData(front.member(sp * 8))?.takeIf { it.size >= 6400 } ?: continue
            val img = RomArt.Image(80, 80)
            // 4bpp rows are 80 bytes wide; only the first 80 pixels of each row are drawn
            for (y in 0 until 80) for (x in 0 until 80) {
                val v = u8(d, y * 80 + (x shr 1))
                // The low nibble is the even pixel, the high nibble the odd one.
                val id = if (x and 1 == 1) v ushr 4 else v and 0xF
                // Palette index 0 leaves the pixel unset.
                if (id != 0) img.argb[y * 80 + x] = pal[id]
            }
            write(dir, "nds/originhg/front/$sp.png", img.png())
        }
    }
}
