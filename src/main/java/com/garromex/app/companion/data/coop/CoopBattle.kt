package com.garromex.app.companion.data.coop

import com.garromex.app.companion.data.VANILLA_PARTY_MON
import com.garromex.app.companion.data.decodePartyMon
import com.garromex.app.companion.data.save.Gen3BoxMon
import com.garromex.app.companion.data.vanillaMoveStats

/** Checks and packs the partner's mons for a coop battle. */
object CoopBattle {
    /** The partner fields trainers with up to three mons. */
    private const val PARTNER_SLOTS: Int = 3
    /** One stored (party) record. */
    const val MON_SIZE: Int = 100

    private val UNUSED_SPECIES = 252..276

    /**
     * Decides whether an incoming 100-byte mon may be used. A mon with a bad checksum, egg flags,
     * out-of-range species or item ids, PP over its move maximum, a level outside 1..100 or HP
     * above MaxHP is refused.
     */
    fun check(mon: ByteArray): CoopMonCheck {
        // Refusing short records here keeps the reads below inside the array.
        if (mon.size < MON_SIZE) return CoopMonCheck.Refused("short record")
        val boxed = Gen3BoxMon.read(mon, 0)
        if (boxed.isBadEgg) return CoopMonCheck.Refused("checksum")
        if (isEgg(mon, boxed)) return CoopMonCheck.Refused("egg")
        // Species 252..276 lie inside 1..MAX_SPECIES but are still refused.
        if (boxed.species !in 1..MAX_SPECIES || boxed.species in UNUSED_SPECIES) {
            return CoopMonCheck.Refused("species ${boxed.species}")
        }
        if (boxed.heldItem > MAX_ITEM) return CoopMonCheck.Refused("item ${boxed.heldItem}")
        for (slot in 0..3) {
            val move = boxed.moves[slot]
            // Move ids index vanillaMoveStats, so an id past its end is refused before the lookup.
            if (move >= vanillaMoveStats.size) return CoopMonCheck.Refused("move $move")
            // Two bits per slot give 0..3 PP Ups. Example: base 35 PP with 3 ups allows 35 * 8 / 5
            // = 56.
            val ups = (boxed.ppBonuses shr (2 * slot)) and 3
            // Base PP raised by one fifth per PP Up.
            val ceiling = vanillaMoveStats[move].pp * (ups + 5) / 5
            if (boxed.pp[slot] > ceiling) {
                return CoopMonCheck.Refused("PP ${boxed.pp[slot]} over $ceiling for move $move")
            }
        }
        // A record that decodes to null counts as an empty slot.
        val mon2 = decodePartyMon(mon, 0) ?: return CoopMonCheck.Refused("empty")
        if (mon2.level !in 1..100) return CoopMonCheck.Refused("level ${mon2.level}")
        if (mon2.hp > mon2.maxHp) return CoopMonCheck.Refused("HP ${mon2.hp} over ${mon2.maxHp}")
        return CoopMonCheck.Ok
    }

    // Highest accepted species and item ids.
    private const val MAX_SPECIES = 411
    private const val MAX_ITEM = 376

    /**
     * The egg bit is honoured in either the boxed data or the party flags byte.
     */
    private fun isEgg(mon: ByteArray, boxed: Gen3BoxMon) =
        boxed.isEgg || (mon[VANILLA_PARTY_MON.flags].toInt() and VANILLA_PARTY_MON.eggMask) != 0

    /** The compact partner buffer and the number of mons in it. */
    class ArmArguments(val partner: ByteArray, val count: Int)

    /**
     * The slots within the first [count] whose decoded mon is checked [CoopMonCheck.Ok] and alive,
     * in order, at most [PARTNER_SLOTS]. Slots past [count], past the available data, or past six
     * are ignored.
     */
    fun ableSlots(party: ByteArray, count: Int): IntArray =
        (0 until count.coerceIn(0, 6)).filter { (it + 1) * MON_SIZE <= party.size }
            .filter {
                // Each slot is copied out so that check and decodePartyMon read it at offset 0.
                val mon = party.copyOfRange(it * MON_SIZE, (it + 1) * MON_SIZE)
                // A valid mon with 0 HP is skipped.
                check(mon) == CoopMonCheck.Ok && (decodePartyMon(mon, 0)?.hp ?: 0) > 0
            }
            .take(PARTNER_SLOTS).toIntArray()

    /** The records of the [ableSlots] of the party, packed one after another in slot order. */
    fun firstThreeAble(party: ByteArray, count: Int): ByteArray {
        val usable = ableSlots(party, count)
        val out = ByteArray(usable.size * MON_SIZE)
        usable.forEachIndexed { i, slot ->
            party.copyInto(out, i * MON_SIZE, slot * MON_SIZE, (slot + 1) * MON_SIZE)
        }
        return out
    }

    /** The compact partner buffer from a party of [count] slots, or null without any able mon. */
    fun armArguments(party: ByteArray, count: Int): ArmArguments? =
        firstThreeAble(party, count).takeIf { it.isNotEmpty() }?.let {
            // The count comes from the buffer length, so it is 1..3.
            ArmArguments(it, it.size / MON_SIZE)
        }
}
