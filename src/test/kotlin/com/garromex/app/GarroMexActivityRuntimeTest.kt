package com.garromex.app

import android.content.Intent
import android.net.Uri
import com.garromex.app.achievements.RaNative
import com.garromex.app.companion.data.BATTLE_INPUT_BUSY
import com.garromex.app.companion.data.POCKET_POKE_BALLS
import com.garromex.app.companion.data.BATTLE_INPUT_MOVE_SELECT
import com.garromex.app.companion.data.EmulatorCore
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.FlyResult
import com.garromex.app.companion.data.FlyTargets
import com.garromex.app.companion.data.HatchResult
import com.garromex.app.companion.data.InProcessReader
import com.garromex.app.companion.data.NativeConfig
import com.garromex.app.companion.data.PartySwapResult
import com.garromex.app.companion.data.StateFiles
import com.garromex.app.companion.data.TradeEvoResult
import com.garromex.app.companion.QuickAction
import com.garromex.app.companion.ShinyHunts
import com.garromex.app.companion.ui.FlyStyleAsk
import com.garromex.app.companion.data.activeNativeConfig
import com.garromex.app.companion.data.gen3PartyRecord
import com.garromex.app.companion.data.gen3TestRam
import com.garromex.app.companion.data.putRam
import com.garromex.app.companion.data.readNativeParty
import com.garromex.app.companion.kits.GameKit
import com.garromex.app.companion.kits.GameKitRegistry
import com.garromex.app.companion.kits.KitEngine
import com.garromex.app.companion.kits.KitGame
import com.garromex.app.companion.kits.KitInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.android.controller.ActivityController

/** The game screen creates the companion's runtime for its ROM, and the ticks of the running game reach it. */
@RunWith(RobolectricTestRunner::class)
class GarroMexActivityRuntimeTest {
    @get:Rule val tmp = TemporaryFolder()

    @After fun reset() {
        GameKitRegistry.enabled = false
        GameKitRegistry.kits = emptyList()
        GameKitRegistry.active = null
        EmulatorCore.current = EmulatorCore.None
        activeNativeConfig = null
    }

    /** Opens the game screen on a ROM that a kit made here identifies. */
    private fun start(cfg: NativeConfig = testConfig()): ActivityController<GarroMexActivity> {
        val bytes = ByteArray(0x400)
        val rom = tmp.newFile("game.gba").apply { writeBytes(bytes) }
        // The retail tables are not in the tree, so the game is one that a kit made here identifies.
        val sha1 = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
        GameKitRegistry.kits = listOf(GameKit(KitInfo("test", "Test", "test", 1),
            KitGame("Test", null, KitEngine.EMERALD, null, setOf(sha1), emptySet(), emptySet()), cfg, null, false))
        GameKitRegistry.enabled = true
        // The application (GarroMexApp) installs the mGBA core as the companion's memory seam.
        EmulatorCore.current = MgbaEmulatorCore
        val intent = Intent(RuntimeEnvironment.getApplication(), GarroMexActivity::class.java).setData(Uri.fromFile(rom))
        return Robolectric.buildActivity(GarroMexActivity::class.java, intent).setup()
    }

    private fun testConfig() = NativeConfig(
            playerParty = 0x02024000, playerPartyCount = 0x02023FFC, battleMons = 0x02025000,
            battlerPositions = 0x02025200, battlersCount = 0x02025210, battleTypeFlags = 0x02025220,
            gMain = 0x03000000, saveBlock1Ptr = 0x03005000, saveBlock2Ptr = 0x03005004,
            objectEvents = 0x02026000, mapHeader = 0x02027000, bagPockets = 0x02028000, bagPocketCount = 1, encryptionKeyOff = 0xAC,
        )

    @Test
    fun gameScreenCreatesTheRuntimeAndItsTicksSampleTheGame() {
        val controller = start()
        try {
            val companion = checkNotNull(controller.get().companion) { "no companion runtime" }
            // The runtime samples on the emulator thread every SAMPLE_MS; a committed sample names the game.
            val deadline = System.currentTimeMillis() + 5_000
            while (companion.telemetry.snapshot.value.game == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertEquals(GameKind.EMERALD, companion.telemetry.snapshot.value.game)
            // The kit's game leaves its crash marker (once the kit look-up off the main thread hands the kit back) until it has run SETTLED_MS.
            val marker = GameKitFiles.startingMarker(controller.get())
            waitFor { marker.exists() }
            assertEquals("test", marker.readText())
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(GameKitFiles.SETTLED_MS))
            assertTrue(!marker.exists())
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    /** The game screen's look session follows the game's snapshots: the save's player gender (save block 2, where withKitGame points it) makes the protagonist female. */
    @Test
    fun theLookSessionFollowsThePlayerGenderOfTheSave() = withKitGame(tmp, { cfg -> putRam(0x0202A000L + cfg.playerGenderOff, 1 to 1) }) { activity ->
        waitFor { activity.lookSession.isFemale }
    }

    @Test
    fun scriptedBattleKeysReachTheKeysOfTheCore() {
        val controller = start()
        try {
            val companion = checkNotNull(controller.get().companion)
            val engine = controller.get().engine
            val merge = checkNotNull(engine.mergeKeys)
            val pressed = AtomicInteger()
            engine.mergeKeys = { held -> merge(held).also { pressed.accumulateAndGet(it) { a, b -> a or b } } }
            // In the move menu, back() presses B for the player.
            companion.battle.controller.onState(0, BATTLE_INPUT_MOVE_SELECT, -1)
            companion.battle.back()
            val deadline = System.currentTimeMillis() + 5_000
            while (pressed.get() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(5)
            assertEquals(GbaControls.Btn.B.bit, pressed.get())
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    @Test
    fun companionPartyReorderSwapsTwoMembersInTheGame() {
        val controller = start()
        try {
            val companion = checkNotNull(controller.get().companion)
            val cfg = checkNotNull(GameKitRegistry.kits.single().config)
            putRam(cfg.playerPartyCount, 1 to 2)
            MgbaCore.pkWriteBytes(cfg.playerParty,
                gen3PartyRecord(0x0A0BL, 0x1111_2222L, 252, 0, 33, 5, 20) + gen3PartyRecord(23L, 77L, 255, 0, 10, 7, 0))
            val result = AtomicReference<PartySwapResult>()
            val deadline = System.currentTimeMillis() + 5_000
            while (companion.telemetry.snapshot.value.party.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
            // The swap runs as a field job on the game's frames; its result comes back on the main thread.
            companion.items.reorderParty(0, 1) { result.set(it) }
            while (result.get() == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertEquals(PartySwapResult.SWAPPED, result.get())
            assertEquals(listOf(255, 252), readNativeParty(InProcessReader, cfg.playerParty, cfg.playerPartyCount, cfg).map { it.species })
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    @Test
    fun fieldActionsStopWhereTheGamesFieldTablesAreMissing() {
        val controller = start()
        try {
            val companion = checkNotNull(controller.get().companion)
            Prefs(controller.get()).quickHatch = true
            val flown = AtomicReference<FlyResult>()
            val hatched = AtomicReference<HatchResult>()
            // FieldTables.kt holds no FIELD_ITEMS_* values: no field support, so Fly is not offered and fails
            // at once, and the switched-on quick hatch finds no daycare counter.
            companion.fly.fly(1, FlyTargets(FlyResult.OK)) { flown.set(it) }
            companion.items.hatch(0, 1L) { hatched.set(it) }
            assertEquals(FlyResult.FAILED, flown.get())
            assertEquals(HatchResult.FAILED, hatched.get())
            // Trade evolution, switched on, finds no TRADE_EVO_* table for the game and evolves nothing.
            Prefs(controller.get()).tradeEvolutions = true
            val evolved = AtomicReference<TradeEvoResult>()
            companion.items.tradeEvolve(0, 1L) { evolved.set(it) }
            assertEquals(false, companion.items.canTradeEvolve())
            assertEquals(TradeEvoResult.FAILED, evolved.get())
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    /** The texts of the TextViews shown under [view]. */
    private fun shownTexts(view: View): List<String> = when (view) {
        is TextView -> if (view.visibility == View.VISIBLE) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun healQuickActionShowsWhyTheCenterRefusedOverTheGame() {
        val controller = start()
        try {
            // The blank ROM holds no Pokémon Center, so the heal is refused and GameQuickActions says so.
            controller.get().runQuickAction(QuickAction.HEAL)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(shownTexts(controller.get().window.decorView).contains("It can't be done here."))
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    @Test
    fun wildEncountersQuickActionTurnsOffAndBringsBackTheRateBefore() {
        val controller = start()
        try {
            val prefs = Prefs(controller.get())
            prefs.wildEncounters = 40
            controller.get().runQuickAction(QuickAction.WILD)
            assertEquals(0, prefs.wildEncounters)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(shownTexts(controller.get().window.decorView).contains("WILD ENCOUNTERS: OFF"))
            controller.get().runQuickAction(QuickAction.WILD)
            assertEquals(40, prefs.wildEncounters)
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    @Test
    @Config(qualifiers = "land")
    fun quickMenuHotkeyOpensTheMenuWhoseSaveStateSavesTheSlot() {
        val controller = start()
        try {
            val activity = controller.get()
            activity.handleHotkey(Hotkeys.Event(Hotkeys.Action.QUICK_MENU, true))
            var n: SemanticsNode? = activity.composeNodes().first { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "SAVE STATE" }
            }
            while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
            n!!.config[SemanticsActions.OnClick].action!!()
            assertTrue(activity.states.files.exists(0))
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    /**
     * Boss retry (battle_retry on): the game screen's runtime keeps the start of a trainer battle in the
     * slots' retry file; lost, TRY THAT BATTLE AGAIN? comes over the game, and RETRY loads that start.
     */
    @Test
    @Config(qualifiers = "land")
    fun bossRetryLoadsTheStartOfTheLostTrainerBattle() {
        Prefs(RuntimeEnvironment.getApplication()).battleRetry = true
        // Frames run as the clock moves, so the card's 15 s countdown does not run out in one step.
        ShadowChoreographer.setPaused(true)
        val cfg = gen3TestRam(bagPocketCount = 1)
        var files: StateFiles? = null
        try {
            withKitGame(tmp, {
                putRam(cfg.playerPartyCount, 1 to 1)
                MgbaCore.pkWriteBytes(cfg.playerParty, gen3PartyRecord(1L, 2L, 252, 0, 33, 5, 20))
                putRam(cfg.battleTypeFlags, 4 to 0x08)                  // a trainer battle
                putRam(cfg.gMain + 0x439, 1 to 2)                       // in battle
            }) { activity -> try {
                val telemetry = checkNotNull(activity.companion).telemetry
                files = activity.states.files
                waitFor { activity.states.files.retryFile.toFile().length() > 0 }
                // The party faints, then the battle ends.
                MgbaCore.pkWriteBytes(cfg.playerParty, gen3PartyRecord(1L, 2L, 252, 0, 33, 5, 0))
                waitFor { telemetry.snapshot.value.party.singleOrNull()?.hp == 0 }
                putRam(cfg.gMain + 0x439, 1 to 0)
                waitFor { "TRY THAT BATTLE AGAIN?" in activity.upperTexts() }
                activity.tapText("RETRY")
                // The battle's start again: in battle, the party standing.
                waitFor { InProcessReader.readCoreMemory(cfg.gMain + 0x439, 1)[0].toInt() == 2 }
                waitFor { telemetry.snapshot.value.party.singleOrNull()?.hp == 20 }
            } finally { outOfBattle(cfg) } }
        } finally {
            // The states folder lasts the whole run: the files kept here go.
            files?.let { listOf(it.retryFile, it.undoLoadFile).forEach { f -> f.toFile().delete() } }
            forgetKitGame()
            ShadowChoreographer.setPaused(false)
        }
    }

    /**
     * Undo turn (battle_undo on): each action prompt of a single battle is kept as the start of a turn
     * (the slots' turn files); the battle input's UNDO, which the BATTLE page presses, loads the turn before.
     */
    @Test
    fun undoTurnLoadsTheStartOfTheTurnBefore() {
        Prefs(RuntimeEnvironment.getApplication()).battleUndo = true
        val cfg = gen3TestRam(bagPocketCount = 1)
        val mark = 0x02030000L
        var kept: StateFiles? = null
        try {
            withKitGame(tmp, {
                putRam(cfg.gMain + 0x439, 1 to 2)                       // a single wild battle
                putRam(cfg.battlersCount, 1 to 2)
                putRam(cfg.battlerPositions, 1 to 0, 1 to 1)
                putRam(mark, 1 to 1)
                putRam(cfg.battlerControllerFuncs, 4 to cfg.handleInputChooseAction)
            }) { activity -> try {
                val battle = checkNotNull(activity.companion).battle
                val files = activity.states.files.also { kept = it }
                waitFor { files.turnFile(0).toFile().length() > 0 }
                // The first turn runs, and the game asks for the second one's action.
                putRam(cfg.battlerControllerFuncs, 4 to 0x08000999)
                waitFor { battle.gameState == BATTLE_INPUT_BUSY }
                putRam(mark, 1 to 2)
                putRam(cfg.battlerControllerFuncs, 4 to cfg.handleInputChooseAction)
                waitFor { files.turnFile(1).toFile().length() > 0 && battle.undoTurns == 1 }
                battle.undoTurn()
                waitFor { InProcessReader.readCoreMemory(mark, 1)[0].toInt() == 1 }
            } finally { outOfBattle(cfg); putRam(mark, 1 to 0) } }
        } finally {
            kept?.let { f -> (listOf(f.undoLoadFile) + (0 until 3).map(f::turnFile)).forEach { it.toFile().delete() } }
            forgetKitGame()
        }
    }

    /**
     * A state keeps the RetroAchievements progress beside it (its `.ra`), no second copy of the state, and its load
     * reaches the runtime's afterStateLoad, whose restoreProgress gives that progress back.
     */
    @Test
    fun aLoadedStateGivesBackTheAchievementProgressKeptBesideIt() {
        var kept: StateFiles? = null
        try {
            withKitGame(tmp, {}) { activity ->
                val files = activity.states.files.also { kept = it }
                activity.handleHotkey(Hotkeys.Event(Hotkeys.Action.SAVE_STATE, true))
                assertTrue(files.exists(0))
                // No RetroAchievements game runs here, so there is no progress to keep.
                val sidecar = java.io.File("${files.stateFile(0)}.ra")
                assertEquals(0L, sidecar.length())
                val progress = byteArrayOf(1, 2, 3)
                sidecar.writeBytes(progress)
                RaNative.restored = null
                activity.handleHotkey(Hotkeys.Event(Hotkeys.Action.LOAD_STATE, true))
                waitFor { RaNative.restored?.contentEquals(progress) == true }
            }
        } finally {
            kept?.let { f -> f.deleteSlot(0); f.removeState(f.undoLoadFile) }
            forgetKitGame()
        }
    }

    /** The Nuzlocke on for the game: its warning for a wild battle's first encounter is shown over the game. */
    @Test
    fun nuzlockeWarningsAreShownOverTheGame() {
        // The Nuzlocke is kept per game, by the ROM's CRC32 (withKitGame's ROM: 0x400 zero bytes).
        val key = java.util.zip.CRC32().apply { update(ByteArray(0x400)) }.value.toString(16).padStart(8, '0')
        Prefs(RuntimeEnvironment.getApplication()).setNuzlockeFor(key, true)
        val cfg = gen3TestRam(bagPocketCount = 1)
        try {
            withKitGame(tmp, {
                putRam(cfg.gMain + 0x439, 1 to 2)                                   // a wild battle
                putRam(cfg.battleTypeFlags, 4 to 0)
                putRam(cfg.playerPartyCount, 1 to 1)                                // the run's party
                MgbaCore.pkWriteBytes(cfg.playerParty, gen3PartyRecord(1L, 2L, 252, 0, 33, 5, 20))
                putRam(cfg.battlersCount, 1 to 2)
                putRam(cfg.battlerPositions, 1 to 0, 1 to 1)
                putRam(cfg.battleMons + 0x58, 2 to 19)                              // the foe, at level 5
                putRam(cfg.battleMons + 0x58 + 0x28, 2 to 20, 2 to 5, 2 to 20)
            }) { activity -> try {
                waitFor { shownTexts(activity.window.decorView).any { it.startsWith("First encounter in") } }
            } finally { outOfBattle(cfg) } }
        } finally {
            forgetKitGame()
        }
    }

    /** The shiny alert on: a wild foe whose battle struct makes it shiny (its OT id against its personality) is told over the game. */
    @Test
    fun aShinyWildFoeIsToldOverTheGame() {
        Prefs(RuntimeEnvironment.getApplication()).shinyAlert = true
        // The foe party gives the shiny odds their target, without which the alert is not offered.
        val cfg = testConfig().copy(enemyParty = 0x02024800)
        val controller = start(cfg)
        try {
            waitFor { checkNotNull(controller.get().companion).telemetry.snapshot.value.game != null }
            putRam(cfg.battlersCount, 1 to 2)
            putRam(cfg.battlerPositions, 1 to 0, 1 to 1)
            putRam(cfg.battleMons + 0x58, 2 to 19)                              // the foe
            putRam(cfg.battleMons + 0x58 + 0x28, 2 to 20, 2 to 5, 2 to 20)
            putRam(cfg.battleMons + 0x58 + 0x48, 4 to 0x12345678)               // its personality,
            putRam(cfg.battleMons + 0x58 + 0x54, 4 to 0x12345679)               // and an OT id one off it
            putRam(cfg.gMain + 0x439, 1 to 2)                                   // a wild battle
            waitFor { shownTexts(controller.get().window.decorView).any { it.startsWith("SHINY") } }
        } finally {
            outOfBattle(cfg)
            controller.pause().stop().destroyAndSettle()
        }
    }

    /** The last-ball button (last_ball_button on): the ball thrown in a battle, seen in the bag, is kept as the game's last ball. */
    @Test
    fun theBallThrownInABattleIsKeptAsTheLastBall() {
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        prefs.lastBallButton = true
        // The bag's one pocket is the balls pocket; the save blocks and the bag's key (0) where this test writes them.
        val cfg = gen3TestRam(bagPocketCount = 1).copy(bagPocketOrder = listOf(POCKET_POKE_BALLS))
        val key = java.util.zip.CRC32().apply { update(ByteArray(0x400)) }.value.toString(16).padStart(8, '0')
        val controller = start(cfg)
        try {
            val telemetry = checkNotNull(controller.get().companion).telemetry
            putRam(cfg.saveBlock1Ptr, 4 to 0x02029000L, 4 to 0x0202A000L)
            putRam(0x0202A000L + cfg.encryptionKeyOff, 4 to 0)
            putRam(cfg.bagPockets, 4 to 0x02028100L, 4 to 20L)
            putRam(0x02028100L, 2 to 4, 2 to 5)                                 // five POKé BALLs
            waitFor { telemetry.snapshot.value.items.any { it.itemId == 4 && it.quantity == 5 } }
            // A wild battle, and one ball fewer.
            putRam(cfg.gMain + 0x439, 1 to 2)
            putRam(0x02028100L, 2 to 4, 2 to 4)
            waitFor { prefs.lastBallFor(key) == 4 }
        } finally {
            outOfBattle(cfg)
            putRam(0x02028100L, 4 to 0)
            controller.pause().stop().destroyAndSettle()
        }
    }

    /**
     * The shiny odds (shiny_odds 1 in 128), bound to the game's foe party: they are the game's odds, which the HUNT
     * page's hunt counts with.
     */
    @Test
    @Config(qualifiers = "land")
    fun theShinyOddsSetForTheGameAreItsHuntsOdds() {
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        prefs.shinyOdds = 128
        prefs.companionTabs = listOf("PARTY", "HUNT")
        // The foe party, whose mons the odds reroll.
        val controller = start(testConfig().copy(enemyParty = 0x02024800))
        try {
            val activity = controller.get()
            val telemetry = checkNotNull(activity.companion).telemetry
            waitFor { telemetry.snapshot.value.game != null }
            activity.toggleGameCompanion()
            activity.tapTag("companion-tab-HUNT")
            activity.tapText("START A HUNT")
            activity.tapText("BY HAND")
            waitFor { "1 IN 128" in activity.upperTexts() }
        } finally {
            ShinyHunts.active?.let(ShinyHunts::delete)
            controller.pause().stop().destroyAndSettle()
            ShinyHunts.gameOdds = 8192
        }
    }

    /** The quick menu's BIKE uses the bag's bike as the registered key item; refused, the game screen says so. */
    @Test
    fun bikeQuickActionUsesTheBagsBikeAsTheRegisteredItem() {
        val cfg = gen3TestRam(bagPocketCount = 1)
        val controller = start(cfg)
        try {
            val activity = controller.get()
            val telemetry = checkNotNull(activity.companion).telemetry
            putRam(cfg.saveBlock1Ptr, 4 to 0x02029000L, 4 to 0x0202A000L)
            putRam(0x0202A000L + cfg.encryptionKeyOff, 4 to 0)
            putRam(cfg.bagPockets, 4 to 0x02028100L, 4 to 20L)
            putRam(0x02028100L, 2 to 259, 2 to 1)                              // a MACH BIKE
            waitFor { telemetry.snapshot.value.items.any { it.itemId == 259 } }
            activity.runQuickAction(QuickAction.BIKE)
            // The game's field tables (FIELD_ITEMS_*) are not in the tree: the registered item is refused.
            waitFor { shownTexts(activity.window.decorView).contains("It can't be used here.") }
        } finally {
            putRam(0x02028100L, 4 to 0)
            controller.pause().stop().destroyAndSettle()
        }
    }

    /** The quick menu's TAKE OFF goes to the runtime's flight, which tells why it did not take off (no field tables in the tree). */
    @Test
    fun takeOffQuickActionTellsWhyTheFlightDidNotTakeOff() {
        val controller = start()
        try {
            controller.get().runQuickAction(QuickAction.FLIGHT)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(shownTexts(controller.get().window.decorView).contains("It can't be used here."))
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    /**
     * The scenic flight: once one has landed, ENJOYED THE VIEW? comes over the game while the player stands on the
     * field, and KEEP IT marks the question asked.
     */
    @Test
    @Config(qualifiers = "land")
    fun afterAScenicFlightTheFlyStyleQuestionIsAskedOverTheGame() {
        // Frames run as the clock moves, so the card's 15 s countdown does not run out in one step.
        ShadowChoreographer.setPaused(true)
        val controller = start()
        try {
            val activity = controller.get()
            val flight = checkNotNull(activity.companion?.runtime?.flight) { "no flight" }
            // The stand-in core reports no field state: hold the game and say the player stands on the field.
            activity.engine.held = true
            activity.engine.onField.value = true
            // The field tables that fly a scenic flight are not in the tree: one is taken as flown and landed.
            flight.scenicFlown = true
            waitFor { "ENJOYED THE VIEW?" in activity.upperTexts() }
            activity.tapText("KEEP IT")
            assertTrue(Prefs(activity).flyStyleAsked)
        } finally {
            FlyStyleAsk.showing = false
            ShadowChoreographer.setPaused(false)
            controller.pause().stop().destroyAndSettle()
        }
    }

    /** The stand-in core keeps its RAM, and leaving the game keeps it in the resume state, for the later tests: out of any battle again. */
    private fun outOfBattle(cfg: com.garromex.app.companion.data.NativeConfig) {
        putRam(cfg.gMain + 0x439, 1 to 0)
        putRam(cfg.battleTypeFlags, 4 to 0)
        putRam(cfg.battlersCount, 1 to 0)
        putRam(cfg.battlerControllerFuncs, 4 to 0)
        putRam(cfg.battleMons + 0x58, 2 to 0)
        putRam(cfg.playerPartyCount, 1 to 0)
    }
}
