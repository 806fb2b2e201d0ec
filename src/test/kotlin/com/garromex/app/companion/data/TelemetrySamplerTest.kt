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

/** The sampler identifies a Gen 3 game by a kit made here and reads the party written into the stand-in core's RAM. */
@RunWith(RobolectricTestRunner::class)
class TelemetrySamplerTest {
    @get:Rule val tmp = TemporaryFolder()

    private val cfg = gen3TestRam(bagPocketCount = 1)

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

    @Test
    fun samplesThePartyOfAKitGame() {
        putRam(cfg.saveBlock1Ptr, 4 to 0x02029000L, 4 to 0x0202A000L)
        putRam(cfg.playerPartyCount, 1 to 2)
        putRam(cfg.bagPockets, 4 to 0x02028100L, 4 to 20L)                // one empty pocket
        MgbaCore.pkWriteBytes(cfg.playerParty, gen3PartyRecord(0x0A0BL, 0x1111_2222L, 252, 0, 0, 5, 20) + gen3PartyRecord(23L, 77L, 255, 0, 0, 7, 0))

        val view = TelemetrySampler().sample(InProcessReader)

        assertTrue(view.error, view.connected)
        assertEquals(GameKind.EMERALD, view.game)
        assertEquals(listOf(252 to 5, 255 to 7), view.party.map { it.species to it.level })
    }
}
