package com.garromex.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.ui.theme.FontSource
import com.garromex.stubs.StubServer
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = StubServer()
    private lateinit var activity: LibraryActivity

    @After fun stop() = server.close()

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        // Robolectric draws no frames, and a frame is where Compose lays out what a recomposition
        // added: lay out each root as the frame would before reading it.
        val roots = views(activity.window.decorView).filterIsInstance<ViewRootForTest>()
        roots.forEach { it.measureAndLayoutForTest() }
        return roots.flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun words(n: SemanticsNode) =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())

    private fun texts() = nodes().flatMap(::words)

    private fun tap(text: String) {
        var n: SemanticsNode? = nodes().first { text in words(it) }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!()
    }

    private fun waitFor(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @Test
    fun theLibraryScreenListsTheRomsAndItsHelpOpensTheManual() {
        val folder = tmp.newFolder("roms")
        java.io.File(folder, "Alpha.gba").writeBytes(ByteArray(1024))
        server.docs = """{"version":1,"rev":"r1","site":"${server.base}",
            "sections":[{"id":"start","title":"Start","pages":["saves"]}],
            "pages":[{"slug":"saves","title":"Saves and backups","section":"start","blocks":[{"t":"p","c":[{"text":"Every save is copied."}]}]}]}"""
        DocsApi.url = "${server.base}/api/docs/v1/docs.json"
        val app = RuntimeEnvironment.getApplication()
        FontSource.current = AndroidFonts(app)
        Prefs(app).romsFolders = listOf(folder.absolutePath)
        activity = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        waitFor { activity.games.isNotEmpty() }
        assertTrue(texts().toString(), texts().any { "Alpha" in it })

        tap("Help")
        waitFor { texts().any { "Saves and backups" in it } }
        assertTrue(texts().toString(), texts().any { "Saves and backups" in it })
    }

    @Test
    fun theSortDialogOrdersTheLibraryByDateAdded() {
        val folder = tmp.newFolder("roms")
        val alpha = java.io.File(folder, "Alpha.gba").apply { writeBytes(ByteArray(1024)) }
        val beta = java.io.File(folder, "Beta.gba").apply { writeBytes(ByteArray(1024)) }
        val app = RuntimeEnvironment.getApplication()
        FontSource.current = AndroidFonts(app)
        Prefs(app).romsFolders = listOf(folder.absolutePath)
        RomAdded.record(app, listOf(alpha), initial = true, now = 1_000)
        RomAdded.record(app, listOf(beta), initial = true, now = 2_000)
        activity = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        waitFor { activity.games.size == 2 }
        assertEquals(listOf(alpha, beta), activity.games)

        tap("Sort")
        tap("DATE ADDED")
        waitFor { nodes(); activity.games.firstOrNull() == beta }
        assertEquals(listOf(beta, alpha), activity.games)
        nodes() // lets Compose finish the frame the new order asked for before the test ends
    }

    @Test
    fun aNewerReleaseIsOfferedWhenTheLibraryOpens() {
        server.releases += StubServer.Release("1.7.1", "Fixes the intro.", ByteArray(100))
        AppUpdater.site = server.base
        FontSource.current = AndroidFonts(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        waitFor { texts().any { "UPDATE AVAILABLE" in it } }
        assertTrue(texts().toString(), texts().any { "Fixes the intro." in it })
    }
}
