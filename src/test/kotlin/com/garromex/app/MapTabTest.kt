package com.garromex.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.data.MapSecInfo
import com.garromex.app.companion.data.NativeConfig
import com.garromex.app.companion.data.RegionLayout
import com.garromex.app.companion.data.RomArt
import com.garromex.app.companion.data.RomRegionMap
import com.garromex.app.companion.data.putRam
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The companion's MAP tab shows the running game's region map with the player's place, from the game screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class MapTabTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var activity: GarroMexActivity

    @After fun reset() {
        RomRegionMap.current = null
        forgetKitGame()
    }

    /** The kit game (an Emerald build) stands on Route 101 (map section 16). */
    private val onRoute101: (NativeConfig) -> Unit = { cfg -> putRam(cfg.mapHeader + 0x14, 1 to 16) }

    private fun withMapTab(ram: (NativeConfig) -> Unit, body: () -> Unit) {
        Prefs(RuntimeEnvironment.getApplication()).companionTabs = listOf("PARTY", "MAP")
        withKitGame(tmp, ram) {
            activity = it
            activity.toggleGameCompanion()
            activity.tapTag("companion-tab-MAP")
            body()
        }
    }

    /** Emerald's built-in region layouts are not in the tree: the page names the place and says so. */
    @Test
    fun theMapTabNamesThePlaceAndSaysTheRegionMapIsNotRead() = withMapTab(onRoute101) {
        assertTrue(activity.upperTexts().toString(), listOf("ROUTE 101", "THE GAME'S REGION MAP IS NOT READ.").all { it in activity.upperTexts() })
    }

    /** A region map decoded from the ROM, with its picture cut: the map shows, and PLACES selects another place. */
    @Test
    fun theMapTabShowsTheRomsRegionMapAndSelectsAPlace() = withMapTab({ cfg ->
        onRoute101(cfg)
        // Oldale Town above Route 101, one cell each of a 1 x 2 grid.
        RomRegionMap.current = RomRegionMap.Decoded(arrayOf("hoenn"),
            mapOf(1 to MapSecInfo("Oldale Town", 0, 0, 0, 1, 1), 16 to MapSecInfo("Route 101", 0, 0, 1, 1, 1)),
            listOf(RegionLayout(0, 0, 1, 2, 0xFF, listOf(byteArrayOf(1, 16)))))
        val art = RomArt.dir().toFile().resolve("regionmap").apply { mkdirs() }
        art.resolve("hoenn.png").writeBytes(RomArt.Image(8, 16).png())
    }) {
        assertTrue(activity.upperTexts().toString(), "ROUTE 101" in activity.upperTexts())
        assertFalse(activity.upperTexts().toString(), "THE REGION MAP'S PICTURE IS NOT READ YET." in activity.upperTexts())
        activity.tapText("PLACES")
        activity.tapText("OLDALE TOWN")
        assertTrue(activity.upperTexts().toString(), listOf("ROUTE 101", "OLDALE TOWN", "PLACES").all { it in activity.upperTexts() })
    }
}
