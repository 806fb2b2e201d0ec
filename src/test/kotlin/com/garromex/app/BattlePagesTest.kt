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

    /**
     * Opens the BATTLE page of a wild battle (a lead with TACKLE and GROWL against one foe; with
     * [double], a second battler with SCRATCH against two foes) with [settings] set.
     */
    private fun inBattle(settings: (Prefs) -> Unit, double: Boolean = false, body: (GarroMexActivity, SnapshotView) -> Unit) {
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        prefs.companionTabs = listOf("PARTY", "BATTLE")
        settings(prefs)
        withKitGame(tmp, { cfg ->
            putRam(cfg.gMain + 0x439, 1 to 2)                                   // in battle
            putRam(cfg.battleTypeFlags, 4 to if (double) 0x01 else 0x00)        // wild, double or single
            putRam(cfg.battlersCount, 1 to if (double) 4 else 2)
            putRam(cfg.battlerPositions, 1 to 0, 1 to 1, 1 to 2, 1 to 3)        // battlers 0 and 2 are the player's
            for (b in 0 until 4) putRam(cfg.battleMons + b * 0x58 + 0x28, 2 to 20, 2 to 5, 2 to 20) // HP, level, max HP
            putRam(cfg.battleMons, 2 to 252)
            putRam(cfg.battleMons + 0x0C, 2 to 33, 2 to 45)                     // two moves
            putRam(cfg.battleMons + 0x24, 1 to 35, 1 to 40)                     // with PP
            putRam(cfg.battleMons + 0x58, 2 to 19)                              // the foe
            putRam(cfg.battleMons + 0xB0, 2 to 255)
            putRam(cfg.battleMons + 0xB0 + 0x0C, 2 to 10, 2 to 0)               // SCRATCH only
            putRam(cfg.battleMons + 0xB0 + 0x24, 1 to 35)
            putRam(cfg.battleMons + 0x108, 2 to 16)                             // the second foe
        }) { activity ->
            try {
                activity.toggleGameCompanion()
                val snap = checkNotNull(activity.companion).telemetry.snapshot.value
                assertEquals(2, snap.battlePlayer.first().moves.size)
                activity.tapTag("companion-tab-BATTLE")
                body(activity, snap)
            } finally {
                // The stand-in core keeps its RAM for the later tests: out of the battle again.
                val cfg = gen3TestRam(bagPocketCount = 1)
                putRam(cfg.gMain + 0x439, 1 to 0)
                putRam(cfg.battleTypeFlags, 4 to 0)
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

    /**
     * Battle focus in a double battle: the page opens on the first foe; a tap on your second
     * battler's slot shows its page with its own moves, and a foe's slot brings the foe back.
     */
    @Test
    fun theDoubleBattleFocusPicksEitherSidesBattler() = inBattle({ it.battleFocus = true }, double = true) { activity, snap ->
        assertTrue(snap.isDoubleBattle)
        assertEquals(2, snap.battlePlayer.size)
        assertTrue(activity.tags().toString(), "battle-focus-foe" in activity.tags())
        activity.tapTag("battle-focus-own-1")
        assertTrue(activity.tags().toString(), "battle-focus-you" in activity.tags())
        val texts = activity.upperTexts()
        assertTrue(texts.toString(), "SCRATCH" in texts && "TACKLE" !in texts)
        activity.tapTag("battle-focus-foe-1")
        assertTrue(activity.tags().toString(), "battle-focus-foe" in activity.tags())
    }
}
