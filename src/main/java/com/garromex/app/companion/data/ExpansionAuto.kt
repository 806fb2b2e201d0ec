/*
 * Recognises a ROM carrying the RHHEXP marker and derives, from its header and tables, the
 * addresses, strides and counts a memory reader needs, then turns them into a NativeConfig.
 * describe reads header pointers and counts, probes the species, move and item tables and scans
 * for map section entries; it returns a Rom, or null with the failed step left in why. reads runs
 * the same checks on a whole image held in an array. config combines a Rom with resolved global
 * addresses, and settle later runs against live memory to find bag pockets, the item key and a
 * battle record layout, once both save block pointers land in EWRAM.
 */
package com.garromex.app.companion.data

object ExpansionAuto {

    private const val ROM = 0x08000000L
    private const val EWRAM = 0x02000000L
    private const val MAX_SECTIONS = 512
    private const val MIN_SECTIONS = 150
    private const val MAX_POCKETS = 10
    private const val SAVE_BLOCK1_SPAN = 0x4000L
    private const val EMERALD_PARTY = 0x238L
    private const val GF_PARTY = 0x194
    private const val GF_PARTY_COUNT = 0x190
    private const val GF_SPECIES_INFO = 0x1BC
    private const val GF_MOVES = 0x1CC
    private const val GF_ITEMS = 0x1C8
    private const val GF_ICON_PALETTES = 0x140
    private const val GF_PLAYER_GENDER = 0x1A4
    private const val SPECIES_ICON = 0x68
    private const val SPECIES_ICON_PAL = 0x8A
    private const val ITEM_NAME = 0x14
    private const val ITEM_ICON = 0x24
    private const val KEY_SEARCH = 0x200

    /**
     * Each check that fails returns null through no(), so why names the first failing step; any
     * exception, such as an index past the 1 KiB header buffer, is caught and its text stored in
     * why instead.
     */
    fun describe(reader: MemoryReader, size: Long): Rom? {
        fun no(step: Int): Rom? { why = "check $step"; return null }
        return try {
            val cart = reader.readCoreMemory(ROM, 0x400)
            // h is the first offset in the header where the marker bytes match; the version bytes
            // and counts are read relative to it.
            val h = (0..1000).firstOrNull { RHHEXP.indices.all { i -> cart[it + i] == RHHEXP[i] } } ?: return no(1)
            fun u8(o: Int) = cart[o].toInt() and 0xFF
            val version = "${u8(h + 6)}.${u8(h + 7)}.${u8(h + 8)}"
            val moveCount = u16le(cart, h + 10)
            val speciesCount = u16le(cart, h + 12)
            val itemCount = u16le(cart, h + 20)
            // These pointers sit at fixed offsets in the first 1 KiB of the ROM, not relative to
            // the marker.
            val species = u32le(cart, GF_SPECIES_INFO)
            val items = u32le(cart, GF_ITEMS)
            val moves = u32le(cart, GF_MOVES)
            val icons = u32le(cart, GF_ICON_PALETTES)
            val pgo = u32le(cart, GF_PLAYER_GENDER)
            // Counts outside these ranges, or a player gender offset outside 8..64, reject the ROM
            // before any table is read.
            if (speciesCount !in 387 until 2048 || moveCount !in 355 until 2048 || itemCount !in 300 until 1024 || pgo !in 8L until 65L) return no(2)
            val saveBlockBase = u32le(cart, GF_PARTY)
            // The party pointer must be exactly 4 past the party count pointer and lie in [0x238,
            // 825); for example, a value of 0x238 yields saveBlock1PosOff 0 and moneyOff 1168.
            if (saveBlockBase != u32le(cart, GF_PARTY_COUNT) + 4 || saveBlockBase !in EMERALD_PARTY until 825L) return no(16)

            if (!inRom(size, species, 1024) || !inRom(size, items, 1024) || !inRom(size, moves, 1024) || !inRom(size, icons, 48)) return no(3)

            val sp = reader.readCoreMemory(species, 1024)
            val bulba = indexOf(sp, BULBASAUR, 0) ?: return no(6)
            val iv = indexOf(sp, IVYSAUR, bulba + 1) ?: return no(7)
            val speciesStride = iv - bulba
            val nameOff = bulba - speciesStride
            // Entry 0 comes before the BULBASAUR entry, so the name offset inside an entry is
            // bulba minus the stride; for example, names found at 0x120 and 0x1E0 give stride 0xC0
            // and name offset 0x60, which passes every bound here.
            if (speciesStride !in 128 until 385 || speciesStride % 4 != 0 || nameOff !in 0 until speciesStride) return no(8)
            if (!inRom(size, species, speciesCount * speciesStride) || speciesStride <= SPECIES_ICON_PAL) return no(9)
            // Entry 1's icon pointer must reach 512 bytes of ROM, and the low three bits of its
            // palette index must be at most 5.
            if (!inRom(size, u32le(sp, speciesStride + SPECIES_ICON), 512) || (sp[speciesStride + SPECIES_ICON_PAL].toInt() and 7) > 5) return no(10)

            val mv = reader.readCoreMemory(moves, 256)
            // Each candidate stride is tested by reading the name pointers of entries 1 and 2, at
            // offsets it and 2*it; the first stride that names them Pound and Karate Chop becomes
            // the move stride.
            val pound = (0x20..0x60 step 4).firstOrNull {
                val m1 = readRomText(reader, size, u32le(mv, it))
                val m2 = readRomText(reader, size, u32le(mv, it * 2))
                m1.equals("Pound", true) && m2.equals("Karate Chop", true)
            } ?: return no(11)
            if (!inRom(size, moves, moveCount * pound)) return no(12)

            val it0 = reader.readCoreMemory(items, 512)
            // A stride is accepted when items 1 to 4 all have names containing "Ball" and item 1
            // has an icon pointer inside the ROM.
            val item0 = (0x28..0x60 step 4).firstOrNull {
                (1..4).all { k -> readRomText(reader, size, u32le(it0, k * it + ITEM_NAME))?.contains("Ball", true) == true } &&
                    inRom(size, u32le(it0, it + ITEM_ICON), 8)
            } ?: return no(13)
            if (!inRom(size, items, itemCount * item0)) return no(14)

            val (sections0, sectionCount) = sections(reader, size) { readRomText(reader, size, it) } ?: return no(15)

            Rom(version, size, species, speciesCount, speciesStride, nameOff, moves, moveCount, pound, items, itemCount, item0, sections0, sectionCount, icons, pgo, saveBlockBase + 600, saveBlockBase - EMERALD_PARTY)
        } catch (e: Throwable) { why = e.toString(); null }
    }

    /**
     * True only when the whole range [addr, addr + bytes) falls inside the mapped ROM.
     */
    private fun inRom(size: Long, addr: Long, bytes: Int) =
        addr >= ROM && addr + bytes <= ROM + size

    /**
     * Checks a complete image supplied through callbacks: size within 1 KiB..32 MiB, marker
     * present in the first 1 KiB, then describe, EngineSites and config must all succeed; any
     * exception counts as false.
     */
    fun reads(size: Long, readAt: (Long, Int) -> ByteArray?, all: () -> ByteArray?): Boolean {
        return try {
            if (size !in 0x400L..0x2000000L) return false
            val cart = readAt(0, 0x400)?.takeIf { it.size == 0x400 } ?: return false
            if (!(0..1000).any { RHHEXP.indices.all { i -> cart[it + i] == RHHEXP[i] } }) return false
            val bytes = all() ?: return false
            val rom = object : MemoryReader {
                override fun readCoreMemory(addr: Long, size: Int): ByteArray {
                    // Addresses are mapped to array offsets and clamped, and copyOf pads with
                    // zeros, so reads past the end return zero bytes rather than throwing.
                    val at = (addr - ROM).coerceIn(0, bytes.size.toLong()).toInt()
                    return bytes.copyOfRange(at, minOf(bytes.size, at + size)).copyOf(size)
                }
            }
            val d = describe(rom, bytes.size.toLong()) ?: return false
            val g = EngineSites.find(bytes.size.toLong()) { a, n -> rom.readCoreMemory(ROM + a, n) }
            config(d, g.mapValues { it.value.address }) != null
        } catch (e: Throwable) { false }
    }

    /**
     * Holds the reason the last describe call returned null: "check N" for a failed step or the
     * text of a caught exception.
     */
    var why: String? = null
        private set

    // Encodes ASCII letters in the Gen 3 character set (A = 0xBB, a = 0xD5).
    private fun letters(s: String) =
        ByteArray(s.length) { (if (s[it].isUpperCase()) s[it].code + 122 else s[it].code + 116).toByte() }

    private val BULBASAUR = letters("Bulbasaur")
    private val IVYSAUR = letters("Ivysaur")

    private val RHHEXP = "RHHEXP".toByteArray(Charsets.US_ASCII)
    private val KEY_OFFSETS = listOf(0xAC, 0xB0, 0xB4, 0x44)

    /**
     * A match also needs an 0xFF byte right after the needle, which is why the last start position
     * leaves one byte of room.
     */
    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int? =
        (from..hay.size - needle.size - 1).firstOrNull { i ->
            needle.indices.all { hay[i + it] == needle[it] } && hay[i + needle.size] == 0xFF.toByte()
        }

    /**
     * Reads up to 0x28 bytes, cut short at the ROM end; the text must hold an 0xFF terminator and
     * decode to non-empty text without replacement characters.
     */
    private fun readRomText(reader: MemoryReader, size: Long, addr: Long): String? {
        if (!inRom(size, addr, 1)) return null
        val b = reader.readCoreMemory(addr, minOf(0x28L, ROM + size - addr).toInt())
        if (0xFF.toByte() !in b) return null
        return Gen3Text.decode(b).trim().takeIf { it.isNotEmpty() && '\uFFFD' !in it }
    }

    // Finds the longest run of 8-byte map section entries whose name pointers mostly resolve to text.
    private fun sections(reader: MemoryReader, size: Long, text: (Long) -> String?): Pair<Long, Int>? {
        // best keeps the ROM address and length of the longest accepted run; start and count
        // describe the run being built.
        var best: Pair<Long, Int>? = null
        var start = -1L; var count = 0
        fun close() {
            // A run is judged only if it has at least 150 entries and is longer than the best so
            // far; at most 512 entries are checked, and at least 90% of their name pointers must
            // resolve, so 200 entries need 180 hits.
            if (count >= MIN_SECTIONS && count > (best?.second ?: 0)) {
                val n = minOf(count, MAX_SECTIONS)
                val buf = reader.readCoreMemory(start + ROM, n * 8)
                val hits = (0 until n).count { text(u32le(buf, it * 8 + 4)) != null }
                if (hits * 10 >= n * 9) best = start + ROM to n
            }
            count = 0; start = -1
        }
        var base = 0L
        var parseNext = 0L
        // The scan stops at the size rounded down to a multiple of 4.
        val words = size and 3L.inv()
        while (base < words) {
            val len = minOf(0x40000L, words - base).toInt()
            val buf = reader.readCoreMemory(ROM + base, len)
            var i = 0
            while (i + 8 <= len) {
                val offset = base + i
                // While a run is open, words before the end of its last matched entry are stepped
                // over.
                if (count > 0 && offset < parseNext) {
                    i += 4
                    continue
                }
                val id = buf[i + 7]
                // An entry matches when byte 7 is 8 or 9, bytes 0 and 1 are below 64 and bytes 2
                // and 3 are in 1..31; a match advances by a whole entry, a miss by one word.
                if ((id == 8.toByte() || id == 9.toByte()) &&
                    (buf[i].toInt() and 0xFF) < 64 &&
                    (buf[i + 1].toInt() and 0xFF) < 64 &&
                    (buf[i + 2].toInt() and 0xFF) in 1..31 &&
                    (buf[i + 3].toInt() and 0xFF) in 1..31
                ) {
                    if (count == 0) start = offset
                    count++
                    parseNext = offset + 8
                    i += 8
                } else {
                    if (count > 0) close()
                    i += 4
                }
            }
            // When a full chunk leaves fewer than 8 bytes, the next chunk starts at that partial
            // entry, so entries crossing a chunk boundary are still read whole.
            val tail = if (i < len && len == 0x40000) i else len
            base += tail
            if (len < 0x40000) break
        }
        // A run still open at the end of the ROM is judged here as well.
        if (count > 0) close()
        return best
    }

    private fun configAt(globals: Map<String, Long>, name: String): Long = globals[name] ?: 0L

    /**
     * Returns null when any required global is missing or zero; bagPockets may still be zero here
     * and is resolved later by settle.
     */
    fun config(rom: Rom, globals: Map<String, Long>): NativeConfig? {
        val required = listOf(
            "playerParty", "playerPartyCount", "saveBlock1Ptr", "saveBlock2Ptr",
            "gMain", "mapHeader", "objectEvents", "battleMons", "battlerPositions",
            "battlersCount", "battleTypeFlags"
        )
        if (required.any { configAt(globals, it) == 0L }) return null
        val batLayout = battleLayouts(rom).first()
        return NativeConfig(
            configAt(globals, "playerParty"),
            configAt(globals, "playerPartyCount"),
            configAt(globals, "battleMons"),
            configAt(globals, "battlerPositions"),
            configAt(globals, "battlersCount"),
            configAt(globals, "battleTypeFlags"),
            configAt(globals, "gMain"),
            configAt(globals, "saveBlock1Ptr"),
            configAt(globals, "saveBlock2Ptr"),
            configAt(globals, "objectEvents"),
            configAt(globals, "mapHeader"),
            configAt(globals, "bagPockets"),
            0,
            172L,
            bagPocketOrder = EMERALD_BAG_POCKET_ORDER,
            monIconTable = rom.speciesInfo + SPECIES_ICON,
            monIconPalettes = rom.monIconPalettes,
            monIconPaletteIndices = rom.speciesInfo + SPECIES_ICON_PAL,
            itemIconTable = rom.items + ITEM_ICON,
            monIconStride = rom.speciesStride,
            monPalIdxStride = rom.speciesStride,
            monPalIdxMask = 7,
            itemIconStride = rom.itemStride,
            speciesMask = 2047,
            moveMask = 2047,
            heldItemMask = 1023,
            saveBlock1PosOff = rom.saveBlock1PosOff,
            playerGenderOff = rom.playerGenderOff,
            moneyOff = -1L,
            battleMonLayout = batLayout,
            partyMonLayout = if (rom.major <= 1 && rom.minor < 17) VANILLA_PARTY_MON else EXPANSION_LONG_NAME_PARTY_MON,
            itemDescs = ItemDescTable(rom.items + ITEM_NAME, rom.itemStride, -8, count = rom.itemCount),
            enemyParty = configAt(globals, "enemyParty"),
            battlerPartyIndexes = configAt(globals, "battlerPartyIndexes"),
        )
    }

    /**
     * Puts the layout preferred for the ROM version first, followed by the rest in candidate
     * order; for example, version 1.14 puts TEAM_ROCKET_V3_BATTLE_MON first.
     */
    private fun battleLayouts(rom: Rom): List<BattleMonLayout> {
        val candidates = listOf(
            GEN3_EVOLVED_BATTLE_MON, WISHES_BATTLE_MON, TEAM_ROCKET_V3_BATTLE_MON,
            RECORDKEEPERS_BATTLE_MON, EXPANSION_BATTLE_MON,
        )
        val first = when {
            rom.major > 1 || rom.minor >= 16 -> GEN3_EVOLVED_BATTLE_MON
            rom.minor == 15 -> WISHES_BATTLE_MON
            rom.minor >= 13 -> TEAM_ROCKET_V3_BATTLE_MON
            else -> EXPANSION_BATTLE_MON
        }
        return listOf(first) + (candidates - first)
    }

    /**
     * Both save block pointers must point into the 256 KiB EWRAM range; otherwise the config comes
     * back unchanged with keyed and battleSeen both false.
     */
    fun settle(reader: MemoryReader, rom: Rom, cfg: NativeConfig): Settled {
        val sb1Reg = u32le(reader.readCoreMemory(cfg.saveBlock1Ptr, 4), 0)
        val sb2Reg = u32le(reader.readCoreMemory(cfg.saveBlock2Ptr, 4), 0)
        if (!isEwram(sb1Reg) || !isEwram(sb2Reg)) return Settled(cfg, false, false)
        var nc = if (cfg.bagPocketCount != 0) cfg
                 else keyBag(reader, rom, cfg, sb1Reg, sb2Reg) ?: cfg
        val keyed = nc.bagPocketCount > 0
        // A battle counts as seen only when the battler count byte is 2 to 4 and bit 1 of the
        // in-battle byte in gMain is set.
        val bc = (reader.readCoreMemory(nc.battlersCount, 1)[0].toInt() and 0xFF) in 2..4
        val battle = bc && (reader.readCoreMemory(nc.gMain + nc.inBattleOff, 1)[0].toInt() and 2) != 0
        if (battle) {
            val confident = battleLayouts(rom).find { layout ->
                val bm = reader.readCoreMemory(nc.battleMons + layout.size, layout.size)
                val species = u16le(bm, layout.species) and layout.speciesMask
                val hp = u16le(bm, layout.hp)
                species in 1 until rom.speciesCount &&
                    (bm[layout.level].toInt() and 0xFF) in 1..100 &&
                    (u16le(bm, layout.maxHp) in 1..999) &&
                    hp <= u16le(bm, layout.maxHp)
            }
            if (confident != null) nc = nc.copy(battleMonLayout = confident)
        }
        return Settled(nc, keyed, battle)
    }

    // Locates the bag pockets and the item/money encryption key kept in save block 2.
    private fun keyBag(
        reader: MemoryReader, rom: Rom, c: NativeConfig, sb1: Long, sb2: Long,
    ): NativeConfig? {
        // The pocket table comes from the config if set, otherwise from an EWRAM scan; each 8-byte
        // entry holds a slot pointer and, at +4, a capacity byte.
        val pockets = c.bagPockets.takeIf { it != 0L } ?: findBagPockets(reader, sb1) ?: return null
        val table = reader.readCoreMemory(pockets, 10 * 8)
        val pocketCount = (0 until MAX_POCKETS).takeWhile { i -> isPocket(table, i * 8, sb1) }.size
        if (pocketCount == 0) return null
        val items = ArrayList<Int>()
        for (i in 0 until pocketCount) {
            val e = i * 8
            // At most 64 slots per pocket are read; each 4-byte slot holds an item id and a
            // quantity, and only quantities of non-zero ids are kept for testing keys.
            val n = minOf(table[e + 4].toInt() and 0xFF, 64)
            val body = reader.readCoreMemory(u32le(table, e), n * 4)
            for (j in 0 until n) {
                val id = u16le(body, j * 4)
                if (id != 0) items.add(u16le(body, j * 4 + 2))
            }
        }
        val money = u32le(reader.readCoreMemory(sb1 + rom.moneyOff, 4), 0)
        val sb2 = reader.readCoreMemory(sb2, KEY_SEARCH)

        // A key fits when it decodes money to at most 999999 and every quantity to 1..999; with
        // key 0x1234ABCD, a stored quantity of 0xABC8 decodes to 5. With no items, only the money
        // test applies.
        fun fits(v: Long) = (money xor v) <= 999999L &&
            items.all { id -> val d = id xor (v.toInt() and 0xFFFF); d in 1..999 }
        fun isKey(off: Int): Boolean {
            val v = u32le(sb2, off)
            return v ushr 16 != 0L && fits(v)
        }
        val stored = KEY_OFFSETS.firstOrNull { isKey(it) }
        val key = when {
            stored != null -> stored.toLong()
            // When key 0 already fits, encryptionKeyOff becomes -1; otherwise, or when an empty
            // bag and zero money prove nothing, every aligned offset is scanned and all hits must
            // hold the same value.
            fits(0).not() || (items.isEmpty() && money == 0L) -> {
                val scanned = (0..KEY_SEARCH - 4 step 4).filter { isKey(it) }
                if (scanned.isEmpty() || scanned.any { u32le(sb2, it) != u32le(sb2, scanned.first()) }) return null
                scanned.first().toLong()
            }
            else -> -1L
        }
        // Five pockets use the full order list; any other count takes its first entries and fills
        // positions past its end with 0.
        val order = if (pocketCount == 5) EMERALD_BAG_POCKET_ORDER
                    else (0 until pocketCount).map { EMERALD_BAG_POCKET_ORDER.getOrElse(it) { 0 } }
        return c.copy(bagPockets = pockets, bagPocketCount = pocketCount, encryptionKeyOff = key, bagPocketOrder = order, moneyOff = rom.moneyOff)
    }

    private fun isPocket(b: ByteArray, o: Int, sb1: Long): Boolean {
        val base = u32le(b, o)
        // A pocket entry must point into the first 16 KiB of save block 1 and have a capacity of 1
        // to 255.
        return base in sb1 until sb1 + SAVE_BLOCK1_SPAN && (b[o + 4].toInt() and 0xFF) in 1..255
    }

    private fun findBagPockets(reader: MemoryReader, sb1: Long): Long? {
        val ewram = reader.readCoreMemory(EWRAM, 0x40000)
        for (i in 0..ewram.size - 40 step 4) {
            // A table needs five valid entries in a row and may grow to ten; its pockets, taken as
            // capacity times 4 bytes each, must not overlap and must span at most 0x1000 bytes in
            // total.
            if (!(0 until 5).all { isPocket(ewram, i + it * 8, sb1) }) continue
            val n = (0 until MAX_POCKETS).takeWhile { i + it * 8 + 8 <= ewram.size && isPocket(ewram, i + it * 8, sb1) }.size
            val ranges = (0 until n).map { j: Int -> val o = i + j * 8; (u32le(ewram, o)) to ((ewram[o + 4].toInt() and 0xFF) * 4L) }.sortedBy { it.first }
            // After sorting by address, for example, a pocket at 0x100 with 30 slots ends at
            // 0x178, so a next pocket at 0x150 rejects the candidate.
            if (ranges.zipWithNext().any { (a, b) -> b.first < a.first + a.second }) continue
            if (ranges.last().let { it.first + it.second } - ranges.first().first > 0x1000) continue
            return EWRAM + i
        }
        return null
    }

    private fun isEwram(p: Long) = p in EWRAM until EWRAM + 0x40000

    class Rom(
        val version: String,
        val size: Long,
        val speciesInfo: Long,
        val speciesCount: Int,
        val speciesStride: Int,
        val speciesNameOff: Int,
        val moves: Long,
        val moveCount: Int,
        val moveStride: Int,
        val items: Long,
        val itemCount: Int,
        val itemStride: Int,
        val sections: Long,
        val sectionCount: Int,
        val monIconPalettes: Long,
        val playerGenderOff: Long,
        val moneyOff: Long,
        val saveBlock1PosOff: Long,
    ) {
        /**
         * "1.16.2" gives major 1 and minor 16; a missing or non-numeric part gives 0.
         */
        val major get() = version.substringBefore('.').toIntOrNull() ?: 0
        val minor get() = version.split('.').getOrNull(1)?.toIntOrNull() ?: 0
        internal fun text() = MappedExpansionText(
            speciesInfo, speciesCount, moves, moveStride, moveCount,
            items, itemCount, sections, speciesStride, speciesNameOff,
            itemStride, sectionCount, size,
        )
        override fun toString() = "expansion $version: species ${speciesInfo.toString(16)}+${speciesStride.toString(16)}*$speciesCount" +
            " moves ${moves.toString(16)}+${moveStride.toString(16)}*$moveCount items ${items.toString(16)}+${itemStride.toString(16)}*$itemCount sections ${sections.toString(16)}*$sectionCount"
    }

    /**
     * keyed is true once bag pockets are known; battleSeen records whether the battle checks
     * passed on this call.
     */
    class Settled(val cfg: NativeConfig, val keyed: Boolean, val battleSeen: Boolean)
}

// The expansion builds' battle and party records; the tree holds no values for them, so reading one throws.
internal lateinit var GEN3_EVOLVED_BATTLE_MON: BattleMonLayout
internal lateinit var WISHES_BATTLE_MON: BattleMonLayout
internal lateinit var TEAM_ROCKET_V3_BATTLE_MON: BattleMonLayout
internal lateinit var RECORDKEEPERS_BATTLE_MON: BattleMonLayout
internal lateinit var EXPANSION_BATTLE_MON: BattleMonLayout
/**
 * Used by config as the party layout for versions 1.17 and above.
 */
internal lateinit var EXPANSION_LONG_NAME_PARTY_MON: PartyMonLayout
