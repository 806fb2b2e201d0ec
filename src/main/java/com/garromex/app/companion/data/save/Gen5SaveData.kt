/*
 * Reads trainer details, party and PC boxes directly from the save bytes at fixed offsets.
 * Gen5BoxMon decodes each record, and Gen4BoxMon.crypt decrypts the extra data that only party
 * records carry. Nothing is cached: partyMons and every box read decode the bytes again on each
 * access. mismatch() runs the same readers and judges whether the decoded values are plausible.
 * The companion's offset helpers turn a party index or box slot into a byte position.
 */
package com.garromex.app.companion.data.save

/**
 * Black / White save data: trainer, party and PC boxes.
 */
class Gen5SaveData(
    override val game: Gen5GameData,
    private val data: ByteArray,
) : MonSave {

    // ---- Trainer -------------------------------------------------------------

    override val trainerName: String
        get() = Gen5BoxMon.gen5String(data, 103428, 8)

    /**
     * Trainer ID and secret ID are adjacent 16-bit fields.
     */
    override val trainerId: Int get() = u16(data, 103444)
    override val secretId: Int get() = u16(data, 103446)

    /** The save's language code byte. */
    val language: Int get() = data[103454].toInt() and 0xFF

    // ---- Party ---------------------------------------------------------------

    override val partyCount: Int get() = u32(data, 101892).toInt().coerceIn(0, 6)

    /**
     * Each 220-byte party record is a 136-byte box record followed by 84 bytes of extra data,
     * encrypted with the same personality value. In that extra data, level is byte 4, current HP
     * is the 16-bit value at 6, and six 16-bit stats start at 8.
     */
    override val partyMons: List<PartyEntry>
        get() = (0 until partyCount).map { i ->
            val base = partyOff(i)
            val box = Gen5BoxMon.read(data, base, game)
            val ext = Gen4BoxMon.crypt(data, base + 136, 84, box.personality)
            PartyEntry(
                mon = box,
                level = ext[4].toInt() and 0xFF,
                hp = u16(ext, 6),
                stats = IntArray(6) { u16(ext, 8 + it * 2) },
            )
        }

    // ---- Boxes ---------------------------------------------------------------

    @Suppress("MemberVisibilityCanBePrivate")
    val unlockedBoxes: Int get() = (data[989].toInt() and 0xFF).coerceIn(1, 24)

    /**
     * All 24 boxes are always reported, whatever unlockedBoxes says.
     */
    override val boxCount: Int get() = 24
    /**
     * Clamping keeps the value a usable box index even when the byte is out of range.
     */
    override val currentBox: Int get() = (data[0].toInt() and 0xFF).coerceIn(0, 23)

    // Box names sit 40 bytes apart, starting at offset 4.

    override fun boxName(box: Int): String = Gen5BoxMon.gen5String(data, box * 40 + 4, 10)

    /**
     * Empty slots are included, so the list always has 30 entries.
     */
    override fun boxMons(box: Int): List<SaveMon> =
        (0 until 30).map { mon(BoxSlot(box, it)) }

    fun mon(at: BoxSlot): Gen5BoxMon = Gen5BoxMon.read(data, recordOff(at), game)

    /**
     * A party index at or past partyCount gives null, as does an empty PC slot; the pair's second
     * value is the level.
     */
    override fun mon(at: MonRef): Pair<Gen5BoxMon, Int>? = when (at) {
        is MonRef.Party -> partyMons.getOrNull(at.index)?.let { (it.mon as Gen5BoxMon) to it.level }
        is MonRef.Pc -> mon(at.at).takeUnless { it.isEmpty }?.let { it to it.level }
    }

    /** The Pokédex's national flag. */
    val nationalDex: Boolean
        get() = u32(data, game.layout.dex + 4) and 1L == 1L

    /** Why the data doesn't look like a valid save, or null if it does. */
    fun mismatch(): String? {
        // The raw count is read here because partyCount's clamp would hide an out-of-range value.
        val count = u32(data, 101892)
        if (count !in 0L..6L) return "party count $count"
        for ((i, entry) in partyMons.withIndex()) {
            val slot = i + 1
            if (entry.mon.isBadEgg) return "party Pokémon $slot doesn't decode"
            if (entry.mon.species !in 1 until 650) return "party Pokémon $slot has species ${entry.mon.species}"
            if (!entry.mon.isEgg && entry.level !in 1..100) return "party Pokémon $slot is level ${entry.level}"
        }
        // Beyond the party: all 720 PC records. "bad" counts only occupied
        // records that don't decode.
        val pc = (0 until 720).map { mon(BoxSlot(it / 30, it % 30)) }
        val occupied = pc.count { !it.isEmpty }
        val bad = pc.count { !it.isEmpty && (it.isBadEgg || it.species !in 1 until 650) }
        // Failing needs at least 4 occupied records and more than half of them bad: with 10
        // occupied, 5 bad passes and 6 bad fails.
        if (occupied >= 4 && bad * 2 > occupied) return "$bad of $occupied PC records don't decode"
        return null
    }

    companion object {
        const val PARTY_SIZE = 220

        /**
         * Boxes are 4096 bytes apart and records start 1024 bytes in; box 2, slot 3 gives 8192 +
         * 1024 + 408 = 9624.
         */
        fun recordOff(at: BoxSlot): Int {
            require(at.box in 0 until 24 && at.slot in 0 until 30) { "no box slot $at" }
            return at.box * 4096 + 1024 + at.slot * 136
        }

        /**
         * Party records follow the 4-byte count at 101892; index 2 gives 440 + 101896 = 102336.
         */
        fun partyOff(i: Int): Int = i * PARTY_SIZE + 101896
    }
}
