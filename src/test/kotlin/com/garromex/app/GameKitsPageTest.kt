/*
 * Drives the library's game kits page against a local KitServer. Setup marks setup_done, points
 * the official kit index and file URLs at the server, clears the cached catalogs and serves a
 * one-kit catalog. It then opens LibraryActivity on its TOOLS section and taps GAME KITS until the
 * kit's name shows. Each test taps through the page, then checks the shown words and the paths the
 * server was asked for. Teardown destroys the activity, closes the server and calls applyHosts
 * again.
 */
package com.garromex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.garromex.app.companion.kits.GameKitStore
import com.garromex.app.companion.kits.OfficialKitCatalogs
import com.garromex.app.companion.kits.OfficialKitIndex
import com.garromex.app.companion.kits.OfficialKitUpdater
import com.garromex.app.companion.ui.theme.FontSource
import com.garromex.stubs.KitServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The library's KITS tool opens the game kits page: the official kits the kit server lists, GET and ADD. */
@RunWith(RobolectricTestRunner::class)
class GameKitsPageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = KitServer()
    private lateinit var library: ActivityController<LibraryActivity>

    @Before fun openTheKitsPage() {
        // commit() writes synchronously, so the flag is stored before the activity is built below.
        app.getSharedPreferences("garromex", 0).edit().putBoolean("setup_done", true).commit()
        FontSource.current = AndroidFonts(app)
        OfficialKitIndex.BASE_URL = server.indexBase
        OfficialKitUpdater.FILES_URL = server.filesBase
        // Clears any catalog left by an earlier test, so the page has to fetch catalog.json from
        // this server; the first test checks for that request.
        OfficialKitCatalogs.set(null)
        // The library's own official kit check is not due, so only the page asks the server.
        Prefs(app).officialKitsCheckedAt = System.currentTimeMillis()
        // One kit with a single build at version "1.1"; the first test expects both "Tide Quest"
        // and "1.1" on the page.
        server.catalog = """{"format":1,"kits":[{"id":"official.tide-quest","file":"tide-quest.pdkit","version":1,
            "name":"Tide Quest","author":"Kit Team","title":"Tide Quest","builds":[{"name":"Tide","version":"1.1","crc32":["1234abcd"]}]}]}"""
        val tools = Intent(app, LibraryActivity::class.java).putExtra(LibraryActivity.EXTRA_SECTION, "TOOLS")
        library = Robolectric.buildActivity(LibraryActivity::class.java, tools).setup()
        tap("GAME KITS")
        waitFor { "Tide Quest" in texts() }
    }

    @After fun stop() {
        library.pause().stop().destroyAndSettle()
        server.close()
        applyHosts(Prefs(app))
    }

    /**
     * Every word from every compose node, in node order; the tests search this list for labels and
     * messages.
     */
    private fun texts() = library.get().composeNodes().flatMap(::words)

    // The last node showing the text: a dialog's button comes after the row under it.
    private fun tap(text: String) = library.get().tapText(text, last = true)

    @Test
    fun kitsOpensThePageWithTheOfficialKitsTheServerLists() {
        val shown = texts()
        // "NO GAME KITS" shows next to the listed kit because no kit file is installed yet, while
        // the catalog lists one.
        assertTrue(shown.toString(), "GET" in shown && "1.1" in shown && "NO GAME KITS" in shown)
        assertTrue(server.asked.toString(), "/kits/v1/catalog.json" in server.asked)
    }

    @Test
    fun getFetchesTheKitAsFarAsTheIndexSignatureLets() {
        // The served index and signature get the GET through both index requests; the signature is
        // then refused, so the error dialog shows and nothing is stored.
        server.index = "format = 1\n".toByteArray()
        server.signature = "x 1 AAAA".toByteArray()
        tap("Tide Quest")
        tap("GET")
        waitFor { "THAT KIT CAN'T BE ADDED" in texts() }
        assertTrue(texts().toString(), "The kit's signature isn't one this app reads" in texts())
        // Filtered to index paths because server.asked also holds the catalog request made during
        // setup.
        assertEquals(listOf("/kits/v1/index.toml", "/kits/v1/index.sig"), server.asked.filter { "index" in it })
        assertTrue(GameKitFiles.list(app).isEmpty())
    }

    @Test
    fun addPicksAKitFileThatTheReaderStopsAtItsBlankFileName() {
        // A zip with a kit.toml entry, written where the app can read it through a file Uri.
        val picked = File(app.cacheDir, "mine.pdkit").apply { writeBytes(GameKitStore.zip(mapOf("kit.toml" to "format = 1\n".toByteArray()))) }
        tap("ADD A GAME KIT")
        // Dismisses the notice shown before the picker; the last check confirms gameKitsNoticeSeen
        // was set.
        tap("I UNDERSTAND")
        // Takes the document picker intent the page started, then feeds back a result carrying the
        // file's Uri as if the user had picked it.
        val picker = shadowOf(library.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(library.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitFor { "THAT KIT CAN'T BE ADDED" in texts() }
        // KitPackage.KIT is a blank literal (hidden), so no kit file passes the reader and none is kept.
        assertTrue(texts().toString(), "A kit can't hold \"kit.toml\"" in texts())
        tap("OK")
        // After OK the installed list is still empty, both on screen and in GameKitFiles.
        assertTrue(texts().toString(), "NO GAME KITS" in texts() && GameKitFiles.list(app).isEmpty())
        assertTrue(Prefs(app).gameKitsNoticeSeen)
    }
}
