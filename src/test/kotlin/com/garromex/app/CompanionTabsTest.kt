package com.garromex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.Nuzlocke
import com.garromex.app.companion.data.LocationView
import com.garromex.app.companion.data.MissionLog
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.EmulatorCore
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.InProcessReader
import com.garromex.app.companion.data.PmdSky
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.buildSnapshotView
import com.garromex.app.companion.data.putRam
import com.garromex.app.companion.data.readPmdSkyTelemetry
import com.garromex.app.companion.ui.theme.FontSource
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The companion's tabs open from its tab bar over the game screen and show their pages. */
@RunWith(RobolectricTestRunner::class)
class CompanionTabsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var activity: GarroMexActivity

    private fun withCompanion(snapshot: SnapshotView, tabs: List<String> = listOf("PARTY", "MISSIONS", "NUZLOCKE"), body: () -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        FontSource.current = AndroidFonts(app)
        Prefs(app).companionTabs = tabs
        val rom = tmp.newFile("tabs.gba").apply { writeBytes(ByteArray(0x400)) }
        val intent = Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, intent).setup()
        activity = controller.get()
        try {
            activity.companionSnapshot.value = snapshot
            activity.toggleGameCompanion()
            body()
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    @Test
    fun theMissionsTabShowsTheGamesMissionLog() = withCompanion(
        SnapshotView(connected = true, missions = MissionLog(null, null, emptyList())),
    ) {
        tapTag("companion-tab-MISSIONS")
        assertTrue(texts().toString(), texts().any { it.startsWith("No missions yet.", ignoreCase = true) })
    }

    @Test
    fun theNuzlockeTabTurnsTrackingOnAndShowsTheRun() = withCompanion(
        SnapshotView(connected = true, regionMapSectionId = 16, location = LocationView("ROUTE 101", null, 0, 0, 0, 0)),
    ) {
        try {
            tapTag("companion-tab-NUZLOCKE")
            assertTrue(texts().toString(), "TURN ON" in texts())
            tap("TURN ON")
            assertTrue(texts().toString(), listOf("ROUTE 101", "RULES", "NEW RUN").all { it in texts() })
        } finally {
            Nuzlocke.setOn(false)
        }
    }

    @Test
    fun theDungeonAndJobsTabsShowTheTeamReadFromAMysteryDungeonGame() = withCompanion(pmdSkySnapshot("TESTERS", 1234, 5678), listOf("DUNGEON", "JOBS")) {
        tapTag("companion-tab-DUNGEON")
        assertTrue(texts().toString(), listOf("TESTERS", "NOT IN A DUNGEON", "SAVINGS", "5678", "1234").all { it in texts() })
        tapTag("companion-tab-JOBS")
        assertTrue(texts().toString(), listOf("JOB LIST", "NO JOBS TAKEN", "BULLETIN BOARD").all { it in texts() })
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

    private fun nodes(): List<SemanticsNode> = activity.composeNodes()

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
