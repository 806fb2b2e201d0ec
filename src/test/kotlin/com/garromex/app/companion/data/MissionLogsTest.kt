package com.garromex.app.companion.data

import org.junit.Assert.assertEquals
import org.junit.Test

class MissionLogsTest {
    /** A ROM image at 0x08000000 that the test fills; reads past its end give zeros. */
    private class Rom : MemoryReader {
        val bytes = ByteArray(0x400)
        fun put32(addr: Long, v: Long) { for (b in 0..3) bytes[(addr - BASE).toInt() + b] = (v shr (8 * b)).toByte() }
        fun put16(addr: Long, v: Int) { for (b in 0..1) bytes[(addr - BASE).toInt() + b] = (v shr (8 * b)).toByte() }
        override fun readCoreMemory(addr: Long, size: Int) =
            ByteArray(size) { bytes.getOrElse((addr - BASE).toInt() + it) { 0 } }
    }

    @Test
    fun readsTheRecordTableAndAnItemListFromTheRom() {
        val rom = Rom()
        // Pointer table: one record, then a pointer outside ROM that ends the table.
        rom.put32(BASE + 0x10, BASE + 0x40)
        // The record: name, variable 0x4050, active/reward/done at 1/2/3, person 7, mapsec 9,
        // kind 4 (an item list at data), data.
        rom.put32(BASE + 0x40, BASE + 0x200)
        rom.put16(BASE + 0x44, 0x4050)
        listOf(1, 2, 3, 7, 9, 4).forEachIndexed { i, v -> rom.bytes[0x46 + i] = v.toByte() }
        rom.put32(BASE + 0x4C, BASE + 0x80)
        // The item list starts 4 bytes past data; an entry whose key pointer is outside ROM ends it.
        rom.put32(BASE + 0x84, BASE + 0x300)
        rom.put32(BASE + 0x88, BASE + 0x310)
        rom.put16(BASE + 0x8C, 12); rom.put16(BASE + 0x8E, 34); rom.put16(BASE + 0x90, 56)
        rom.bytes[0x92] = 1

        val table = MissionTable(table = BASE + 0x10, maxCount = 4)
        val records = MissionLogs.records(rom, table)

        assertEquals(listOf(MissionRecord(0, BASE + 0x200, 0x4050, 1, 2, 3, 7, 9, 4, BASE + 0x80)), records)
        assertEquals(listOf(MissionItem(BASE + 0x300, BASE + 0x310, 12, 34, 56, true, false)),
            MissionLogs.items(rom, table, 0))
    }

    private companion object { const val BASE = 0x08000000L }
}
