package com.garromex.app.companion.data

import com.garromex.app.MgbaCore
import com.garromex.app.MgbaEmulatorCore
import com.garromex.app.companion.kits.GameKit
import com.garromex.app.companion.kits.GameKitRegistry
import com.garromex.app.companion.kits.KitEngine
import com.garromex.app.companion.kits.KitGame
import com.garromex.app.companion.kits.KitInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.MessageDigest

/** The sampler identifies a Gen 3 game by a kit made here and reads the party written into the stand-in core's RAM. (Waits for the TelemetrySampler chain.) */
@RunWith(RobolectricTestRunner::class)
class TelemetrySamplerTest {
    @get:Rule val tmp = TemporaryFolder()

    // The test's own RAM map, carried by the kit.
    private val cfg = NativeConfig(
        playerParty = 0x02024000, playerPartyCount = 0x02023FFC, battleMons = 0x02025000,
        battlerPositions = 0x02025200, battlersCount = 0x02025210, battleTypeFlags = 0x02025220,
        gMain = 0x03000000, saveBlock1Ptr = 0x03005000, saveBlock2Ptr = 0x03005004,
        objectEvents = 0x02026000, mapHeader = 0x02027000, bagPockets = 0x02028000, bagPocketCount = 1,
        encryptionKeyOff = 0xAC, moneyOff = 0x490, bagPocketOrder = EMERALD_BAG_POCKET_ORDER,
    )

    @Before fun load() {
        val bytes = ByteArray(0x400)
        val rom = tmp.newFile("game.gba").apply { writeBytes(bytes) }
        assertTrue(MgbaCore.pkInit(rom.path, File(tmp.root, "game.sav").path))
        EmulatorCore.current = MgbaEmulatorCore
        val sha1 = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
        GameKitRegistry.kits = listOf(
            GameKit(
                KitInfo("test", "Test", "test", 1),
                KitGame("Test", null, KitEngine.EMERALD, null, setOf(sha1), emptySet(), emptySet()),
                config = cfg, baseKey = null, official = false,
            ),
        )
        GameKitRegistry.enabled = true
    }

    @After fun unload() {
        GameKitRegistry.enabled = false
        GameKitRegistry.kits = emptyList()
        GameKitRegistry.active = null
        EmulatorCore.current = EmulatorCore.None
        MgbaCore.pkDeinit()
    }

    private fun put(addr: Long, vararg words: Pair<Int, Number>) {
        val b = ByteArray(words.sumOf { it.first })
        var o = 0
        for ((n, v) in words) { for (i in 0 until n) b[o + i] = (v.toLong() shr (8 * i)).toByte(); o += n }
        MgbaCore.pkWriteBytes(addr, b)
    }

    /** A 100-byte party record of [species] at [level], enciphered as the game keeps it. */
    private fun record(personality: Long, otId: Long, species: Int, level: Int, hp: Int): ByteArray {
        val data = ByteArray(48)
        val order = gen3SubstructOrder[(personality % 24).toInt()]
        val growth = order.indexOf(0) * 12
        data[growth] = species.toByte(); data[growth + 1] = (species shr 8).toByte()
        var sum = 0
        for (i in 0 until 24) sum = (sum + ((data[i * 2].toInt() and 0xFF) or ((data[i * 2 + 1].toInt() and 0xFF) shl 8))) and 0xFFFF
        val r = ByteArray(100)
        fun w32(at: Int, v: Long) { for (i in 0..3) r[at + i] = (v shr (8 * i)).toByte() }
        w32(0, personality); w32(4, otId); r[18] = 2; r[28] = sum.toByte(); r[29] = (sum shr 8).toByte()
        for (i in 0 until 12) {
            var w = 0L
            for (j in 0..3) w = w or ((data[i * 4 + j].toLong() and 0xFF) shl (8 * j))
            w32(32 + i * 4, w xor (personality xor otId))
        }
        r[0x54] = level.toByte(); r[0x56] = hp.toByte(); r[0x58] = 40
        return r
    }

    @Test
    fun samplesThePartyOfAKitGame() {
        put(cfg.saveBlock1Ptr, 4 to 0x02029000L, 4 to 0x0202A000L)
        put(cfg.playerPartyCount, 1 to 2)
        put(cfg.bagPockets, 4 to 0x02028100L, 4 to 20L)                // one empty pocket
        MgbaCore.pkWriteBytes(cfg.playerParty, record(0x0A0BL, 0x1111_2222L, 252, 5, 20) + record(23L, 77L, 255, 7, 0))

        val view = TelemetrySampler().sample(InProcessReader)

        assertTrue(view.error, view.connected)
        assertEquals(GameKind.EMERALD, view.game)
        assertEquals(listOf(252 to 5, 255 to 7), view.party.map { it.species to it.level })
    }
}
