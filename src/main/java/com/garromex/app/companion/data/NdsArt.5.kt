package com.garromex.app.companion.data

import okio.FileHandle
import okio.FileSystem
import okio.Path
import okio.use

object NdsArt {

    @Volatile
    private var names: Names? = null

    /** 138 machine move ids: the 100-entry table first, then the 38 entries of the second table. */
    private fun readMachines(f: FileHandle): IntArray {
        val rest = read(f, 1064876L, 76)
        val first = read(f, 1064952L, 200)
        // The table at the higher offset supplies indices 0–99, and indices 100–137 come from the
        // 76-byte table, so index 100 reads rest[0].
        return IntArray(138) { i -> if (i < 100) u16(first, i * 2) else u16(rest, (i - 100) * 2) }
    }

    /**
     * use is inline, so the handle is closed on the early null returns inside the lambda as well.
     */
    fun readOrigin(rom: Path): OriginHeartGold.Data? = FileSystem.SYSTEM.openReadOnly(rom).use { f ->
        val header = read(f, 0L, 512)
        val personal = file(f, header, "/a/0/0/2") ?: return null
        val personalNarc = Narc(personal)
        val species = HashMap<Int, SpeciesTypes>()
        for (i in 1 until 1441) {
            val m = personalNarc.member(i)
            if (m != null && m.size >= 8) species[i] = SpeciesTypes(u8(m, 6), u8(m, 7))
        }
        // Without ROM names this list is empty and every move is skipped, because this reader has
        // no built-in fallback.
        val moveNames = readNames(rom)?.moves ?: emptyList()
        val moveData = file(f, header, "/extra/new_move_data.narc") ?: return null
        val moveNarc = Narc(moveData)
        val moves = HashMap<Int, MoveInfo>()
        val categories = HashMap<Int, Int>()
        for (i in 1 until moveNarc.size) {
            val m = moveNarc.member(i) ?: continue
            val name = moveNames.getOrNull(i)?.takeIf { it.isNotBlank() }
            if (name != null && m.size >= 4) {
                moves[i] = MoveInfo(name, u8(m, 0), u8(m, 3))
                // Raw category 1 becomes 0, 2 becomes 1, and every other value becomes 2.
                categories[i] = when (u8(m, 2)) {
                    1 -> 0
                    2 -> 1
                    else -> 2
                }
            }
        }
        // 18×18 effectiveness grid, stored in quarters; neutral entries are left out.
        val chart = HashMap<Int, Int>()
        val chartBytes = read(f, 2263136L, 324)
        for (a in 0 until 18) {
            for (d in 0 until 18) {
                // A stored byte of 2 gives 50, 4 gives 100 (neutral, not stored) and 8 gives 200.
                // Attacker 3 against defender 7 is keyed 307.
                val pct = u8(chartBytes, a * 18 + d) * 25
                if (pct != 100) chart[a * 100 + d] = pct
            }
        }
        // 6-byte records: key u16, value u16, sub-key u8; keyed as (key << 8) | sub-key.
        val lookup = HashMap<Long, Int>()
        val lookupBytes = read(f, 1060288L, 2490)
        for (i in 0 until 415) {
            val o = i * 6
            val key = u16(lookupBytes, o)
            val value = u16(lookupBytes, o + 2)
            val sub = u8(lookupBytes, o + 4)
            // Records with a zero key or value are dropped; key 0x0102 with sub-key 3 gives
            // 0x10203.
            if (key != 0 && value != 0) lookup[sub.toLong() or (key.toLong() shl 8)] = value
        }
        val machines = readMachines(f)
        val maps = read(f, 1013700L, 12960)
        val encounters = file(f, header, "/a/0/3/7")?.let { Narc(it) }
        val encounterList = ArrayList<Int>()
        for (i in 0 until 540) {
            val id = u8(maps, i * 24)
            // 255 in the first byte of a 24-byte map record means the map has no encounters.
            val e = if (id == 255 || encounters == null) null else encounters.member(id)
            if (e != null && e.size >= 2) encounterList.addAll(listOf(i, u8(e, 0), u8(e, 1)))
        }
        OriginHeartGold.Data(species, moves, categories, chart, lookup, machines, encounterList.toIntArray())
    }

    fun readRenegade(rom: Path): RenegadePlatinum.Data? = FileSystem.SYSTEM.openReadOnly(rom).use { f ->
        val header = read(f, 0L, 512)
        val personal = file(f, header, "/poketool/personal/pl_personal.narc") ?: return null
        val personalNarc = Narc(personal)
        val species = HashMap<Int, SpeciesTypes>()
        for (i in 1 until personalNarc.size) {
            val m = personalNarc.member(i)
            if (m != null && m.size >= 8) species[i] = SpeciesTypes(u8(m, 6), u8(m, 7))
        }
        val moveNames = readNames(rom)?.moves ?: emptyList()
        val waza = file(f, header, "/poketool/waza/pl_waza_tbl.narc") ?: return null
        val wazaNarc = Narc(waza)
        val moves = HashMap<Int, MoveInfo>()
        val categories = HashMap<Int, Int>()
        for (i in 1 until wazaNarc.size) {
            val m = wazaNarc.member(i)
            if (m == null || m.size < 5) continue
            // Fall back to the built-in Platinum table when the ROM has no usable name.
            val name = moveNames.getOrNull(i)?.takeIf { it.isNotBlank() }
                ?: moveDataPlatinum[i]?.name
                ?: continue
            moves[i] = MoveInfo(name, u8(m, 4), u8(m, 3))
            categories[i] = u8(m, 2)
        }
        // Triples of (attacker, defender, tenths), ended by 0xFF; 0xFE rows are skipped.
        val chart = HashMap<Int, Int>()
        val offset = RenegadePlatinum.typeChartOffset { off, len -> read(f, off, len) }
        // A null from typeChartOffset falls back to the fixed offset.
        val chartBytes = read(f, offset ?: 2817024L, 1024)
        var i = 0
        while (i + 3 <= chartBytes.size) {
            // The terminator is tested before the triple is read, and the loop guard stops at the
            // last full triple (at most 341 in 1024 bytes).
            if (u8(chartBytes, i) == 255) break
            val atk = u8(chartBytes, i)
            val def = u8(chartBytes, i + 1)
            // A stored 5 gives 50 and 20 gives 200.
            val pct = u8(chartBytes, i + 2) * 10
            if (atk != 254 && pct != 100) chart[atk * 100 + def] = pct
            i += 3
        }
        val machineBytes = read(f, 1002492L, 200)
        val machines = IntArray(100) { u16(machineBytes, it * 2) }
        val aux = read(f, 1001344L, 540)
        val maps = read(f, 958492L, 14232)
        val encounters = file(f, header, "/fielddata/encountdata/pl_enc_data.narc")?.let { Narc(it) }
        val encounterList = ArrayList<Int>()
        for (m in 0 until 593) {
            // Each 24-byte map record (593 × 24 = 14232) holds the encounter id at offset 14, and
            // 65535 means none.
            val id = u16(maps, m * 24 + 14)
            val e = if (id == 65535 || encounters == null) null else encounters.member(id)
            if (e != null && e.size >= 208) {
                // u32 values of 2^31 or more turn negative through toInt.
                encounterList.addAll(listOf(m, u32(e, 0).toInt(), u32(e, 204).toInt()))
            }
        }
        RenegadePlatinum.Data(species, moves, categories, chart, machines, aux, encounterList.toIntArray())
    }

    fun readRedux(rom: Path): Black2Redux.Data? = FileSystem.SYSTEM.openReadOnly(rom).use { f ->
        val header = read(f, 0L, 512)
        val code = Black2Redux.which { off, len -> read(f, off, len) } ?: return null
        val white2 = code == "IRDO"
        val chart = overlay(f, header, 167) ?: return null
        // The chart needs 18 × 18 = 324 bytes, and copyOf drops anything beyond that.
        if (chart.size < 324) return null
        val tmBytes = read(f, Black2Redux.tmMovesOffset(white2), 202)
        val machines = IntArray(101) { u16(tmBytes, it * 2) }
        hackTables(
            rom, f, header, chart.copyOf(324), 649, machines,
            readReduxIconPalettes(f, white2),
            readReduxItemIcons(f, white2),
        )
    }

    private fun hackTables(
        rom: Path,
        f: FileHandle,
        header: ByteArray,
        chartBytes: ByteArray,
        lastSpecies: Int,
        machines: IntArray,
        iconPalettes: ByteArray,
        itemIcons: Map<Int, Int>,
    ): Black2Redux.Data? {
        val personal = file(f, header, "/a/0/1/6") ?: return null
        val personalNarc = Narc(personal)
        val species = HashMap<Int, SpeciesTypes>()
        for (i in 1..lastSpecies) {
            val m = personalNarc.member(i)
            if (m != null && m.size >= 8) {
                species[i] = SpeciesTypes(Black2Redux.type(u8(m, 6)), Black2Redux.type(u8(m, 7)))
            }
        }
        val moveNames = readNames(rom)?.moves ?: emptyList()
        val waza = file(f, header, "/a/0/2/1") ?: return null
        val wazaNarc = Narc(waza)
        val moves = HashMap<Int, MoveInfo>()
        val categories = HashMap<Int, Int>()
        for (i in 1 until wazaNarc.size) {
            val m = wazaNarc.member(i)
            if (m == null || m.size < 4) continue
            // Fall back to the built-in Black table when the ROM has no usable name.
            val name = moveNames.getOrNull(i)?.takeIf { it.isNotBlank() }
                ?: moveDataBlack[i]?.name
                ?: continue
            moves[i] = MoveInfo(name, Black2Redux.type(u8(m, 0)), u8(m, 3))
            categories[i] = when (u8(m, 2)) {
                1 -> 0
                2 -> 1
                else -> 2
            }
        }
        val chart = HashMap<Int, Int>()
        for (a in 0 until 18) {
            for (d in 0 until 18) {
                val pct = u8(chartBytes, a * 18 + d) * 25
                // Keys use the same Black2Redux.type mapping as species and move types, so lookups
                // line up.
                if (pct != 100) chart[Black2Redux.type(a) * 100 + Black2Redux.type(d)] = pct
            }
        }
        val zones = file(f, header, "/a/0/1/2")?.let { Narc(it).member(0) } ?: ByteArray(0)
        val encounters = file(f, header, "/a/1/2/7")?.let { Narc(it) }
        val variants = List(4) { ArrayList<Int>() }
        // Zones are 48-byte records; a trailing partial record is ignored, and a missing zones
        // file gives no zones.
        for (z in 0 until zones.size / 48) {
            // The id takes the low 13 bits of the u16 at offset 20, and 8191 (all 13 bits set)
            // marks a zone with no encounter file.
            val id = u16(zones, z * 48 + 20) and 0x1fff
            // The elvis binds inside the else branch, so a missing encounter table or member skips
            // the zone, while id 8191 yields null and the zone is dropped by the size check below.
            val e = if (id == 8191) null else encounters?.member(id) ?: continue
            if (e != null && e.size >= 232) {
                for (v in 0 until 4) {
                    // Files with four 232-byte records give one per variant; shorter ones reuse the first.
                    val base = if (e.size >= 928) v * 232 else 0
                    fun r(k: Int) = u8(e, base + k)
                    variants[v].addAll(
                        listOf(
                            z,
                            r(0) or (r(1) shl 8) or (r(2) shl 16) or (r(3) shl 24),
                            r(4) or (r(5) shl 8) or (r(6) shl 16),
                        )
                    )
                }
            }
        }
        return Black2Redux.Data(
            species, moves, categories, chart, machines, iconPalettes, itemIcons,
            variants.map { it.toIntArray() },
        )
    }
}
