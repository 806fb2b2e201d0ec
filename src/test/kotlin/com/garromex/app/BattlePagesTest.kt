package com.garromex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.gen3TestRam
import com.garromex.app.companion.data.putRam
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The companion's BATTLE page with the battle focus or battle info setting, over a kit game in a wild battle. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class BattlePagesTest {
    @get:Rule val tmp = TemporaryFolder()

    @After fun reset() = forgetKitGame()

    private fun GarroMexActivity.tags() = composeNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }

    /** Opens the BATTLE page of a wild battle (Treecko with two moves against Rattata) with [settings] set. */
    private fun inBattle(settings: (Prefs) -> Unit, body: (GarroMexActivity, SnapshotView) -> Unit) {
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        prefs.companionTabs = listOf("PARTY", "BATTLE")
        settings(prefs)
        withKitGame(tmp, { cfg ->
            putRam(cfg.gMain + 0x439, 1 to 2)                                   // in battle
            putRam(cfg.battlersCount, 1 to 2)
            putRam(cfg.battlerPositions, 1 to 0, 1 to 1)                        // battler 0 is the player's
            putRam(cfg.battleMons, 2 to 252)
            putRam(cfg.battleMons + 0x0C, 2 to 33, 2 to 45)                     // two moves
            putRam(cfg.battleMons + 0x24, 1 to 35, 1 to 40)                     // with PP
            putRam(cfg.battleMons + 0x28, 2 to 20, 2 to 5, 2 to 20)             // HP, level, max HP
            putRam(cfg.battleMons + 0x58, 2 to 19)                              // the foe
        }) { activity ->
            try {
                activity.toggleGameCompanion()
                val snap = checkNotNull(activity.companion).telemetry.snapshot.value
                assertEquals(2, snap.battlePlayer.single().moves.size)
                activity.tapTag("companion-tab-BATTLE")
                body(activity, snap)
            } finally {
                // The stand-in core keeps its RAM for the later tests: out of the battle again.
                putRam(gen3TestRam(bagPocketCount = 1).gMain + 0x439, 1 to 0)
            }
        }
    }

    /**
     * Battle focus: the page opens on the foe's focus page (its name, ability and held item); the
     * button in its corner flips to the lead battler's page, with its moves rated against the foe.
     */
    @Test
    fun theFocusPageShowsTheFoeAndFlipsToTheLeadsMoves() = inBattle({ it.battleFocus = true }) { activity, snap ->
        assertTrue(activity.tags().toString(), "battle-focus-foe" in activity.tags())
        val texts = activity.upperTexts()
        assertTrue(texts.toString(), snap.battleOpponent.single().name.uppercase() in texts && "ABILITY" in texts)
        activity.tapText("Show your Pokémon")
        assertTrue(activity.tags().toString(), "battle-focus-you" in activity.tags())
        val moves = snap.battlePlayer.single().moves.map { it.name.uppercase() }
        assertTrue(activity.upperTexts().toString(), moves.all { it in activity.upperTexts() })
    }

    /** Battle info first: the info page lists both sides and shows the foe; a tap on your battler shows its moves. */
    @Test
    fun theInfoPageListsBothSidesAndShowsThePickedBattlersMoves() = inBattle({ it.battleInfoFirst = true }) { activity, snap ->
        assertTrue(activity.tags().toString(), "battle-info" in activity.tags())
        val you = snap.battlePlayer.single()
        val moves = you.moves.map { it.name.uppercase() }
        assertTrue(activity.upperTexts().toString(), moves.none { it in activity.upperTexts() })
        activity.tapText(you.shownName)
        assertTrue(activity.upperTexts().toString(), moves.all { it in activity.upperTexts() })
    }
}
