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
import com.garromex.app.companion.ui.theme.FontSource
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The companion's tabs open from its tab bar over the game screen and show their pages. */
@RunWith(RobolectricTestRunner::class)
class CompanionTabsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var activity: GarroMexActivity

    private fun withCompanion(snapshot: SnapshotView, body: () -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        FontSource.current = AndroidFonts(app)
        Prefs(app).companionTabs = listOf("PARTY", "MISSIONS", "NUZLOCKE")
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

    // Sideways the companion panel has the screen's height, room for the log below its title.
    @Test
    @Config(qualifiers = "land")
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
