package com.garromex.app

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.Nuzlocke
import com.garromex.app.companion.PrefsCompanionSettings
import com.garromex.app.companion.ShinyHunts
import com.garromex.app.companion.StoredCompanionSettings
import com.garromex.app.companion.data.EmulatorCore
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.HuntMethod
import com.garromex.app.companion.data.InProcessReader
import com.garromex.app.companion.data.PmdSky
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.buildSnapshotView
import com.garromex.app.companion.data.gen3PartyRecord
import com.garromex.app.companion.data.putRam
import com.garromex.app.companion.data.readPmdSkyTelemetry
import com.garromex.app.companion.ui.CompanionScreen
import com.garromex.app.companion.ui.theme.AppTheme
import com.garromex.app.companion.ui.theme.FontSource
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
import java.io.File

/** The companion's tabs open from its tab bar over the game screen and show their pages of the running game. */
// Sideways the companion panel has the screen's height, room for each page below its title.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class CompanionTabsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var activity: GarroMexActivity
    private var host: Activity? = null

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
        tapTag("companion-tab-MISSIONS")
        assertTrue(texts().toString(), "WAITING FOR THE GAME..." in texts())
    }

    @Test
    fun theNuzlockeTabTurnsTrackingOnAndShowsTheRun() = withCompanion("NUZLOCKE", { cfg -> putRam(cfg.mapHeader + 0x14, 1 to 16) }) {
        try {
            tapTag("companion-tab-NUZLOCKE")
            assertTrue(texts().toString(), "TURN ON" in texts())
            tap("TURN ON")
            assertTrue(texts().toString(), listOf("RULES", "NEW RUN").all { it in texts() })
        } finally {
            Nuzlocke.setOn(false)
        }
    }

    @Test
    fun theStatesTabSavesIntoTheGameScreensSlots() = withCompanion("STATES") {
        tapTag("companion-tab-STATES")
        assertTrue(texts().toString(), listOf("SAVE STATES", "SLOT 0", "EMPTY").all { it in texts() })
        tap("SAVE")
        assertTrue("slot 0 saved", activity.states.files.exists(0))
    }

    @Test
    fun theCardTabTellsWhenTheGameShowsNoCard() = withCompanion("CARD") {
        // The GBA reader gives no trainer card (only the Game Boy readers do).
        tapTag("companion-tab-CARD")
        assertTrue(texts().toString(), "THIS GAME SHOWS NO TRAINER CARD." in texts())
    }

    @Test
    fun theHuntTabStartsAHuntOnTheGameRead() = withCompanion("HUNT", { cfg ->
        putRam(cfg.playerPartyCount, 1 to 1)
        MgbaCore.pkWriteBytes(cfg.playerParty, gen3PartyRecord(0x0A0BL, 0x1111_2222L, 252, 0, 0, 5, 20))
    }) {
        try {
            tapTag("companion-tab-HUNT")
            assertTrue(texts().toString(), listOf("NO HUNT", "START A HUNT").all { it in texts() })
            tap("START A HUNT")
            tap("BY HAND")
            assertTrue(texts().toString(), listOf("HUNT OPTIONS", "ANY SHINY", "BY HAND").all { it in texts() })
            assertEquals(HuntMethod.BY_HAND, ShinyHunts.active?.method)
        } finally {
            ShinyHunts.active?.let(ShinyHunts::delete)
        }
    }

    /**
     * The DUNGEON and JOBS pages on what the Explorers of Sky reader reads. A DS game gets no
     * companion runtime on the game screen, so the panel is shown on its own here.
     */
    @Test
    fun theDungeonAndJobsTabsShowTheTeamReadFromAMysteryDungeonGame() {
        val app = RuntimeEnvironment.getApplication()
        FontSource.current = AndroidFonts(app)
        val prefs = Prefs(app).apply { companionTabs = listOf("DUNGEON", "JOBS") }
        val snapshot = pmdSkySnapshot("TESTERS", 1234, 5678)
        val settings = object : CompanionSettings, StoredCompanionSettings by PrefsCompanionSettings(prefs) {}
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        host = controller.get().apply { setContent { AppTheme { CompanionScreen(snapshot, settings) } } }
        try {
            tapTag("companion-tab-DUNGEON")
            assertTrue(texts().toString(), listOf("TESTERS", "NOT IN A DUNGEON", "SAVINGS", "5678", "1234").all { it in texts() })
            tapTag("companion-tab-JOBS")
            assertTrue(texts().toString(), listOf("JOB LIST", "NO JOBS TAKEN", "BULLETIN BOARD").all { it in texts() })
        } finally {
            host = null
            controller.pause().stop().destroyAndSettle()
        }
    }

    /**
     * What the Explorers of Sky reader makes of a DS game in the stand-in core's RAM, in town, with
     * the running game set as the sampler sets it on detecting the cart.
     */
    private fun pmdSkySnapshot(team: String, money: Long, savings: Long): SnapshotView {
        val rom = tmp.newFile("sky.nds").apply { writeBytes(ByteArray(0x200)) }
        assertTrue(MgbaCore.pkInit(rom.path, File(tmp.root, "sky.sav").path))
        EmulatorCore.current = MgbaEmulatorCore
        val was = activeGame
        activeGame = GameKind.PMD_SKY
        try {
            MgbaCore.pkWriteBytes(PmdSky.LAYOUT.teamName, team.toByteArray())
            putRam(PmdSky.LAYOUT.money, 4 to money)
            putRam(PmdSky.LAYOUT.moneyStored, 4 to savings)
            return buildSnapshotView(readPmdSkyTelemetry(InProcessReader))
        } finally {
            activeGame = was
            EmulatorCore.current = EmulatorCore.None
            MgbaCore.pkDeinit()
        }
    }

    private fun nodes(): List<SemanticsNode> = (host ?: activity).composeNodes()

    private fun words(n: SemanticsNode) =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    // Upper case, as the modern look softens the game's capitals.
    private fun texts() = nodes().flatMap(::words).map { it.uppercase() }

    private fun tapTag(tag: String) = click(nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag })

    private fun tap(text: String) = click(nodes().first { n -> words(n).any { it.equals(text, ignoreCase = true) } })

    /** Clicks [node], its nearest clickable ancestor, or else the first clickable node under it. */
    private fun click(node: SemanticsNode) {
        fun under(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { under(it) }
        val target = generateSequence(node) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: under(node).first { it.config.getOrNull(SemanticsActions.OnClick) != null }
        target.config[SemanticsActions.OnClick].action!!()
    }
}
