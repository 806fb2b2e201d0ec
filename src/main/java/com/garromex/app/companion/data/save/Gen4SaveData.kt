package com.garromex.app.companion.data.save

import java.util.ArrayList

/**
 * Gen-4 save, read by fixed offsets from a [Gen4Layout]. A box record is 136 bytes; a party
 * record is 236, the box record followed by its encrypted party block.
 */
class Gen4SaveData internal constructor(
    override val game: Gen4GameData,
    private val general: ByteArray,
    private val pc: ByteArray,
    val layout: Gen4Layout = Gen4Layout.HGSS,
) : MonSave {
    private val l: Gen4Layout get() = layout

    override val trainerName: String get() = gen4String(general, l.trainer, 8)
    override val trainerId: Int get() = u16(general, l.trainer + 0x10) // TID, then SID
    override val secretId: Int get() = u16(general, l.trainer + 0x12)
    val money: Long get() = u32(general, l.trainer + 0x14)

    override val partyCount: Int get() = u32(general, l.party + 4).toInt()

    override val partyMons: List<PartyEntry> get() {
        val out = ArrayList<PartyEntry>(6)
        // This is clamped so a corrupt count reads at most six records. A count of 2^31 or more
        // turns negative through toInt and reads none.
        for (i in 0 until partyCount.coerceIn(0, 6)) {
            // Records sit 236 bytes apart after the 8-byte header: slot 2 is at party + 8 + 472.
            val off = l.partyMons + i * 236
            val mon = Gen4BoxMon.read(general, off, game)
            // Level, HP and stats sit in the party block, behind the 0x88-byte box record.
            val block = Gen4BoxMon.cryptParty(general, off + 0x88, mon.personality)
            out += PartyEntry(mon, block[4].toInt() and 0xFF, u16(block, 6),
                IntArray(6) { u16(block, 8 + it * 2) })
        }
        return out
    }

    override val boxCount: Int get() = l.boxCount
    override fun boxName(box: Int): String = gen4String(pc, l.boxNames + box * 0x28, 20)
    /**
     * This is clamped so a corrupt word still names an existing box.
     */
    override val currentBox: Int get() = u32(pc, l.curBox).toInt().coerceIn(0, l.boxCount - 1)

    /**
     * This returns null for a party index past the party, or for an empty PC slot.
     */
    override fun mon(at: MonRef): Pair<Gen4BoxMon, Int>? = when (at) {
        is MonRef.Party -> partyMons.getOrNull(at.index)?.let { it.mon as Gen4BoxMon to it.level }
        is MonRef.Pc -> mon(at.at).let { if (it.isEmpty) null else it to it.level }
    }

    override fun boxMons(box: Int): List<SaveMon> =
        (0 until SLOTS).map { mon(BoxSlot(box, it)) }

    fun mon(at: BoxSlot): Gen4BoxMon = Gen4BoxMon.read(pc, recordOff(at, l), game)

    /** Why this doesn't read as a sound save under [layout], or null when it does. */
    fun mismatch(): String? {
        val count = partyCount
        // This is checked on the raw count, since [partyMons] clamps it and would hide a bad
        // value.
        if (count !in 0..6) return "party count $count"
        partyMons.forEachIndexed { i, entry ->
            val n = i + 1
            if (entry.mon.isBadEgg) return "party Pok\u00e9mon $n doesn't decode"
            if (entry.mon.species !in 1..game.lastSpecies)
                return "party Pok\u00e9mon $n has species ${entry.mon.species}"
            // Eggs are not held to the level range.
            if (!entry.mon.isEgg && entry.level !in 1..100)
                return "party Pok\u00e9mon $n is level ${entry.level}"
        }
        // The index runs box-major: 45 is box 1, slot 15.
        val mons = (0 until l.boxCount * SLOTS).map { mon(BoxSlot(it / SLOTS, it % SLOTS)) }
        val filled = mons.count { !it.isEmpty }
        // Fewer than four filled records never fail. With 10 filled, 6 bad fails and 5 bad passes.
        val bad = mons.count { !it.isEmpty && (it.isBadEgg || it.species !in 1..game.lastSpecies) }
        // Only a mostly undecodable PC counts against the layout.
        if (filled >= 4 && bad * 2 > filled) return "$bad of $filled PC records don't decode"
        return null
    }

    companion object {
        const val SLOTS = 30
        const val APRIJUICE_SIZE = 5
        const val BOXES = 18
        const val BOX_NAME_BYTES = 0x28

        /** Offset of a box slot's record in the PC block. */
        fun recordOff(at: BoxSlot, layout: Gen4Layout = Gen4Layout.HGSS): Int {
            // An out-of-range box or slot throws IllegalArgumentException.
            require(at.box in 0 until layout.boxCount && at.slot in 0 until SLOTS) { "no box slot $at" }
            // HGSS box 2, slot 3 is 2 × 0x1000 + 3 × 136 = 0x2198. Platinum starts at 4 and steps
            // 0xFF0, giving 0x217C.
            return layout.boxes + at.box * layout.boxStride + at.slot * 136
        }
    }
}
