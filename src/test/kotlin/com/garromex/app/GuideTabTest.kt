package com.garromex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.data.EmulatorCore
import com.garromex.app.companion.data.GuideId
import com.garromex.app.companion.data.GuideTables
import com.garromex.app.companion.data.gen3TestRam
import com.garromex.app.companion.data.putRam
import com.garromex.app.companion.kits.GameKit
import com.garromex.app.companion.kits.GameKitRegistry
import com.garromex.app.companion.kits.KitEngine
import com.garromex.app.companion.kits.KitGame
import com.garromex.app.companion.kits.KitInfo
import com.garromex.app.companion.ui.theme.FontSource
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The companion's GUIDE tab shows the guide of where the player stands in the running game. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class GuideTabTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var activity: GarroMexActivity

    @After fun reset() = forgetKitGame()

    /** A game whose config gives no guide tables, and whose retail guide is not in the tree, has no guide to show. */
    @Test
    fun theGuideTabSaysWhenTheGameHasNoGuide() = withGuideGame(null) {
        activity.tapTag("companion-tab-GUIDE")
        assertTrue(activity.upperTexts().toString(), "THE GAME'S GUIDE IS NOT READ." in activity.upperTexts())
    }

    /**
     * With the kit's guide tables, HERE lists the wild POKéMON of the player's map read from the
     * ROM's wild header, and the guide they name adds its own pages, whose entries open on a tap.
     */
    @Test
    fun theGuideTabListsTheMapsWildPokemonAndTheGuidesPages() = withGuideGame(
        GuideTables(trainers = 0, learnsets = 0, wildHeaders = 0x08000100, wildSets = 2, guide = GuideId.CLOVER),
    ) {
        activity.tapTag("companion-tab-GUIDE")
        assertTrue(activity.upperTexts().toString(), listOf("HERE", "TIPS", "GRASS / CAVE", "LV 3-5  20%").all { it in activity.upperTexts() })
        activity.tapText("TIPS")
        activity.tapText("Where does this guide come from?")
        assertTrue(activity.upperTexts().toString(), activity.upperTexts().any { it.startsWith("HERE LISTS THE WILD") })
    }

    /**
     * Opens the companion over a GBA ROM that a kit made here identifies, its config giving [tables],
     * with GUIDE on the bar after PARTY. The ROM holds one wild header for map 0.0 (the map of the
     * blank save), with one grass slot: species 252, levels 3-5.
     */
    private fun withGuideGame(tables: GuideTables?, body: () -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        FontSource.current = AndroidFonts(app)
        Prefs(app).companionTabs = listOf("PARTY", "GUIDE")
        val bytes = ByteArray(0x400)
        fun put(at: Int, vararg b: Int) = b.forEachIndexed { i, v -> bytes[at + i] = v.toByte() }
        put(0x100, 0, 0, 0, 0, 0x00, 0x02, 0x00, 0x08)      // map 0.0, grass info at 0x08000200
        put(0x100 + 44, 0xFF)                                 // end of the headers (two sets of 20 bytes each)
        put(0x204, 0x40, 0x02, 0x00, 0x08)                    // grass slots at 0x08000240
        put(0x240, 3, 5, 252, 0)                              // slot 0: levels 3-5, species 252
        val rom = tmp.newFile("kit.gba").apply { writeBytes(bytes) }
        val sha1 = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
        val cfg = gen3TestRam(bagPocketCount = 1).copy(guideTables = tables)
        GameKitRegistry.kits = listOf(GameKit(KitInfo("test", "Test", "test", 1),
            KitGame("Test", null, KitEngine.EMERALD, null, setOf(sha1), emptySet(), emptySet()), cfg, null, false))
        GameKitRegistry.enabled = true
        EmulatorCore.current = MgbaEmulatorCore
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))).setup()
        try {
            activity = controller.get()
            putRam(cfg.saveBlock1Ptr, 4 to 0x02029000L, 4 to 0x0202A000L)
            putRam(cfg.bagPockets, 4 to 0x02028100L, 4 to 20L)
            val telemetry = checkNotNull(activity.companion) { "no companion runtime" }.telemetry
            telemetry.reset()
            val deadline = System.currentTimeMillis() + 30_000
            while (telemetry.snapshot.value.game == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
            activity.toggleGameCompanion()
            body()
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }
}
