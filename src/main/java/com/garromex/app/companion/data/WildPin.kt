package com.garromex.app.companion.data

import com.garromex.app.companion.i18n.tk

/**
 * The wild-encounter pin — units, ranges and blocks only, no device state: one species
 * written over every slot of a wild encounter table, across a contiguous level range.
 */
object WildPin {
    /**
     * Bytes per slot: min level, max level and a little-endian u16 species.
     */
    const val SLOT_BYTES = 4

    /** The land table: 12 × (min·max·species u16) = 48 bytes. */
    const val LAND_SLOTS = 12
    /**
     * 12 × 4 = 48 bytes for the land table.
     */
    const val BLOCK_BYTES = LAND_SLOTS * SLOT_BYTES
    val NUZLOCKE_REASON: String = tk("OFF IN A NUZLOCKE RUN")
    val BATTLE_REASON: String = tk("NOT IN A BATTLE")
    val COOP_REASON: String = tk("OFF IN CO-OP")

    /** Battle-type flag bit (gBattleTypeFlags) set for trainer battles. */
    private const val BATTLE_TYPE_TRAINER = 1 shl 3

    /** One encounter-table section the guide can pin: its slot count and the section names
     *  it goes by. */
    enum class Method(val index: Int, val slots: Int, val sections: List<String>) {
        LAND(0, LAND_SLOTS, listOf("GRASS / CAVE")),
        WATER(1, 5, listOf("SURFING")),
        ROCK_SMASH(2, 5, listOf("ROCK SMASH")),
        FISHING(3, 10, listOf("OLD ROD", "GOOD ROD", "SUPER ROD")),
        ;

        /**
         * FISHING spans 10 × 4 = 40 bytes, and WATER and ROCK_SMASH each span 5 × 4 = 20.
         */
        val blockBytes: Int get() = slots * SLOT_BYTES

        companion object {
            /** The method a section name belongs to — null for any other name. */
            fun forSection(name: String): Method? = entries.firstOrNull { name in it.sections }
        }
    }

    /** One encounter-table section as it sits in the ROM — the payload bytes (min·max·species u16
     *  per slot) and their ROM address. */
    class Slots(
        val addr: Long,
        bytes: ByteArray,
        val method: Method = Method.LAND,
        val slotCount: Int = method.slots,
    ) {
        /**
         * Both the constructor and the getter copy, so no caller can change the stored bytes. Each
         * read of bytes allocates a new array.
         */
        private val raw = bytes.copyOf()
        val bytes: ByteArray get() = raw.copyOf()
    }

    /** A ROM address, the crc of the original bytes there, and the bytes to write over them. */
    class RomBlock(val addr: Int, val crc: Int, data: ByteArray) {
        /**
         * The same copy-in and copy-out rule as Slots, so a block's payload cannot change after
         * its crc is taken.
         */
        private val raw = data.copyOf()
        val data: ByteArray get() = raw.copyOf()

        val size: Int get() = raw.size
    }

    private class Slot(val min: Int, val max: Int, val species: Int) {
        /**
         * Species 0 marks an empty slot. A slot with min above max, or a level outside 1..100, is
         * treated the same as empty.
         */
        val valid: Boolean get() = species != 0 && min in 1..100 && max in min..100
    }

    /** The four payload bytes of slot [i]: min level, max level and the little-endian u16 species. */
    private fun slot(b: ByteArray, i: Int) =
        Slot(
            b[i * SLOT_BYTES].toInt() and 0xFF,
            b[i * SLOT_BYTES + 1].toInt() and 0xFF,
            (b[i * SLOT_BYTES + 2].toInt() and 0xFF) or
                ((b[i * SLOT_BYTES + 3].toInt() and 0xFF) shl 8),
        )

    /** True when slot [index] lies inside [bytes] and holds a real species at levels 1..100. */
    fun isValidSlot(bytes: ByteArray, index: Int): Boolean =
        (index >= 0 && (index + 1) * SLOT_BYTES <= bytes.size) && slot(bytes, index).valid

    /** The level range `species` covers across the valid slots, or null when it is on none. */
    fun levelRange(bytes: ByteArray, species: Int, method: Method = Method.LAND,
                   slotCount: Int = method.slots): IntRange? {
        // A wrong-sized payload, an out-of-range slot count or a non-positive species yields null
        // instead of reading past the array.
        if (slotCount !in 1..method.slots || bytes.size != slotCount * SLOT_BYTES ||
            species <= 0) return null
        val mine = (0 until slotCount).map { slot(bytes, it) }.filter { it.valid && it.species == species }
        if (mine.isEmpty()) return null
        // The result spans from the lowest min to the highest max, including any gaps. Slots at
        // 3..5 and 7..9 give 3..9.
        return mine.minOf { it.min }..mine.maxOf { it.max }
    }

    /** The replacement block: every one of [count] slots set to [species] at
     *  [minLevel]..[maxLevel]. */
    fun blockBytes(
        species: Int,
        minLevel: Int,
        maxLevel: Int,
        count: Int = LAND_SLOTS,
    ): ByteArray {
        // This throws IllegalArgumentException. The 0xFFFF cap keeps the species inside the two
        // bytes written below.
        require(
            species in 1..0xFFFF &&
                minLevel in 1..100 &&
                minLevel <= maxLevel &&
                maxLevel in 1..100
        ) { "bad pin $species $minLevel-$maxLevel" }
        // Species 0x0123 at 5..7 repeats 05 07 23 01 in every slot. count is not checked here, and
        // count 0 gives an empty array.
        return ByteArray(count * SLOT_BYTES) { i ->
            when (i % SLOT_BYTES) {
                0 -> minLevel.toByte()
                1 -> maxLevel.toByte()
                2 -> (species and 0xFF).toByte()
                else -> (species shr 8).toByte()
            }
        }
    }

    /** One spot, pinned to one species over a level range. */
    class Pin(
        val species: Int, val group: Int, val num: Int, val set: Int,
        val slotSets: List<Slots>,
        val minLevel: Int, val maxLevel: Int,
    ) {
        /**
         * This is never empty when built by pin(), because a pin needs at least one range and so
         * at least one usable set.
         */
        val slots: Slots get() = slotSets.first()
        val method: Method get() = slots.method

        /**
         * Built once at construction. Each crc covers the original table bytes, and the data is
         * the replacement.
         */
        val blocks: List<RomBlock> = slotSets.map { s ->
            RomBlock(s.addr.toInt(), crc(s.bytes),
                blockBytes(species, minLevel, maxLevel, s.slotCount))
        }
        val block: RomBlock get() = blocks.first()

        /** Does this pin fire on the given map? The set is not part of the runtime gate. */
        fun onMap(group: Int, num: Int): Boolean = group == this.group && num == this.num

        /** One `block <addr> <crc> <hex data>` line per block. */
        fun toText(): String = blocks.joinToString("") { b ->
            "block ${hex8(b.addr)} ${hex8(b.crc)} ${b.data.toHex()}\n"
        }
    }

    /** Pin [species] on a single slot set; null when it cannot be pinned there. */
    fun pin(
        species: Int, group: Int, num: Int, set: Int,
        slots: Slots,
    ): Pin? = pin(species, group, num, set, listOf(slots))

    fun pin(
        species: Int, group: Int, num: Int, set: Int,
        slotSets: List<Slots>,
    ): Pin? {
        // Species 0 is never pinnable.
        if (species <= 0) return null
        // The first set fixes the method, and every other set must match it.
        val method = slotSets.firstOrNull()?.method ?: return null
        val usable = mutableListOf<Slots>()
        val seen = mutableSetOf<Long>()
        for (s in slotSets) {
            val size = s.slotCount * SLOT_BYTES
            val payloadFits = s.method == method &&
                s.slotCount in 1..method.slots &&
                s.bytes.size == size
            val addrOk = payloadFits && romAddr(s.addr, size)
            // One bad set rejects the whole pin rather than being skipped.
            if (!payloadFits || !addrOk) return null
            // A repeated address is rewritten once, and the first occurrence wins.
            if (!seen.add(s.addr)) continue
            // Overlapping tables at different addresses cannot both be rewritten.
            if (usable.any { s.addr < it.addr + it.bytes.size && it.addr < s.addr + size }) {
                return null
            }
            usable.add(s)
        }
        // Sets that lack the species add no range but are still rewritten, because usable keeps
        // them.
        val ranges = usable.map { levelRange(it.bytes, species, method, it.slotCount) }
            .filterNotNull()
        if (ranges.isEmpty()) return null
        return Pin(
            species, group, num, set, usable,
            ranges.minOf { it.first }, ranges.maxOf { it.last },
        )
    }

    /** Whether a ROM's table profile is offered wild pins: raw wild headers and either several
     *  wild sets or one of the listed games. */
    fun offered(t: GuideTables?): Boolean =
        t != null && t.wildLayout == null && t.wildHeaders != 0L &&
            (t.wildSets > 1 ||
                t === GUIDE_TABLES_FIRERED_REV1 ||
                t === GUIDE_TABLES_LEAFGREEN_REV0 ||
                t === GUIDE_TABLES_LEAFGREEN_REV1 ||
                t === GUIDE_TABLES_EMERALD ||
                t === GUIDE_TABLES_MONOMYTH ||
                t === GUIDE_TABLES_MONOMYTH_V1_1 ||
                t === GUIDE_TABLES_RUBY ||
                t === GUIDE_TABLES_SAPPHIRE ||
                t === GUIDE_TABLES_ROYAL_SAPPHIRE)

    /** Why this moment never offers a pin: a nuzlocke, co-op, or a battle in progress —
     *  null when nothing blocks it. */
    fun blocked(nuzlocke: Boolean, inBattle: Boolean, coop: Boolean = false): String? =
        when {
            // The first match wins: nuzlocke, then co-op, then battle.
            nuzlocke -> NUZLOCKE_REASON
            coop -> COOP_REASON
            inBattle -> BATTLE_REASON
            else -> null
        }

    /** The blocks to send: the look plus the pin's blocks while a pin is live, else just the look. */
    fun withPin(look: List<RomBlock>, pin: Pin?): List<RomBlock> =
        if (pin != null) look + pin.blocks else look

    /** Does a battle with these flags end the pin? Everything but a trainer battle does,
     *  unknown flags included. */
    fun endsOnBattle(battleTypeFlags: Int?): Boolean =
        battleTypeFlags == null || (battleTypeFlags and BATTLE_TYPE_TRAINER) == 0

    /**
     * Edge-driven end detection: true on the not-battling → battling edge when that battle ends
     * the pin. [flags] is read lazily at the edge; a failing read counts as unknown flags.
     */
    fun endsNow(wasBattling: Boolean, battling: Boolean, flags: () -> Int?): Boolean =
        !wasBattling && battling && endsOnBattle(runCatching { flags() }.getOrNull())

    // ---- crc / hex helpers for the block text ----
    private fun crc(b: ByteArray): Int = crc32(b).toInt()

    /**
     * The mask prints negative crcs unsigned, so -1 becomes FFFFFFFF.
     */
    private fun hex8(v: Int): String = (v.toLong() and 0xFFFFFFFFL).toString(16).uppercase().padStart(8, '0')

    private fun ByteArray.toHex(): String =
        joinToString("") { (it.toInt() and 0xFF).toString(16).uppercase().padStart(2, '0') }

    /** True when [size] bytes at [addr] fit inside the GBA ROM window. */
    private fun romAddr(addr: Long, size: Int): Boolean =
        0x08000000L <= addr && addr <= 0x0A000000L - size

}
