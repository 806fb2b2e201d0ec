package com.garromex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.HomeTab
import com.garromex.app.companion.data.Gen3Text
import com.garromex.app.companion.data.NativeConfig
import com.garromex.app.companion.data.gen3PartyRecord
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

/** The companion opens on its HOME tab over the game screen: cards of what the game's RAM holds, and taps that open other tabs. */
@RunWith(RobolectricTestRunner::class)
// A short landscape screen keeps HOME compact in the side panel (widened below), where its trainer card (the money) shows beside the party.
@Config(qualifiers = "w470dp-h264dp-land")
class HomeTabTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var activity: GarroMexActivity

    @After fun reset() = forgetKitGame()

    /** A party of one nicknamed HOMEY, and 654 in the purse (save block 1, where withKitGame points it). */
    private val homeyAndMoney: (NativeConfig) -> Unit = { cfg ->
        putRam(cfg.playerPartyCount, 1 to 1)
        val mon = gen3PartyRecord(0x0A0BL, 0x1111_2222L, 252, 0, 0, 5, 20)
        (Gen3Text.encode("HOMEY")!! + 0xFF.toByte()).copyInto(mon, 8)
        MgbaCore.pkWriteBytes(cfg.playerParty, mon)
        putRam(0x02029000L + cfg.moneyOff, 4 to 654)
    }

    /** With PARTY on the bar (HOME leads it) and [shortcuts] stored, opens the companion over the kit game. */
    private fun withHome(shortcuts: List<String>, body: () -> Unit) {
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        prefs.companionTabs = listOf("PARTY")
        prefs.homeShortcuts = shortcuts
        prefs.sidePanelWidth = 0.69f
        withKitGame(tmp, homeyAndMoney) {
            activity = it
            activity.toggleGameCompanion()
            body()
        }
    }

    private fun tags() = activity.composeNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }

    @Test
    fun homeShowsThePartyAndTheMoneyAndASlotOpensTheParty() = withHome(HomeTab.DEFAULT_SHORTCUTS) {
        assertTrue(tags().toString(), "home-page" in tags())
        assertTrue(activity.upperTexts().toString(), listOf("HOMEY", "654").all { it in activity.upperTexts() })
        activity.tapTag("party-slot-0")
        assertFalse("HOME left", "home-page" in tags())
        assertTrue(activity.upperTexts().toString(), "HOMEY" in activity.upperTexts())
    }

    /** STATES is not on the bar; its shortcut opens it all the same. */
    @Test
    fun aShortcutOpensItsTab() = withHome(listOf("STATES")) {
        activity.tapTag("home-shortcut-STATES")
        assertTrue(activity.upperTexts().toString(), listOf("SAVE STATES", "SLOT 0").all { it in activity.upperTexts() })
    }
}
