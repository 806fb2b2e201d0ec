/*
 * Tests link play from three sides. The first test goes from LibraryActivity's TOOLS section into
 * LinkActivity, adds two games by name, starts the link, leaves, and checks that each ROM got a
 * fresh-boot resume file. The second test calls LinkSavePaths.prepare directly to show how a
 * repeated save path is renamed. The third drives two LinkSessionLifecycle objects by hand over
 * one shared Slot: the second cannot open until the first session's close callback has run.
 */
package com.garromex.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.garromex.app.companion.ui.theme.FontSource
import java.io.File
import okio.Path.Companion.toPath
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
import org.robolectric.Shadows.shadowOf

/** The link-cable session from the library's LINK tool, and its rules: one save per game and one session at a time. */
@RunWith(RobolectricTestRunner::class)
class LinkSessionTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun gameViews(activity: Activity): List<LinkGameView> {
        // Walks the view tree depth first, parent before children, so LinkGameViews nested at any
        // depth under the decor view are found.
        fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
        activity.composeNodes()
        return views(activity.window.decorView).filterIsInstance<LinkGameView>()
    }

    @Test
    fun theLinkToolPlaysTwoLibraryGamesLinkedAndLeavingSetsTheirResumeFilesAside() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("garromex", 0).edit().putBoolean("setup_done", true).commit()
        FontSource.current = AndroidFonts(app)
        val folder = tmp.newFolder("roms")
        val roms = listOf("Alpha", "Beta").map { File(folder, "$it.gba").apply { writeBytes(ByteArray(1024)) } }
        // Pointing Prefs at the ROM folder lets the library list both games without going through
        // the picker.
        Prefs(app).romsFolders = listOf(folder.absolutePath)
        val library = Robolectric.buildActivity(LibraryActivity::class.java, Intent(app, LibraryActivity::class.java).putExtra(LibraryActivity.EXTRA_SECTION, "TOOLS")).setup()

        library.get().tapText("LINK PLAY")
        // Tapping LINK PLAY starts LinkActivity; that started intent is used to build the activity
        // under test.
        val link = Robolectric.buildActivity(LinkActivity::class.java, shadowOf(library.get()).nextStartedActivity).setup()
        for (game in listOf("Alpha", "Beta")) {
            link.get().tapText("ADD A GAME")
            // The game list fills asynchronously, so the test waits for each name to show before
            // tapping it.
            waitFor { link.get().composeNodes().any { game in words(it) } }
            link.get().tapText(game)
        }
        link.get().tapText("START LINK")
        waitFor { gameViews(link.get()).size == 2 }

        assertEquals(2, gameViews(link.get()).size)
        assertEquals(240, LinkCore.pkLinkVideoWidth(1)) // the stand-in holds the second game's core
        link.get().tapText("BACK")
        link.get().tapText("LEAVE")
        waitFor { link.get().isFinishing }
        assertTrue(link.get().isFinishing)
        // Each ROM's save-state set is keyed by its CRC-32, and leaving must have written a
        // fresh-boot file for both games.
        assertTrue(roms.all { SaveStates.of(app, SaveStates.crc32(it), Prefs(app)).files.freshBootFile.toFile().isFile })
        link.destroyAndSettle()
        library.destroyAndSettle()
    }

    @Test
    fun theSameGameTwicePlaysItsSecondCopyOnASaveOfItsOwn() {
        val saves = listOf("/s/a.sav".toPath(), "/s/b.sav".toPath(), "/s/a.sav".toPath(), "/s/a (link 2).sav".toPath())

        // Slot 2 repeats slot 0's path and "a (link 2).sav" is already taken by slot 3, so slot 2
        // becomes "a (link 3).sav". The primary slots 0, 1 and 3 are the ones that keep the path
        // they were given. With the first callback answering false, prepare answers Failed
        // instead.
        val ready = LinkSavePaths.prepare(saves, { true }, { it }, { null }) as LinkSavePaths.Preparation.Ready

        assertEquals(listOf("/s/a.sav", "/s/b.sav", "/s/a (link 3).sav", "/s/a (link 2).sav"), ready.paths.map { it.toString() })
        assertEquals(listOf(0, 1, 3), ready.primarySlots)
        assertTrue(LinkSavePaths.prepare(saves, { false }, { it }, { null }) is LinkSavePaths.Preparation.Failed)
    }

    @Test
    fun aSecondSessionWaitsUntilTheFirstHasClosedItsCores() {
        val slot = LinkSessionLifecycle.Slot()
        var closeDone: (() -> Unit)? = null
        var playing = 0
        // The last lambda receives a completion callback. The first session keeps it to run later,
        // which leaves its close unfinished; the second runs it at once. The third lambda counts
        // resumes.
        val first = LinkSessionLifecycle(slot, { false }, { playing++ }) { closeDone = it }
        val second = LinkSessionLifecycle(slot, { false }, {}) { it() }

        // beginOpen answers whether this session may take the shared Slot; openSucceeded alone
        // does not count as playing until resume.
        assertTrue(first.beginOpen())
        first.openSucceeded {}
        assertEquals(0, playing) // not resumed yet
        first.resume()
        assertEquals(1, playing)
        assertFalse(second.beginOpen())
        first.destroy()
        // destroy alone does not free the Slot: it is released only when the close completion
        // callback runs.
        assertFalse(second.beginOpen()) // the native close hasn't finished
        closeDone!!()
        assertTrue(second.beginOpen())
    }
}
