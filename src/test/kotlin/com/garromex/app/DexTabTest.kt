package com.garromex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.data.EmulatorCore
import com.garromex.app.companion.kits.GameKit
import com.garromex.app.companion.kits.GameKitRegistry
import com.garromex.app.companion.data.Gen3Text
import com.garromex.app.companion.kits.KitEngine
import com.garromex.app.companion.kits.KitGame
import com.garromex.app.companion.kits.KitInfo
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.data.gen3TestRam
import com.garromex.app.companion.data.putRam
import com.garromex.app.companion.ui.theme.FontSource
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.security.MessageDigest

/** The companion's DEX tab over the game screen: the dex the GBA reader reads, its list, filter and entries. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class DexTabTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var activity: GarroMexActivity

    @After fun reset() {
        forgetKitGame()
        ShadowChoreographer.setPaused(false)
    }

    /** A kit game whose config gives no dex tables: the page says the dex is not read. */
    @Test
    fun theDexTabSaysWhenTheGamesDexIsNotRead() {
        Prefs(RuntimeEnvironment.getApplication()).companionTabs = listOf("PARTY", "DEX")
        withKitGame(tmp, {}) {
            activity = it
            activity.toggleGameCompanion()
            activity.tapTag("companion-tab-DEX")
            assertTrue(activity.upperTexts().toString(), "THE GAME'S POKÉDEX IS NOT READ." in activity.upperTexts())
        }
    }

    /** Opening the DEX, a page that spoils, asks once on the companion whether to play without spoilers; SHOW EVERYTHING keeps them shown. */
    @Test
    fun openingTheDexAsksAboutSpoilersOnTheCompanion() {
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).companionTabs = listOf("PARTY", "DEX")
        // Frames run as the clock moves, so the card's 15 s countdown does not run out in one step.
        ShadowChoreographer.setPaused(true)
        withKitGame(tmp, {}) {
            activity = it
            // A spoiler session of the test's own: the game's early samples (its start looks like an early save) asked in game already.
            val session = Spoilers.start(Prefs(app), "dex-ask")
            try {
                activity.toggleGameCompanion()
                assertFalse("no ask before the DEX", Spoilers.asking)
                activity.tapTag("companion-tab-DEX")
                waitFor { "PLAY WITHOUT SPOILERS?" in activity.upperTexts() }
                activity.tapText("SHOW EVERYTHING")
                assertEquals(Spoilers.SHOW, Spoilers.choice)
            } finally {
                Spoilers.close(session)
            }
        }
    }

    /** The ask the game's early-save samples raise over the game shows on the companion opened over it; NO SPOILERS is kept for the game. */
    @Test
    fun anAskRaisedInGameShowsOnTheOpenCompanionAndNoSpoilersIsKept() {
        val app = RuntimeEnvironment.getApplication()
        ShadowChoreographer.setPaused(true)
        withKitGame(tmp, {}) {
            activity = it
            activity.toggleGameCompanion()
            waitFor { "PLAY WITHOUT SPOILERS?" in activity.upperTexts() }
            activity.tapText("NO SPOILERS")
            // The game's key: its ROM's CRC-32 (withKitGame's ROM is 0x400 zero bytes).
            assertEquals(Spoilers.HIDE, Prefs(app).spoilersFor("%08x".format(java.util.zip.CRC32().apply { update(ByteArray(0x400)) }.value)))
        }
    }

    /**
     * A kit game whose config gives the dex tables of a three-species ROM: the list shows the seen
     * and caught flags read from save block 2, CAUGHT narrows it, a row opens its entry read from
     * the ROM (with its family's evolutions and its level-up and TM moves from the ROM's tables), and the
     * title's back arrow closes it.
     */
    @Test
    fun theDexTabListsTheFlagsReadAndOpensAnEntry() {
        val app = RuntimeEnvironment.getApplication()
        FontSource.current = AndroidFonts(app)
        Prefs(app).companionTabs = listOf("PARTY", "DEX")
        val bytes = ByteArray(0x1000)
        fun put16(at: Int, v: Int) { bytes[at] = v.toByte(); bytes[at + 1] = (v shr 8).toByte() }
        for (s in 1..3) put16(0x100 + (s - 1) * 2, s)                          // species 1-3 are nationals 1-3
        (Gen3Text.encode("SEED")!! + 0xFF.toByte()).copyInto(bytes, 0x200 + 36) // national 1's entry
        byteArrayOf(45, 49, 49, 45, 65, 65, 12, 3).copyInto(bytes, 0x400 + 28)  // species 1's stats and types
        put16(0x900 + 40, 4); put16(0x900 + 42, 16); put16(0x900 + 44, 2)       // 1 evolves at level 16 into 2,
        put16(0x900 + 80, 4); put16(0x900 + 82, 32); put16(0x900 + 84, 3)       // 2 at level 32 into 3
        put16(0xA04, 0x0B00); put16(0xA06, 0x0800)                              // species 1's level-up list:
        put16(0xB00, (1 shl 9) or 33); put16(0xB02, 0xFFFF)                     // move 33 at level 1
        bytes[0xC08] = 1; put16(0xD00, 34)                                      // species 1 learns TM01, move 34
        val rom = tmp.newFile("dex.gba").apply { writeBytes(bytes) }
        val sha1 = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
        val cfg = gen3TestRam(bagPocketCount = 1).copy(pokedex = PokedexTables(
            entries = 0x08000200, frontPics = 0, palettes = 0, speciesInfo = 0x08000400, speciesToNational = 0x08000100,
            abilityNames = 0x08000800, footprints = 0, speciesCount = 4, nationalCount = 3, regionName = null,
            evolutions = 0x08000900, levelUpLearnsets = 0x08000A00, tmhmLearnsets = 0x08000C00, tmhmMoves = 0x08000D00,
        ))
        GameKitRegistry.kits = listOf(GameKit(KitInfo("dex", "Dex", "dex", 1),
            KitGame("Dex", null, KitEngine.EMERALD, null, setOf(sha1), emptySet(), emptySet()), cfg, null, false))
        GameKitRegistry.enabled = true
        EmulatorCore.current = MgbaEmulatorCore
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java,
            Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))).setup()
        try {
            activity = controller.get()
            val sb2 = 0x0202A000L
            putRam(cfg.saveBlock1Ptr, 4 to 0x02029000L, 4 to sb2)
            putRam(cfg.bagPockets, 4 to 0x02028100L, 4 to 20L)
            putRam(sb2 + 0x28, 1 to 0b001)                                      // caught: 1
            putRam(sb2 + 0x5C, 1 to 0b011)                                      // seen: 1 and 2
            val telemetry = checkNotNull(activity.companion) { "no companion runtime" }.telemetry
            telemetry.reset()
            awaitThat { telemetry.snapshot.value.pokedex != null }
            activity.toggleGameCompanion()
            activity.tapTag("companion-tab-DEX")
            awaitThat { listOf("BULBASAUR", "IVYSAUR", "VENUSAUR", "1 / 2").all { it in activity.upperTexts() } }
            activity.tapText("SHOW: ALL")
            activity.tapText("CAUGHT")
            awaitThat { "BULBASAUR" in activity.upperTexts() && "IVYSAUR" !in activity.upperTexts() }
            activity.tapText("BULBASAUR")
            awaitThat { listOf("NO.001 BULBASAUR", "GRASS / POISON", "SEED", "HP", "45").all { it in activity.upperTexts() } }
            activity.tapText("EVOLVE")
            awaitThat { listOf("BULBASAUR > IVYSAUR", "LV 16", "IVYSAUR > VENUSAUR", "LV 32").all { it in activity.upperTexts() } }
            activity.tapText("MOVES")
            awaitThat { listOf("LV 1", "TACKLE", "TM01", "BODY SLAM").all { it in activity.upperTexts() } }
            activity.tapText("BACK")
            assertFalse("entry closed", tags().contains("dex-entry"))
            assertTrue(activity.upperTexts().toString(), "BULBASAUR" in activity.upperTexts())
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    /** Waits (up to 30 s: the dex is read off the main thread) until [what] holds. */
    private fun awaitThat(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!what() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(activity.upperTexts().toString(), what())
    }

    private fun tags() = activity.composeNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }
}
