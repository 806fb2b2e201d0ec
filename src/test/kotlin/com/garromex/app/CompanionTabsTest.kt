package com.garromex.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.Nuzlocke
import com.garromex.app.companion.data.putRam
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The companion's tabs open from its tab bar over the game screen and show their pages of the running game. */
@RunWith(RobolectricTestRunner::class)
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
