package com.garromex.app.companion.data

/** Decoded mission-relevant slice of a save. */
class MissionSave(
    private val t: MissionTable,
    private val lowFlags: ByteArray,
    private val lowVars: ByteArray,
    private val flags: ByteArray,
    private val vars: ByteArray,
    private val stats: ByteArray,
    private val key: Long,             // XOR'd into every stat
    private val caught: ByteArray,
    val names: Map<Int, String> = emptyMap(),
    private val questBits: ByteArray = ByteArray(0),
    private val subBits: ByteArray = ByteArray(0),
) {

    /** Quest bits are stored five per quest. */
    fun questBit(q: Int, j: Int): Boolean = bit(questBits, q * 5 + j)

    fun subDone(id: Int): Boolean = id >= 0 && bit(subBits, id)

    /** Flag by absolute id; ids outside the table range fall back to the low flags (0 is always false). */
    fun flag(n: Int): Boolean {
        val local = n - t.flagsFirst
        if (local in 0 until t.flagsCount) return bit(flags, local)
        if (n in 1 until lowFlags.size * 8) return bit(lowFlags, n)
        return false
    }

    /** Var by absolute id (u16 LE); ids outside the table range fall back to the low vars from 0x4000. */
    fun variable(id: Int): Int {
        val local = id - t.varsFirst
        if (local in 0 until t.varsCount) return u16le(vars, local * 2)
        // Example: id 0x4003 reads bytes 6 and 7 of the low vars.
        val low = id - 0x4000
        if (low >= 0 && low < lowVars.size / 2) return u16le(lowVars, low * 2)
        return 0
    }

    /** u32 = stat[id] ^ key. */
    fun stat(id: Int): Long {
        val o = id * 4
        // A stat beyond the array reads as 0, not as the key, because the XOR applies only to
        // stored values.
        if (o + 4 > stats.size) return 0
        return u32le(stats, o) xor key
    }

    /**
     * National numbers start at 1, so number 1 is bit 0.
     */
    fun caught(national: Int): Boolean = national > 0 && bit(caught, national - 1)

    private fun bit(b: ByteArray, i: Int): Boolean {
        val byte = i / 8
        // Bits are least-significant first within each byte, and an index past the array reads
        // false. A negative index would throw, so callers keep indexes at zero or above.
        return byte < b.size && (b[byte].toInt() shr (i % 8)) and 1 != 0
    }

    /** Structural equality over the mission-relevant slice. */
    fun sameAs(o: MissionSave): Boolean = lowFlags.contentEquals(o.lowFlags) &&
        lowVars.contentEquals(o.lowVars) && flags.contentEquals(o.flags) && vars.contentEquals(o.vars) &&
        stats.contentEquals(o.stats) && caught.contentEquals(o.caught) && names == o.names &&
        questBits.contentEquals(o.questBits) && subBits.contentEquals(o.subBits)
}
