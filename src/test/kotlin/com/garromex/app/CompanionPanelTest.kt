package com.garromex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.data.EmulatorCore
import com.garromex.app.companion.data.NativeConfig
import com.garromex.app.companion.data.gen3PartyRecord
import com.garromex.app.companion.data.gen3TestRam
import com.garromex.app.companion.data.putRam
import com.garromex.app.companion.kits.GameKit
import com.garromex.app.companion.kits.GameKitRegistry
import com.garromex.app.companion.kits.KitEngine
import com.garromex.app.companion.kits.KitGame
import com.garromex.app.companion.kits.KitInfo
import com.garromex.app.companion.kits.KitWide
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The companion panel opens from the game screen on what the companion runtime reads of the game, and closes again. */
@RunWith(RobolectricTestRunner::class)
class CompanionPanelTest {
    @get:Rule val tmp = TemporaryFolder()

    @After fun reset() = forgetKitGame()

    @Test
    fun theCompanionShowsThePartyTheRuntimeReads() = withKitGame(tmp, onePartyMember) { activity ->
        assertEquals(listOf(252 to 5), activity.companion!!.telemetry.snapshot.value.party.map { it.species to it.level })
        activity.toggleGameCompanion()
        val tags = activity.composeNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }
        assertTrue("tab bar shown", "companion-tab-PARTY" in tags)
        // The party page shows the read party, not the notice of a game not read.
        assertTrue(tags.toString(), "party-slot-0" in tags)

        activity.closeCompanionWindow()
        assertFalse("tab bar gone", activity.composeNodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == "companion-tab-PARTY" })
    }
}

/** Writes a party of one (species 252, level 5) into the kit game's RAM. */
internal val onePartyMember: (NativeConfig) -> Unit = { cfg ->
    putRam(cfg.playerPartyCount, 1 to 1)
    MgbaCore.pkWriteBytes(cfg.playerParty, gen3PartyRecord(0x0A0BL, 0x1111_2222L, 252, 0, 0, 5, 20))
}

/**
 * Opens the game screen on a GBA ROM that a kit made here identifies (the retail tables are not in
 * the tree), writes the game's RAM through [ram] (the save blocks and an empty bag are set
 * first), and runs [body] once the companion runtime has published a sample of that game. A kit's [wide] row
 * goes to the core for a ROM of its own: the core keeps the rows it is given, by CRC, for the process.
 */
internal fun withKitGame(tmp: TemporaryFolder, ram: (NativeConfig) -> Unit, wide: KitWide? = null, body: (GarroMexActivity) -> Unit) {
    val app = RuntimeEnvironment.getApplication()
    val bytes = ByteArray(0x400).also { if (wide != null) it[0] = 1 }
    val rom = tmp.newFile("kit.gba").apply { writeBytes(bytes) }
    val sha1 = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
    val cfg = gen3TestRam(bagPocketCount = 1)
    GameKitRegistry.kits = listOf(GameKit(KitInfo("test", "Test", "test", 1),
        KitGame("Test", null, KitEngine.EMERALD, null, setOf(sha1), emptySet(), emptySet()), cfg, null, false, wide = wide))
    GameKitRegistry.enabled = true
    EmulatorCore.current = MgbaEmulatorCore
    val intent = Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))
    val controller = Robolectric.buildActivity(GarroMexActivity::class.java, intent).setup()
    try {
        val activity = controller.get()
        putRam(cfg.saveBlock1Ptr, 4 to 0x02029000L, 4 to 0x0202A000L)
        putRam(cfg.bagPockets, 4 to 0x02028100L, 4 to 20L)
        ram(cfg)
        val telemetry = checkNotNull(activity.companion) { "no companion runtime" }.telemetry
        // The runtime samples on the emulator thread every SAMPLE_MS (the first sample loads the tables, which takes a while on a busy machine); wait for a sample of the written RAM.
        // A sample under way while the RAM was written may publish first: the one after it read it all.
        repeat(2) {
            telemetry.reset()
            val deadline = System.currentTimeMillis() + 30_000
            while (telemetry.snapshot.value.game == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
            check(telemetry.snapshot.value.game != null) { "the game was not read" }
        }
        body(activity)
    } finally {
        controller.pause().stop().destroyAndSettle()
    }
}

internal fun forgetKitGame() {
    GameKitRegistry.enabled = false
    GameKitRegistry.kits = emptyList()
    GameKitRegistry.active = null
    EmulatorCore.current = EmulatorCore.None
}
