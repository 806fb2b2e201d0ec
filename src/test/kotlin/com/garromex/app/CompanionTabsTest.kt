package com.garromex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.Nuzlocke
import com.garromex.app.companion.ShinyHunts
import com.garromex.app.companion.data.EmulatorCore
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.Gen3Text
import com.garromex.app.companion.data.HuntMethod
import com.garromex.app.companion.data.PmdSky
import com.garromex.app.companion.data.gen3PartyRecord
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

/** The companion's tabs open from its tab bar over the game screen and show their pages of the running game. */
// Sideways the companion panel has the screen's height, room for each page below its title.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class CompanionTabsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var activity: GarroMexActivity

    @After fun reset() = forgetKitGame()

    /** Opens the companion over a kit game whose RAM [ram] writes, with [tab] on the bar after PARTY. */
    private fun withCompanion(tab: String, ram: (com.garromex.app.companion.data.NativeConfig) -> Unit = {}, body: () -> Unit) {
        Prefs(RuntimeEnvironment.getApplication()).companionTabs = listOf("PARTY", tab)
        withKitGame(tmp, ram) {
            activity = it
            activity.toggleGameCompanion()
            body()
        }
    }

    @Test
    fun theMissionsTabWaitsForTheGamesMissionLog() = withCompanion("MISSIONS") {
        activity.tapTag("companion-tab-MISSIONS")
        assertTrue(activity.upperTexts().toString(), "WAITING FOR THE GAME..." in activity.upperTexts())
    }

    @Test
    fun theNuzlockeTabTurnsTrackingOnAndShowsTheRun() = withCompanion("NUZLOCKE", { cfg -> putRam(cfg.mapHeader + 0x14, 1 to 16) }) {
        try {
            activity.tapTag("companion-tab-NUZLOCKE")
            assertTrue(activity.upperTexts().toString(), "TURN ON" in activity.upperTexts())
            activity.tapText("TURN ON")
            assertTrue(activity.upperTexts().toString(), listOf("RULES", "NEW RUN").all { it in activity.upperTexts() })
        } finally {
            Nuzlocke.setOn(false)
        }
    }

    @Test
    fun theStatesTabSavesIntoTheGameScreensSlots() = withCompanion("STATES") {
        activity.tapTag("companion-tab-STATES")
        assertTrue(activity.upperTexts().toString(), listOf("SAVE STATES", "SLOT 0", "EMPTY").all { it in activity.upperTexts() })
        activity.tapText("SAVE")
        try {
            assertTrue("slot 0 saved", activity.states.files.exists(0))
        } finally {
            activity.states.files.deleteSlot(0)
        }
    }

    /** Back from a tab other than the first returns to the first tab (HOME leads the bar); the game stays open. */
    @Test
    fun backFromATabReturnsToTheFirstTabAndKeepsTheGame() = withCompanion("STATES") {
        activity.tapTag("companion-tab-STATES")
        assertTrue(activity.upperTexts().toString(), "SAVE STATES" in activity.upperTexts())
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse("the game left", activity.isFinishing)
        assertTrue(activity.upperTexts().toString(), "SAVE STATES" !in activity.upperTexts() && "home-page" in tags())
    }

    @Test
    fun theCardTabTellsWhenTheGameShowsNoCard() = withCompanion("CARD") {
        // The GBA reader gives no trainer card (only the Game Boy readers do).
        activity.tapTag("companion-tab-CARD")
        assertTrue(activity.upperTexts().toString(), "THIS GAME SHOWS NO TRAINER CARD." in activity.upperTexts())
    }

    @Test
    fun theHuntTabStartsAHuntOnTheGameRead() = withCompanion("HUNT", onePartyMember) {
        try {
            activity.tapTag("companion-tab-HUNT")
            assertTrue(activity.upperTexts().toString(), listOf("NO HUNT", "START A HUNT").all { it in activity.upperTexts() })
            activity.tapText("START A HUNT")
            activity.tapText("BY HAND")
            assertTrue(activity.upperTexts().toString(), listOf("HUNT OPTIONS", "ANY SHINY", "BY HAND").all { it in activity.upperTexts() })
            assertEquals(HuntMethod.BY_HAND, ShinyHunts.active?.method)
        } finally {
            ShinyHunts.active?.let(ShinyHunts::delete)
        }
    }

    /** A RESETS hunt's RESTART GAME, once asked, starts the game over through the game screen's restart. */
    @Test
    fun aResetsHuntsRestartGameStartsTheGameOver() = withCompanion("HUNT", onePartyMember) {
        try {
            ShinyHunts.newHunt(HuntMethod.RESETS, 0, "", 0)
            activity.tapTag("companion-tab-HUNT")
            activity.tapText("RESTART GAME")
            activity.tapText("YES")
            assertTrue("the screen closes to start the game again", activity.isFinishing)
        } finally {
            ShinyHunts.active?.let(ShinyHunts::delete)
            activity.states.files.freshBootFile.toFile().delete()
        }
    }

    /** The BOXES page shows the PC's current box as the GBA reader reads it; "Previous box" from the first box wraps to the last. */
    @Test
    fun theBoxesTabShowsThePcBoxAndWrapsToTheLastBox() = withCompanion("BOXES", pcBox("BOXY" to 0)) {
        activity.tapTag("companion-tab-BOXES")
        assertTrue(activity.upperTexts().toString(), listOf("TEST", "BOXY").all { it in activity.upperTexts() })
        activity.tapText("Previous box")
        assertTrue(activity.upperTexts().toString(), "BOX 14" in activity.upperTexts())
    }

    /** The BOXES page's mon panel shows the looked-at mon's data: a tap on a box slot moves the look there. */
    @Test
    fun theBoxesMonPanelShowsTheLookedAtMon() = withCompanion("BOXES", pcBox("BOXY" to 0, "HOLDY" to 13)) {
        activity.tapTag("companion-tab-BOXES")
        assertTrue(activity.upperTexts().toString(), "POTION" !in activity.upperTexts())
        activity.tapText("HOLDY")
        assertTrue(activity.upperTexts().toString(), "POTION" in activity.upperTexts())
    }

    /** A tap on the box mon under the cursor opens its detail page; its INFO names the held item, and its back arrow returns to the box. */
    @Test
    fun aTapOnTheLookedAtBoxMonOpensItsDetailPage() = withCompanion("BOXES", pcBox("BOXY" to 0, "HOLDY" to 13)) {
        activity.tapTag("companion-tab-BOXES")
        activity.tapText("HOLDY")
        activity.tapText("HOLDY", last = true) // the box's slot, after the mon panel's name
        assertTrue(tags().toString(), "mon-detail" in tags())
        assertTrue(activity.upperTexts().toString(), listOf("HOLDY", "ITEM", "POTION").all { it in activity.upperTexts() })
        activity.tapText("Back")
        assertTrue(tags().toString(), "mon-detail" !in tags() && "BOXY" in activity.upperTexts())
    }

    /** A tap on the picked party mon opens its detail page over the PARTY page. */
    @Test
    fun aTapOnThePickedPartyMonOpensItsDetailPage() = withCompanion("MISSIONS", partyWithMove) {
        activity.tapTag("companion-tab-PARTY")
        activity.tapTag("party-slot-0")
        assertTrue(tags().toString(), "mon-detail" in tags())
        assertTrue(activity.upperTexts().toString(), listOf("INFO", "STATS", "MOVES", "LV 5", "HP", "20/40").all { it in activity.upperTexts() })
    }

    /** The detail page's MOVES tab lists the mon's moves with the facts of the picked one. */
    @Test
    fun theMonDetailMovesTabShowsTheFactsOfAMove() = withCompanion("MISSIONS", partyWithMove) {
        val move = activity.companion!!.telemetry.snapshot.value.party.single().moves.first().name.uppercase()
        activity.tapTag("companion-tab-PARTY")
        activity.tapTag("party-slot-0")
        activity.tapTag("mon-detail-tab-MOVES")
        assertTrue(activity.upperTexts().toString(), listOf(move, "TYPE", "POWER", "ACCURACY", "PP").all { it in activity.upperTexts() })
    }

    private fun tags() = activity.composeNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }

    /** A party of one (species 252, level 5, 20 of 40 HP) that knows move 33. */
    private val partyWithMove: (com.garromex.app.companion.data.NativeConfig) -> Unit = { cfg ->
        putRam(cfg.playerPartyCount, 1 to 1)
        MgbaCore.pkWriteBytes(cfg.playerParty, gen3PartyRecord(0x0A0BL, 0x1111_2222L, 252, 0, 33, 5, 20))
    }

    /** PC storage for the GBA reader: box 0 holds [mons] (nickname to held item) from its first slot; the first box is named TEST. */
    private fun pcBox(vararg mons: Pair<String, Int>): (com.garromex.app.companion.data.NativeConfig) -> Unit = { cfg ->
        val storage = 0x02030000L
        putRam(cfg.pokemonStoragePtr, 4 to storage)
        putRam(storage, 1 to 0)
        mons.forEachIndexed { i, (name, item) ->
            val mon = gen3PartyRecord(0x0A0BL + i, 0x1111_2222L, 252, item, 0, 5, 20).copyOf(80)
            (Gen3Text.encode(name)!! + 0xFF.toByte()).copyInto(mon, 8)
            MgbaCore.pkWriteBytes(storage + 4 + i * 80, mon)
        }
        MgbaCore.pkWriteBytes(storage + 4 + 14 * 30 * 80, Gen3Text.encode("TEST")!! + 0xFF.toByte())
    }

    /** The ITEMS page shows the bag the GBA reader reads: each slot's item by the game's name, with its count. */
    @Test
    fun theItemsTabShowsTheBagReadFromTheGame() = withCompanion("ITEMS", { putRam(BAG_SLOTS, 2 to 13, 2 to 5) }) {
        activity.tapTag("companion-tab-ITEMS")
        assertTrue(activity.upperTexts().toString(), listOf("POTION", "× 5").all { it in activity.upperTexts() })
    }

    /** Back with an item's description bar open closes the bar, and the ITEMS tab stays. */
    @Test
    fun backClosesTheItemsDescriptionBar() = withCompanion("ITEMS", { putRam(BAG_SLOTS, 2 to 13, 2 to 5) }) {
        activity.tapTag("companion-tab-ITEMS")
        activity.tapText("POTION")
        assertTrue(activity.upperTexts().toString(), "FAVORITE" in activity.upperTexts())
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.upperTexts().toString(), "FAVORITE" !in activity.upperTexts() && "× 5" in activity.upperTexts())
    }

    /** An item's FAVORITE is kept in the settings, which the next game screen loads. */
    @Test
    fun anItemsFavoriteIsKeptInTheSettings() = withCompanion("ITEMS", { putRam(BAG_SLOTS, 2 to 13, 2 to 5) }) {
        try {
            activity.tapTag("companion-tab-ITEMS")
            activity.tapText("POTION")
            activity.tapText("FAVORITE")
            assertEquals(setOf("13"), Prefs(activity).favoriteItems)
        } finally {
            com.garromex.app.companion.FavoriteItems.load(emptySet()) {}
        }
    }

    /** The bag keeps the game's order until the sort button (first DEFAULT) turns it to order by name. */
    @Test
    fun theItemsSortButtonOrdersTheBagByName() = withCompanion("ITEMS", { putRam(BAG_SLOTS, 2 to 13, 2 to 1, 2 to 14, 2 to 1) }) {
        activity.tapTag("companion-tab-ITEMS")
        fun names() = activity.upperTexts().filter { it == "POTION" || it == "ANTIDOTE" }
        assertEquals(listOf("POTION", "ANTIDOTE"), names())
        activity.tapText("DEFAULT")
        assertEquals(listOf("ANTIDOTE", "POTION"), names())
    }

    /**
     * The BATTLE page in a wild battle at the action prompt: FIGHT opens the lead battler's moves,
     * and a tap on one is handed to the runtime's battle input, which starts driving the menus.
     */
    @Test
    fun theBattleTabShowsTheLeadsMovesAndHandsATapToTheBattleInput() = withCompanion("BATTLE", { cfg ->
        putRam(cfg.gMain + 0x439, 1 to 2)                                   // in battle
        putRam(cfg.battlersCount, 1 to 2)
        putRam(cfg.battlerPositions, 1 to 0, 1 to 1)                        // battler 0 is the player's
        putRam(cfg.battleMons, 2 to 252)
        putRam(cfg.battleMons + 0x0C, 2 to 33, 2 to 45)                     // two moves
        putRam(cfg.battleMons + 0x24, 1 to 35, 1 to 40)                     // with PP
        putRam(cfg.battleMons + 0x28, 2 to 20, 2 to 5, 2 to 20)             // HP, level, max HP
        putRam(cfg.battleMons + 0x58, 2 to 19)                              // the foe
        putRam(cfg.battlerControllerFuncs, 4 to cfg.handleInputChooseAction)
    }) {
        try {
            val runtime = checkNotNull(activity.companion)
            val moves = runtime.telemetry.snapshot.value.battlePlayer.single().moves.map { it.name.uppercase() }
            assertEquals(2, moves.size)
            activity.tapTag("companion-tab-BATTLE")
            activity.tapText("FIGHT")
            assertTrue(activity.upperTexts().toString(), moves.all { it in activity.upperTexts() })
            activity.tapText(moves[1])
            assertTrue("the move went to the battle input", runtime.battle.busy)
        } finally {
            // The stand-in core keeps its RAM for the later tests: out of the battle again.
            val cfg = gen3TestRam(bagPocketCount = 1)
            putRam(cfg.gMain + 0x439, 1 to 0)
            putRam(cfg.battlerControllerFuncs, 4 to 0)
        }
    }

    /**
     * The DUNGEON and JOBS pages of a DS game on the game screen: the companion runtime detects an
     * Explorers of Sky cart by its header's game code and revision, and its reader reads the team
     * from the stand-in core's RAM.
     */
    @Test
    fun theDungeonAndJobsTabsShowTheTeamReadFromAMysteryDungeonGame() {
        val app = RuntimeEnvironment.getApplication()
        FontSource.current = AndroidFonts(app)
        Prefs(app).companionTabs = listOf("DUNGEON", "JOBS")
        val rom = tmp.newFile("sky.nds").apply { writeBytes(ByteArray(0x200).also { "C2SE".toByteArray().copyInto(it, 0x0C) }) }
        EmulatorCore.current = MgbaEmulatorCore
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))).setup()
        try {
            activity = controller.get()
            MgbaCore.pkWriteBytes(PmdSky.LAYOUT.teamName, "TESTERS".toByteArray())
            putRam(PmdSky.LAYOUT.money, 4 to 1234L)
            putRam(PmdSky.LAYOUT.moneyStored, 4 to 5678L)
            val telemetry = checkNotNull(activity.companion) { "no companion runtime" }.telemetry
            telemetry.reset()
            val deadline = System.currentTimeMillis() + 30_000
            while (telemetry.snapshot.value.game != GameKind.PMD_SKY && System.currentTimeMillis() < deadline) Thread.sleep(20)
            activity.toggleGameCompanion()
            activity.tapTag("companion-tab-DUNGEON")
            assertTrue(activity.upperTexts().toString(), listOf("TESTERS", "NOT IN A DUNGEON", "SAVINGS", "5678", "1234").all { it in activity.upperTexts() })
            activity.tapTag("companion-tab-JOBS")
            assertTrue(activity.upperTexts().toString(), listOf("JOB LIST", "NO JOBS TAKEN", "BULLETIN BOARD").all { it in activity.upperTexts() })
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    /** The bag pocket's slots, where withKitGame points the kit game's one pocket. */
    private val BAG_SLOTS = 0x02028100L
}
