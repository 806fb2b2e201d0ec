/*
 * Answers flag and variable lookups for a save: a bank whose id range covers the query is read
 * first, otherwise the flat flags or vars array is used.
 */
package com.garromex.app.companion.data

class SaveProgress(private val flags: ByteArray, private val vars: ByteArray,
                   private val flagBanks: List<Pair<SaveBank, ByteArray>> = emptyList(),
                   private val varBanks: List<Pair<SaveBank, ByteArray>> = emptyList()) {
    fun flag(n: Int): Boolean {
        // Reads bit i%8 of byte i/8, and missing bytes count as unset; e.g. flag 13 in a bank
        // starting at 0 reads byte 1, bit 5.
        flagBanks.find { n - it.first.firstId in 0 until it.first.count }?.let { (b, buf) ->
            val i = n - b.firstId; return (buf.getOrElse(i / 8) { 0 }.toInt() shr (i % 8)) and 1 != 0 }
        return (flags.getOrElse(n / 8) { 0 }.toInt() shr (n % 8)) and 1 != 0
    }
    fun variable(id: Int): Int {
        varBanks.find { id - it.first.firstId in 0 until it.first.count }?.let { (b, buf) ->
            return u16le(buf, (id - b.firstId) * 2) }
        // Vars outside any bank are numbered from 0x4000.
        val i = (id - 0x4000) * 2
        // Two bytes are needed at offset i: id 0x4003 reads offset 6, and any id out of range
        // yields 0.
        return if (i in 0 until vars.size - 1) u16le(vars, i) else 0
    }
    override fun equals(other: Any?): Boolean = other is SaveProgress &&
        flags.contentEquals(other.flags) && vars.contentEquals(other.vars) &&
        flagBanks.map { it.second.toList() } == other.flagBanks.map { it.second.toList() } &&
        varBanks.map { it.second.toList() } == other.varBanks.map { it.second.toList() }
    override fun hashCode(): Int = 31 * flags.contentHashCode() + vars.contentHashCode() +
        flagBanks.sumOf { it.second.contentHashCode() } + varBanks.sumOf { it.second.contentHashCode() }
}
