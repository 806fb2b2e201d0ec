package com.garromex.app

import android.content.Intent
import android.net.Uri
import com.garromex.app.companion.data.AdviceMon
import com.garromex.app.companion.data.EmulatorCore
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.MoveAdvisor
import com.garromex.app.companion.data.NativeConfig
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.data.Verdict
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.gen3PartyRecord
import com.garromex.app.companion.data.gen3TestRam
import com.garromex.app.companion.data.putRam
import com.garromex.app.companion.kits.GameKit
import com.garromex.app.companion.kits.GameKitRegistry
import com.garromex.app.companion.kits.KitEngine
import com.garromex.app.companion.kits.KitGame
import com.garromex.app.companion.kits.KitInfo
import com.garromex.app.companion.ui.theme.FontSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.security.MessageDigest

/** Move learning in the companion: which party members a TM in the bag suits, and the advice behind it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class MoveLearningTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var activity: GarroMexActivity

    @After fun reset() = forgetKitGame()

    /**
     * Runs [body] on the game screen of a kit game whose ROM's tables let species 1 learn TM01
     * (BODY SLAM) and species 2 none, once the runtime has read the party and bag that [ram] writes.
     */
    private fun withTmGame(ram: (NativeConfig) -> Unit, body: () -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        FontSource.current = AndroidFonts(app)
        Prefs(app).companionTabs = listOf("PARTY", "ITEMS")
        val bytes = ByteArray(0x1000)
        fun put16(at: Int, v: Int) { bytes[at] = v.toByte(); bytes[at + 1] = (v shr 8).toByte() }
        for (s in 1..2) put16(0x100 + (s - 1) * 2, s)                      // species 1-2 are nationals 1-2
        bytes[0xC08] = 1; put16(0xD00, 34)                                  // species 1 learns TM01, move 34
        val rom = tmp.newFile("tm.gba").apply { writeBytes(bytes) }
        val sha1 = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
        val cfg = gen3TestRam(bagPocketCount = 1).copy(summaryScreen = 0x03005020, moveToLearn = 0x02024800, pokedex = PokedexTables(
            entries = 0x08000200, frontPics = 0, palettes = 0, speciesInfo = 0x08000400, speciesToNational = 0x08000100,
            abilityNames = 0x08000800, footprints = 0, speciesCount = 3, nationalCount = 2, regionName = null,
            tmhmLearnsets = 0x08000C00, tmhmMoves = 0x08000D00,
        ))
        GameKitRegistry.kits = listOf(GameKit(KitInfo("tm", "Tm", "tm", 1),
            KitGame("Tm", null, KitEngine.EMERALD, null, setOf(sha1), emptySet(), emptySet()), cfg, null, false))
        GameKitRegistry.enabled = true
        EmulatorCore.current = MgbaEmulatorCore
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java,
            Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))).setup()
        try {
            activity = controller.get()
            putRam(cfg.saveBlock1Ptr, 4 to 0x02029000L, 4 to 0x0202A000L)
            putRam(cfg.bagPockets, 4 to 0x02028100L, 4 to 20L)
            putRam(cfg.summaryScreen, 4 to 0)                                  // no summary screen up
            ram(cfg)
            val telemetry = checkNotNull(activity.companion) { "no companion runtime" }.telemetry
            telemetry.reset()
            awaitThat { telemetry.snapshot.value.let { it.pokedex != null && it.party.isNotEmpty() } }
            body()
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    /**
     * With TM01 in the bag, the ITEMS page's bar of the selected TM marks the party member that
     * knows nothing yet as the best learner, the one that knows the move as LEARNED and species 2
     * as NOT ABLE.
     */
    @Test
    fun aTmInTheBagShowsWhichPartyMembersCanLearnIt() = withTmGame({ cfg ->
        putRam(0x02028100L, 2 to 289, 2 to 1)                                   // one TM01
        putRam(cfg.playerPartyCount, 1 to 3)
        MgbaCore.pkWriteBytes(cfg.playerParty, gen3PartyRecord(0x0A0BL, 0x1111_2222L, 1, 0, 33, 5, 20)
            + gen3PartyRecord(0x0A0CL, 0x1111_2222L, 1, 0, 34, 5, 20) + gen3PartyRecord(0x0A0DL, 0x1111_2222L, 2, 0, 33, 5, 20))
    }) {
        awaitThat { checkNotNull(activity.companion).telemetry.snapshot.value.let { it.party.size == 3 && it.items.isNotEmpty() } }
        activity.toggleGameCompanion()
        activity.tapTag("companion-tab-ITEMS")
        activity.tapText("TM01")
        awaitThat { listOf("BEST", "LEARNED", "NOT ABLE").all { it in activity.upperTexts() } }
        assertTrue(activity.upperTexts().toString(), activity.upperTexts().any { it.startsWith("BEST FOR") })
    }

    /**
     * When the game's summary screen asks which move to forget for BODY SLAM, the advice card shows
     * over the game: the lead has a free slot, so it says to learn it.
     */
    @Test
    fun theHudShowsAdviceWhenTheGameOffersAMove() = withTmGame({ cfg ->
        putRam(cfg.playerPartyCount, 1 to 1)
        MgbaCore.pkWriteBytes(cfg.playerParty, gen3PartyRecord(0x0A0BL, 0x1111_2222L, 1, 0, 33, 5, 20))
        val summary = 0x02031000L
        putRam(cfg.moveToLearn, 2 to 34)
        putRam(summary + cfg.summaryModeOff, 1 to cfg.summarySelectMode, 1 to 0, 1 to 0)   // pick-a-move mode, mon 0
        putRam(summary + cfg.summaryNewMoveOff, 2 to 34)
        putRam(cfg.summaryScreen, 4 to summary)
    }) {
        awaitThat { listOf("MOVE REPLACEMENT", "LEARN", "BODY SLAM").all { it in activity.upperTexts() } }
    }

    /**
     * With four moves the advisor gives up the move that adds least (TACKLE beside BODY SLAM) for
     * EARTHQUAKE, but never an HM in that place (CUT stays for good).
     */
    @Test
    fun theAdvisorReplacesTheWeakestMoveButNeverAnHm() {
        val game = activeGame
        activeGame = GameKind.EMERALD
        try {
            fun advise(first: Int) = MoveAdvisor.advise(AdviceMon(listOf(0), 100, 100, 50, listOf(first, 34, 58, 85)), 89)
            val tackle = advise(33)
            assertEquals(Verdict.REPLACE to 33, tackle.verdict to tackle.forget)
            assertNotEquals(15, advise(15).forget)
        } finally {
            activeGame = game
        }
    }

    /** Waits (up to 30 s: the game is read and the learners worked out off the main thread) until [what] holds. */
    private fun awaitThat(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!what() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(activity.upperTexts().toString(), what())
    }
}
