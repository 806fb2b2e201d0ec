/*
 * Tests Red/Blue party swaps through GB_FIELD_RED_BLUE against one flat 64 KiB memory. The party
 * starts at the count byte 0xD163, followed by a species list ended by 0xFF and 44-byte records
 * from count+8. Nicknames follow after six records and 66 more bytes. Each swap names both slots
 * with keys taken from their records. The swap exchanges records, species bytes and nicknames
 * together, leaves memory unchanged when a key no longer matches its slot, and refuses while a
 * battle byte is set.
 */
package com.garromex.app.companion.data

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class GbFieldTest {
    /** Game Boy memory as one byte array, read and written by address. */
    private class Memory : GameCalls {
        val ram = ByteArray(0x10000)
        /**
         * No native routine is served; every call reports -1.
         */
        override fun call(fn: Long, a0: Int, a1: Int, a2: Int, a3: Int) = -1L
        override fun read(addr: Long, len: Int) = ram.copyOfRange(addr.toInt(), addr.toInt() + len)
        override fun write(addr: Long, bytes: ByteArray): Boolean { bytes.copyInto(ram, addr.toInt()); return true }
    }

    private val count = 0xD163 // Red/Blue's party count
    private val mons = count + 8
    /**
     * Skips six 44-byte records and six 11-byte entries to reach the first 11-byte nickname.
     */
    private val nicks = mons + 6 * 44 + 6 * 11

    private fun party(): Memory = Memory().apply {
        ram[count] = 2
        ram[count + 1] = 0x99.toByte(); ram[count + 2] = 0x09; ram[count + 3] = 0xFF.toByte()
        // Slot 0's record holds bytes 1..44 and slot 1's holds 51..94, so the two keys differ.
        for (slot in 0..1) for (i in 0 until 44) ram[mons + slot * 44 + i] = (slot * 50 + i + 1).toByte()
        ram[nicks] = 0x80.toByte(); ram[nicks + 11] = 0x81.toByte()
    }

    @Test
    fun redBlueSwapsTwoPartyMonsWithTheirSpeciesAndNames() {
        val m = party()
        val a = gen1MonKey(m.ram, mons)
        val b = gen1MonKey(m.ram, mons + 44)
        assertEquals(PartySwapResult.SWAPPED, GB_FIELD_RED_BLUE.swapParty(m, 0, a, 1, b))
        assertEquals(b, gen1MonKey(m.ram, mons))
        assertEquals(a, gen1MonKey(m.ram, mons + 44))
        assertArrayEquals(byteArrayOf(0x09, 0x99.toByte()), m.read(count + 1L, 2))
        assertArrayEquals(byteArrayOf(0x81.toByte(), 0x80.toByte()), byteArrayOf(m.ram[nicks], m.ram[nicks + 11]))
    }

    @Test
    fun aSwapWhoseMonMovedChangesNothing() {
        val m = party()
        val before = m.ram.copyOf()
        val a = gen1MonKey(m.ram, mons)
        // Slot 1 is named with slot 0's key, which doesn't match its record, so the swap fails and
        // the memory copy stays byte for byte the same.
        assertEquals(PartySwapResult.FAILED, GB_FIELD_RED_BLUE.swapParty(m, 0, a, 1, a))
        assertArrayEquals(before, m.ram)
    }

    @Test
    fun noSwapInBattle() {
        // A 1 at this address makes the swap see a battle.
        val m = party().apply { ram[53335] = 1 }
        val a = gen1MonKey(m.ram, mons)
        val b = gen1MonKey(m.ram, mons + 44)
        assertEquals(PartySwapResult.IN_BATTLE, GB_FIELD_RED_BLUE.swapParty(m, 0, a, 1, b))
    }
}
