/*
 * Writes a party, item pocket, TM byte, money and map into a 64 KiB image at the addresses of the
 * test's own Gen2Config. It then checks what readGen2Telemetry decodes. The reader copies bytes
 * straight from the array by address.
 */
package com.garromex.app.companion.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Gen 2 reader reads a party and bag that the test wrote into a WRAM image. (Waits for ShinyOdds and SnapshotView.) */
class Gen2ReaderTest {
    /**
     * Indexed directly by address, so the whole 16-bit address space fits.
     */
    private val ram = ByteArray(0x10000)
    private val reader = object : MemoryReader {
        override fun readCoreMemory(addr: Long, size: Int): ByteArray = ram.copyOfRange(addr.toInt(), addr.toInt() + size)
    }
    // The test's own WRAM map.
    private val cfg = Gen2Config(
        partyCount = 0xDA00, partyMons = 0xDA08, numItems = 0xD800, numKeyItems = 0xD840, numBalls = 0xD870,
        tmsHms = 0xD880, money = 0xD8C0, mapGroup = 0xD8D0, backupMapGroup = 0xD8E0, battleMode = 0xD8F0,
        battleMon = 0xD900, enemyMon = 0xD940, otPartyCount = 0xDC00, otPartyMons = 0xDC08, curOTMon = 0xD8F1,
        playerGender = 0xD8F2, gameTime = 0xD8F8, dexCaught = 0xDE00, dexSeen = 0xDE40, menu2D = 0xC000,
        menuCursor = 0xC010, moveMenuType = 0xC020, tileMap = 0xC100, landmarks = mapOf(0x0A03 to 7),
        genderRatios = IntArray(251) { 255 }, tmItems = intArrayOf(191, 192), mailItems = emptySet(),
    )

    @Test
    fun readsPartyAndBag() {
        // Party count 1, then the species list: 155 ended by 0xFF.
        ram[0xDA00] = 1; ram[0xDA01] = 155.toByte(); ram[0xDA02] = 0xFF.toByte()
        val mon = 0xDA08
        // Level at +31, HP at +35 and max HP at +37 give the 5, 20 and 21 checked below.
        ram[mon] = 155.toByte(); ram[mon + 2] = 33; ram[mon + 31] = 5; ram[mon + 35] = 20; ram[mon + 37] = 21
        // One item entry, item 18 with quantity 4, then the 0xFF end mark.
        ram[0xD800] = 1; ram[0xD801] = 18; ram[0xD802] = 4; ram[0xD803] = 0xFF.toByte()
        // Byte index 1 is the second TM, which tmItems maps to item 192; it appears as one item in
        // the TM/HM pocket.
        ram[0xD881] = 1                                          // one of the second TM
        // Big-endian: 0x000BB8.
        ram[0xD8C0] = 0; ram[0xD8C1] = 0x0B; ram[0xD8C2] = 0xB8.toByte() // 3000
        // Group 10 and number 3 form key 0x0A03, which landmarks maps to section 7.
        ram[0xD8D0] = 10; ram[0xD8D1] = 3

        val t = readGen2Telemetry(reader, cfg)

        assertEquals(listOf(155), t.party.map { it.species })
        assertEquals(Triple(5, 20, 21), Triple(t.party[0].level, t.party[0].hp, t.party[0].maxHp))
        assertEquals(listOf(Item(18, 4, POCKET_ITEMS), Item(192, 1, POCKET_TM_HM)), t.items)
        assertEquals(3000L, t.money)
        assertEquals(7, t.regionMapSectionId)
        // battleMode is left at zero, so every battle slot has species 0.
        assertTrue(t.battleMons.all { it.species == 0 })
    }
}
