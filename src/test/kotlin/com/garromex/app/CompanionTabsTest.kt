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
import com.garromex.app.companion.data.HuntMethod
import com.garromex.app.companion.data.InProcessReader
import com.garromex.app.companion.data.LocationView
import com.garromex.app.companion.data.MissionLog
import com.garromex.app.companion.data.PmdSky
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.TelemetrySampler
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.buildSnapshotView
import com.garromex.app.companion.data.gen3PartyRecord
import com.garromex.app.companion.data.gen3TestRam
import com.garromex.app.companion.data.putRam
import com.garromex.app.companion.data.readPmdSkyTelemetry
import com.garromex.app.companion.kits.GameKit
import com.garromex.app.companion.kits.GameKitRegistry
import com.garromex.app.companion.kits.KitEngine
import com.garromex.app.companion.kits.KitGame
import com.garromex.app.companion.kits.KitInfo
import com.garromex.app.companion.ui.theme.FontSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.MessageDigest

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

    @Test
    fun theHuntTabStartsAHuntOnTheGameRead() = withCompanion(gen3Snapshot(), listOf("HUNT")) {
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

    /** What the sampler reads from a Gen 3 game of a kit made here, in the stand-in core's RAM: a party of one. */
    private fun gen3Snapshot(): SnapshotView {
        val cfg = gen3TestRam(bagPocketCount = 1)
        val bytes = ByteArray(0x400)
        val rom = tmp.newFile("hunt.gba").apply { writeBytes(bytes) }
        assertTrue(MgbaCore.pkInit(rom.path, File(tmp.root, "hunt.sav").path))
        EmulatorCore.current = MgbaEmulatorCore
        val sha1 = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
        GameKitRegistry.kits = listOf(
            GameKit(KitInfo("test", "Test", "test", 1), KitGame("Test", null, KitEngine.EMERALD, null, setOf(sha1), emptySet(), emptySet()),
                config = cfg, baseKey = null, official = false),
        )
        GameKitRegistry.enabled = true
        try {
            putRam(cfg.saveBlock1Ptr, 4 to 0x02029000L, 4 to 0x0202A000L)
            putRam(cfg.playerPartyCount, 1 to 1)
            putRam(cfg.bagPockets, 4 to 0x02028100L, 4 to 20L)
            MgbaCore.pkWriteBytes(cfg.playerParty, gen3PartyRecord(0x0A0BL, 0x1111_2222L, 252, 0, 0, 5, 20))
            return TelemetrySampler().sample(InProcessReader)
        } finally {
            GameKitRegistry.enabled = false
            GameKitRegistry.kits = emptyList()
            GameKitRegistry.active = null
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
