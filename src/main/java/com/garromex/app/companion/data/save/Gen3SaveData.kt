package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.Gen3Text
import com.garromex.app.companion.data.gen3ExperienceTables
import com.garromex.app.companion.data.pad

/**
 * **Gen 3 save data**, read from the game's decoded save blocks and PC
 * storage (see [Gen3SaveFormat]).
 */
class Gen3SaveData(
    val format: Gen3SaveFormat,
    private val saveBlock2: ByteArray,
    private val saveBlock1: ByteArray,
    private val storage: ByteArray,
    /** The per-game rules; defaults to the format's own. */
    val rules: Gen3Rules = format.rules,
) : MonSave {

    /** Reads everything from an opened [Gen3SaveFile]. */
    constructor(file: Gen3SaveFile) : this(
        file.format, file.saveBlock2, file.saveBlock1, file.storage, file.rules,
    )

    override val game: SaveGameData get() = rules

    // ---- Trainer ----
    override val trainerName get() = Gen3Text.decode(saveBlock2, 0, 7)

    /** The name's raw 8 bytes (7 characters + terminator). */
    val trainerNameBytes: ByteArray get() = saveBlock2.copyOfRange(0, 8)
    /**
     * Any nonzero byte counts as female.
     */
    val isFemale get() = saveBlock2[8] != 0.toByte()
    override val trainerId get() = u16(saveBlock2, 10)
    override val secretId get() = u16(saveBlock2, 12)

    /**
     * Hours are u16 and minutes are padded to two digits, so 12 and 5 give "12:05".
     */
    val playTime
        get() =
            "${u16(saveBlock2, 14)}:${(saveBlock2[16].toInt() and 0xff).pad(2)}"

    val money: Long get() {
        val key = if (format.encryptionKeyOff >= 0) {
            u32(saveBlock2, format.encryptionKeyOff).toLong()
        } else {
            0L
        }
        // With no key offset the key is 0, and xor leaves the stored value unchanged.
        return u32(saveBlock1, format.moneyOff) xor key
    }

    /**
     * The 16-bit counterpart of the money key, used for coins and item quantities. It is 0 when
     * the format has no key.
     */
    private val key16: Int
        get() = if (format.encryptionKeyOff >= 0) {
            u16(saveBlock2, format.encryptionKeyOff)
        } else {
            0
        }

    val coins: Int get() = u16(saveBlock1, format.coinsOff) xor key16

    // ---- Bag ----
    fun pocket(p: BagPocket): List<ItemStack> {
        val layout = format.pocket(p)
        return (0 until layout.slots).mapNotNull { i ->
            val off = layout.off + i * 4
            val item = u16(saveBlock1, off)
            if (item == 0) {
                null
            } else {
                // Only the quantity is xored with the key; the item id is read as stored.
                ItemStack(item, u16(saveBlock1, off + 2) xor key16)
            }
        }
    }

    // ---- Party ----
    class PartyMon(
        val mon: Gen3BoxMon,
        val level: Int,
        val hp: Int = 0,
        val stats: IntArray = IntArray(6),
    ) {
        /**
         * Eggs and bad eggs never count as alive, whatever their HP.
         */
        val alive get() = !mon.isEgg && !mon.isBadEgg && hp > 0
    }

    override val partyCount get() = saveBlock1[format.partyCountOff].toInt() and 0xff

    val party: List<PartyMon> get() {
        val out = ArrayList<PartyMon>(6)
        // The count byte can be up to 255, so reads are capped at six slots.
        for (i in 0 until partyCount.coerceAtMost(PARTY_SIZE)) {
            val off = format.partyOff + i * PARTY_MON_SIZE
            out += PartyMon(
                Gen3BoxMon.read(saveBlock1, off, rules),
                level = saveBlock1[off + PARTY_LEVEL].toInt() and 0xff,
                hp = u16(saveBlock1, off + PARTY_HP),
                stats = IntArray(6) {
                    u16(saveBlock1, off + PARTY_STATS + it * 2)
                },
            )
        }
        return out
    }

    // ---- Pokédex ----
    class DexCounts(
        val seen: Int,
        val caught: Int,
        val regionalSeen: Int,
        val regionalCaught: Int,
        val regionalSize: Int,
    )

    /** The Dex bitfields are indexed by national number (bit n-1); the
     * regional counts cover the national numbers of species in the regional
     * dex. */
    val dexCounts: DexCounts get() {
        // Each bitfield lives in save block 1 when the format gives an offset
        // there, else in the Pokédex area of save block 2.
        val seenSb = if (format.dexSeenSb1Off >= 0) saveBlock1 else saveBlock2
        val seenOff =
            if (format.dexSeenSb1Off >= 0) format.dexSeenSb1Off else format.pokedexOff + 0x44
        val ownedSb =
            if (format.dexOwnedSb1Off >= 0) saveBlock1 else saveBlock2
        val ownedOff =
            if (format.dexOwnedSb1Off >= 0) format.dexOwnedSb1Off else format.pokedexOff + 0x10

        /**
         * A set, so several species mapping to one national number count once in regionalSize. The
         * loop stops before eggSpecies, which leaves the egg out.
         */
        val natIds = HashSet<Int>()
        for (species in 1 until rules.eggSpecies) {
            val n = rules.nationalDex(species) ?: continue
            if (n in 1..rules.nationalCount && rules.inRegionalDex(species)) {
                natIds.add(n)
            }
        }
        var seen = 0
        var caught = 0
        var regionalSeen = 0
        var regionalCaught = 0
        for (n in 1..rules.nationalCount) {
            val s = dexBit(seenSb, seenOff, n)
            val c = dexBit(ownedSb, ownedOff, n)
            if (s) seen++
            if (c) caught++
            if (n in natIds) {
                if (s) regionalSeen++
                if (c) regionalCaught++
            }
        }
        return DexCounts(
            seen,
            caught,
            regionalSeen,
            regionalCaught,
            natIds.size,
        )
    }

    private fun dexBit(
        sb: ByteArray,
        off: Int,
        nationalN: Int,
    ): Boolean {
        val i = nationalN - 1
        // Bit n-1 of the field: national 9 is byte 1, bit 0.
        return sb[off + i / 8].toInt() shr (i % 8) and 1 == 1
    }

    // ---- Box Pokémon ----
    override fun boxName(box: Int) = Gen3Text.decode(
        storage,
        boxNamesOff(format.boxes) + box * BOX_NAME_SIZE,
        BOX_NAME_SIZE,
    )

    // ---- Flags ----
    fun flag(id: Int): Boolean = saveBlock1[format.flagsOff + id / 8].toInt() shr (id % 8) and 1 == 1

    /**
     * Only the KEY pocket is searched.
     */
    fun hasKeyItem(item: Int): Boolean = pocket(BagPocket.KEY).any { it.item == item }

    class Box(val name: String, val mons: List<Gen3BoxMon>)

    override val currentBox get() = storage[0].toInt() and 0xff

    override val boxCount: Int get() = format.boxes

    override val partyMons: List<PartyEntry> get() = party.map { PartyEntry(it.mon, it.level, it.hp, it.stats) }

    /**
     * Always 30 entries, empty records included.
     */
    override fun boxMons(box: Int): List<SaveMon> = List(BOX_SLOTS) { mon(BoxSlot(box, it)) }

    val boxes: List<Box> get() = List(format.boxes) { b ->
        Box(boxName(b), List(BOX_SLOTS) { s -> mon(BoxSlot(b, s)) })
    }

    /** Reads the PC record at [at]. */
    fun mon(at: BoxSlot): Gen3BoxMon = Gen3BoxMon.read(storage, recordOff(at), rules)

    /** MonSave: read the Mon behind a ref, with its level (party: the stored
     * level byte at 0x54; boxes: the record's own). Empty boxed records answer
     * null. */
    override fun mon(at: MonRef): Pair<Gen3BoxMon, Int>? = when (at) {
        is MonRef.Party -> party.getOrNull(at.index)?.let { it.mon to it.level }
        is MonRef.Pc -> mon(at.at).takeIf { !it.isEmpty }?.let { it to it.level }
    }

    // ---- Validation ----
    /** Sanity checks on the decoded save. Returns the first mismatch, or
     * null. */
    fun mismatch(): String? {
        // partyCount comes from an unsigned byte, so only values above 6 fail here. This return
        // also keeps the loop below within six slots.
        if (partyCount !in 0..6) return "party count $partyCount"
        // Every party record must decode and hold a species in range; non-eggs
        // must also be level 1..100.
        party.forEachIndexed { i, partyMon ->
            val mon = partyMon.mon
            if (!mon.checksumOk) return "party Pokémon ${i + 1} doesn't decode"
            // The range includes eggSpecies so that party eggs pass; the leftover-slot check below
            // excludes it.
            if (mon.species !in 1..rules.eggSpecies) {
                return "party Pokémon ${i + 1} has species ${mon.species}"
            }
            if (!mon.isEgg && partyMon.level !in 1..100) {
                return "party Pokémon ${i + 1} is level ${partyMon.level}"
            }
        }
        // Slots past the count must be empty, apart from a 0xFF mail byte and,
        // when it matches exactly, this fixed HP/stats pattern.
        for (slot in partyCount until PARTY_SIZE) {
            val off = format.partyOff + slot * PARTY_MON_SIZE
            val metmonStats = intArrayOf(
                10, 0, 10, 0, 5, 0,
                5, 0, 5, 0, 5, 0,
                5, 0,
            )
            // The pattern covers the 14 bytes from PARTY_HP to the end of the 100-byte record (HP
            // plus six u16 stats). The skip only applies when all 14 bytes match.
            val familyResidue =
                (0 until 14).all {
                    (
                        saveBlock1[off + PARTY_HP + it].toInt() and 0xff
                    ) == metmonStats[it]
                }
            for (i in 0 until PARTY_MON_SIZE) {
                val b = saveBlock1[off + i].toInt() and 0xff
                if (b != 0 && !(i == MAIL_OFF && b == MAIL_NONE)) {
                    if (
                        familyResidue && i - PARTY_HP in
                        0..<14
                    ) {
                        continue
                    }
                    val m = Gen3BoxMon.read(saveBlock1, off, rules)
                    // A slot that decodes to a valid non-egg species is accepted as a whole
                    // record, so break stops checking its remaining bytes instead of failing it.
                    if (m.checksumOk && m.species in 1..<rules.eggSpecies) break
                    return "party slot ${slot + 1} holds data past the party"
                }
            }
        }
        if (currentBox >= format.boxes) return "current box ${currentBox + 1}"
        // Flat index: box it / 30, slot it % 30.
        val pc = (0 until format.boxes * BOX_SLOTS).map { mon(BoxSlot(it / BOX_SLOTS, it % BOX_SLOTS)) }
        val nonEmpty = pc.count { !it.isEmpty }
        // Bad eggs and out-of-range species count as records that don't
        // decode; a majority of them in a PC of 4+ records is a mismatch.
        val bad = pc.count { m -> !m.isEmpty && (m.isBadEgg || m.species !in 1..rules.eggSpecies) }
        // Example: with 10 non-empty records, 6 bad (12 > 10) is a mismatch but 5 bad (10 > 10 is
        // false) passes. A PC with fewer than 4 records never fails here.
        if (nonEmpty >= 4 && bad * 2 > nonEmpty) return "$bad of $nonEmpty PC records don't decode"
        // Party and PC are checked together. Empty records and bad eggs are never counted.
        val overLevel = (party.map { it.mon } + pc).count { !it.isEmpty && !it.isBadEgg && it.exp > MAX_EXP }
        if (overLevel > 0) {
            return "$overLevel Pokémon with more experience than level 100's"
        }
        return null
    }

    companion object {
        // --- SaveBlock2 ---
        const val BOXES = 14
        /**
         * Equals boxNamesOff(BOXES): 14 × 2400 + 4 = 33604 = 0x8344, where 2400 is 30 records × 80
         * bytes.
         */
        const val BOX_NAMES_OFF = 0x8344 // box names, BOX_NAME_SIZE bytes each, after BOXES boxes
        const val BOX_NAME_SIZE = 9
        const val BOX_SLOTS = 30
        const val MAX_MONEY = 999999L
        const val MAX_COINS = 9999
        const val PARTY_SIZE = 6

        // --- Party layout (100-byte struct) ---
        const val PARTY_LEVEL = 84
        const val PARTY_HP = 86
        const val PARTY_STATUS = 80
        const val PARTY_STATS = 88 // six u16 stats
        const val PARTY_MON_SIZE = 100

        // --- Dex ---
        const val MAX_SPECIES = 412
        const val MAIL_OFF = 85
        const val MAIL_NONE = 255
        const val MAX_BOXES = 25

        /** The largest final value across the experience tables. */
        val MAX_EXP = gen3ExperienceTables.maxOf { it.last() }.toLong()

        /** A box slot's stored record: 80 bytes each, starting at offset 4. */
        fun recordOff(at: BoxSlot): Int {
            require(at.box in 0..<MAX_BOXES && at.slot in 0..<BOX_SLOTS) { "no box slot $at" }
            // Records follow a 4-byte header at the start of storage. Box 1, slot 2 gives (30 + 2)
            // × 80 + 4 = 2564. The bound is MAX_BOXES, not format.boxes.
            return (at.box * BOX_SLOTS + at.slot) * 80 + 4
        }

        /** The box names start right after all boxes' records. */
        fun boxNamesOff(boxes: Int): Int = boxes * 2400 + 4
    }
}
