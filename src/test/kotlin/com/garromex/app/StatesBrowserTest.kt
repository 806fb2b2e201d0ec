/*
 * Exercises the SAVE STATES page of SettingsActivity against real files. Each test writes a game
 * folder under SaveStates.root, with slot files named ss<N> and a game.txt title, then starts the
 * activity and taps through the Compose semantics tree. The tests check three things: a game with
 * a state is listed and opens on its slots; deleting one slot from its preview keeps the other;
 * and USE DEFAULT moves a chosen folder's states into the app's own folder and clears statesDir.
 */
package com.garromex.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StatesBrowserTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(SettingsActivity::class.java)
    private lateinit var activity: SettingsActivity
    /** A game's states, in the app's folder, which outlives the test. */
    private val game = File(SaveStates.root(app), "0badf00d")

    @After fun close() {
        controller.pause().stop().destroyAndSettle()
        game.deleteRecursively()
    }

    private fun texts(): List<SemanticsNode> = activity.composeNodes()

    private fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("") { it.text }

    /**
     * Polls the semantics tree every 20 ms for up to 10 s and returns true once any node's text
     * contains [text]. This is a substring match, so "Quest" also matches a longer label.
     */
    private fun shown(text: String): Boolean {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            if (texts().any { text in text(it) }) return true
            Thread.sleep(20)
        }
        return false
    }

    /**
     * Takes the first node whose text contains [text] and climbs its parents until one has an
     * OnClick action. It throws if no node matches or no ancestor is clickable.
     */
    private fun tap(text: String) {
        var n: SemanticsNode? = texts().first { text in text(it) }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!()
    }

    @Test
    fun theSaveStatesPageListsAGameWithAStateAndOpensItsSlots() {
        game.mkdirs()
        // The slot number comes from the file name: ss3 is listed as SLOT 3.
        File(game, "ss3").writeBytes(ByteArray(64))
        // game.txt holds the title the page lists for this game.
        File(game, "game.txt").writeText("Quest")
        activity = controller.setup().get()

        tap("SAVE STATES")
        assertTrue(texts().map(::text).toString(), shown("Quest"))
        tap("Quest")
        assertTrue(texts().map(::text).toString(), shown("SLOT 3"))
    }

    @Test
    fun aStateDeletedFromItsPreviewLeavesTheGamesOtherStates() {
        game.mkdirs()
        File(game, "ss3").writeBytes(ByteArray(64))
        File(game, "ss5").writeBytes(ByteArray(64))
        File(game, "game.txt").writeText("Quest")
        activity = controller.setup().get()

        tap("SAVE STATES")
        assertTrue(shown("Quest"))
        tap("Quest")
        assertTrue(shown("SLOT 3"))
        tap("SLOT 3")
        // The preview's DELETE, not the game page's DELETE ALL.
        assertTrue(texts().map(::text).toString(), shown("CLOSE"))
        // last = true takes the last node matching DELETE, not the first one the substring search
        // in tap would find.
        activity.tapText("DELETE", last = true)
        assertTrue(!File(game, "ss3").exists() && File(game, "ss5").exists())
        // The game page stays open and still shows the remaining slot.
        assertTrue(texts().map(::text).toString(), shown("SLOT 5"))
    }

    @Test
    fun useDefaultMovesTheStatesOfTheChosenFolderIntoTheAppsOwn() {
        // The chosen folder sits under filesDir, outside SaveStates.root, and is deleted in
        // finally.
        val chosen = File(app.filesDir, "my-states")
        try {
            File(chosen, game.name).apply { mkdirs() }.let {
                // Filling the slot with bytes of 3 lets the move be checked by content, not just
                // by file name.
                File(it, "ss3").writeBytes(ByteArray(64) { 3 })
                File(it, "game.txt").writeText("Quest")
            }
            Prefs(app).statesDir = chosen.absolutePath
            activity = controller.setup().get()

            tap("SAVE STATES")
            assertTrue(texts().map(::text).toString(), shown("Quest"))
            tap("USE DEFAULT")
            val deadline = System.currentTimeMillis() + 10_000
            // Waits up to 10 s for statesDir to become null, which marks the move as finished,
            // before the files are checked.
            while (Prefs(app).statesDir != null && System.currentTimeMillis() < deadline) { Thread.sleep(20); texts() }
            assertTrue(File(game, "ss3").readBytes().contentEquals(ByteArray(64) { 3 }))
            // The source game folder is gone, so its states were moved rather than copied.
            assertTrue(!File(chosen, game.name).exists() && Prefs(app).statesDir == null)
            assertTrue(texts().map(::text).toString(), shown("Quest"))
        } finally {
            chosen.deleteRecursively()
            // Cleared in finally so that a failed assertion leaves no chosen folder in the prefs.
            Prefs(app).statesDir = null
        }
    }
}
