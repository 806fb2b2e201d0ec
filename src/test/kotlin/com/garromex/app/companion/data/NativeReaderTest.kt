/*
 * Runs the GBA reader against MgbaCore under Robolectric. Each test loads a 1 KiB ROM file and
 * makes MgbaCore the current core, so InProcessReader reads its memory. Tests write RAM at
 * gen3TestRam's addresses with putRam and gen3PartyRecord, then check readNativeTelemetry's party,
 * bag, money, position and battle state. They also check that a record with a broken checksum is
 * dropped and test pokedexMatchesRom against the ROM bytes. The current core is reset and MgbaCore
 * deinitialised after each test.
 */
package com.garromex.app.companion.data

import com.garromex.app.MgbaCore
import com.garromex.app.MgbaEmulatorCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The GBA reader reads a party, bag and money that the test wrote into the stand-in core's RAM. */
@RunWith(RobolectricTestRunner::class)
class NativeReaderTest {
    /**
     * Gives each test a fresh folder for the ROM and save file.
     */
    @get:Rule val tmp = TemporaryFolder()

    private val cfg = gen3TestRam(bagPocketCount = 2)
    private val sb1 = 0x02029000L
    private val sb2 = 0x0202A000L
    /**
     * Money is stored xored with this key, and item quantities with its low 16 bits.
     */
    private val key = 0x12345678L

    @Before fun load() {
        // Species 1 is national 1 at 0x100; species 1's front picture points at 0x08000300.
        val bytes = ByteArray(0x400).also { it[0x100] = 1; it[0x20B] = 8; it[0x209] = 3 }
        // Byte 0x100 holds national number 1, and bytes 0x208..0x20B read as the little-endian
        // pointer 0x08000300.
        val rom = tmp.newFile("game.gba").apply { writeBytes(bytes) }
        // Every later RAM write needs the core initialised.
        assertTrue(MgbaCore.pkInit(rom.path, File(tmp.root, "game.sav").path))
        EmulatorCore.current = MgbaEmulatorCore
    }

    @After fun unload() {
        EmulatorCore.current = EmulatorCore.None
        MgbaCore.pkDeinit()
    }

    @Test
    fun readsPartyBagAndMoneyFromCoreMemory() {
        // saveBlock1Ptr and saveBlock2Ptr are 4 bytes apart, so one call writes both pointers.
        putRam(cfg.saveBlock1Ptr, 4 to sb1, 4 to sb2)
        // The key sits at sb2 + encryptionKeyOff.
        putRam(sb2 + 0xAC, 4 to key)
        putRam(sb1, 2 to 7, 2 to 9, 1 to 0, 1 to 16)                  // x, y, map group, map number
        // Stored as 3000 xor key at sb1 + moneyOff; the reader xors it back to 3000.
        putRam(sb1 + 0x490, 4 to (3000L xor key))
        putRam(cfg.playerPartyCount, 1 to 2)
        // The second mon has 0 HP, checked below.
        MgbaCore.pkWriteBytes(cfg.playerParty, gen3PartyRecord(0x0000_0A0BL, 0x1111_2222L, 252, 13, 33, 5, 20) + gen3PartyRecord(23L, 77L, 255, 0, 10, 7, 0))
        // Two pockets: items (one stack of 3 potions), balls (empty).
        putRam(cfg.bagPockets, 4 to 0x02028100L, 4 to 20L, 4 to 0x02028200L, 4 to 16L)
        // Item 13 with quantity 3 xor 0x5678; the empty balls pocket adds nothing.
        putRam(0x02028100L, 2 to 13, 2 to (3L xor (key and 0xFFFF)))

        val t = readNativeTelemetry(InProcessReader, cfg)

        assertFalse(t.inBattle)
        assertEquals(listOf(252, 255), t.party.map { it.species })
        assertEquals(listOf(5, 7), t.party.map { it.level })
        assertEquals(33, t.party[0].moves[0])
        assertEquals(13, t.party[0].heldItem)
        assertEquals(0, t.party[1].hp)
        assertEquals(listOf(Item(13, 3, POCKET_ITEMS)), t.items)
        assertEquals(3000L, t.money)
        assertEquals(Triple(16, 7, 9), Triple(t.mapNum, t.x, t.y))
    }

    @Test
    fun aDamagedRecordIsNoMon() {
        putRam(cfg.playerPartyCount, 1 to 1)
        // Byte 40 lies in the enciphered data, bytes 32..79, so the checksum at 28..29 no longer
        // matches.
        val bad = gen3PartyRecord(5L, 6L, 252, 0, 33, 5, 20).also { it[40] = (it[40] + 1).toByte() }
        MgbaCore.pkWriteBytes(cfg.playerParty, bad)
        assertTrue(readNativeParty(InProcessReader, cfg.playerParty, cfg.playerPartyCount, cfg).isEmpty())
    }

    @Test
    fun pokedexTablesAreCheckedAgainstTheRom() {
        // The ROM has 1 at 0x08000100 but 0 at 0x08000102, and 0x08000800 is past the 1 KiB ROM,
        // so each altered table fails the check.
        val t = PokedexTables(0x08000000, 0x08000200, 0, 0x08000000, 0x08000100, 0, 0)
        assertTrue(pokedexMatchesRom(InProcessReader, t))
        assertFalse(pokedexMatchesRom(InProcessReader, t.copy(speciesToNational = 0x08000102)))
        assertFalse(pokedexMatchesRom(InProcessReader, t.copy(entries = 0x08000800)))
    }

    @Test
    fun aTrainerBattleSplitsBattlersByPosition() {
        putRam(cfg.saveBlock1Ptr, 4 to sb1, 4 to sb2)
        // A gMain byte of 2 marks a battle.
        putRam(cfg.gMain + 0x439, 1 to 2)                                   // in battle
        putRam(cfg.battleTypeFlags, 4 to 0x08)                              // trainer, single
        putRam(cfg.battlersCount, 1 to 2)
        // Battler 0 is at position 1 (opponent left) and battler 1 is at position 0.
        putRam(cfg.battlerPositions, 1 to 1, 1 to 0)                        // battler 0 is the foe
        putRam(cfg.battleMons, 2 to 19)
        putRam(cfg.battleMons + 0x2A, 1 to 9)
        // Battler 1's struct starts 0x58 bytes in; battleMons is listed by position, so 25 comes
        // first and 19 second.
        putRam(cfg.battleMons + 0x58, 2 to 25)
        val withFoes = cfg.copy(enemyParty = 0x02025400, battlerPartyIndexes = 0x02025300)
        MgbaCore.pkWriteBytes(withFoes.enemyParty, gen3PartyRecord(1L, 2L, 19, 0, 33, 9, 30) + gen3PartyRecord(4L, 2L, 41, 0, 33, 9, 30))
        // Battler 0's party index is 1, which is reported as enemyActive 1.
        putRam(withFoes.battlerPartyIndexes, 2 to 1)                        // the foe battler is enemy slot 1

        val t = readNativeTelemetry(InProcessReader, withFoes)

        assertTrue(t.inBattle)
        assertEquals(listOf(25, 19, 0, 0), t.battleMons.map { it.species })
        assertEquals(9, t.battleMons[BATTLE_POS_OPPONENT_LEFT].level)
        assertEquals(true, t.isTrainerBattle)
        assertEquals(listOf(19, 41), t.enemyParty.map { it.species })
        assertEquals(1, t.enemyActive)
    }

    @Test
    fun aVariantsBattleStructIsReadAtItsOwnOffsets() {
        putRam(cfg.saveBlock1Ptr, 4 to sb1, 4 to sb2)
        putRam(cfg.gMain + 0x439, 1 to 2)                                   // in battle
        putRam(cfg.battlersCount, 1 to 1)
        putRam(cfg.battlerPositions, 1 to 0)
        // Species 300 under a 10-bit mask beside a flag bit, level 42, HP 31 of 55.
        putRam(cfg.battleMons + 4, 2 to (0x400L or 300), 2 to 31, 2 to 55, 1 to 42)
        // Masking 0x400 | 300 with 0x3FF drops the flag bit and leaves 300; HP, max HP and level
        // come from offsets 6, 8 and 10.
        val layout = BattleMonLayout(size = 0x60, species = 4, speciesMask = 0x3FF, hp = 6, level = 10, maxHp = 8)

        val mon = readNativeTelemetry(InProcessReader, cfg.copy(battleMonLayout = layout)).battleMons[0]

        assertEquals(listOf(300, 42, 31, 55), listOf(mon.species, mon.level, mon.hp, mon.maxHp))
    }
}
