package com.garromex.app

import android.os.Looper
import com.garromex.app.companion.SupportAsk
import com.garromex.app.companion.WhatsNew
import com.garromex.app.companion.kits.GameKitStore
import com.garromex.app.companion.ui.theme.FontSource
import com.garromex.app.companion.ui.theme.ThemeClock
import com.garromex.stubs.StubServer
import org.junit.After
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
import java.io.File
import kotlinx.datetime.LocalDate

/** The library's start-up prompts, the SAVES step's suggested folders and the cover picker. */
@RunWith(RobolectricTestRunner::class)
class LibraryPromptsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication()
    private val store = app.getSharedPreferences("garromex", 0)
    private lateinit var activity: LibraryActivity

    private val today = ThemeClock.today

    @After fun stop() {
        ThemeClock.today = today
        server.close()
        applyHosts(Prefs(RuntimeEnvironment.getApplication()))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
    }

    private fun texts() = activity.composeNodes().flatMap(::words)

    private fun shows(text: String) = texts().any { it.equals(text, ignoreCase = true) }

    private fun start(romsFolder: File) {
        FontSource.current = AndroidFonts(app)
        Prefs(app).romsFolders = listOf(romsFolder.absolutePath)
        activity = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
    }

    @Test
    fun afterAnUpdateTheNotesThenTheSeasonsThemeThenTheCrashQuestionThenTheScreenScraperOfferShowOnce() {
        // A day in a seasonal theme's window.
        ThemeClock.today = { LocalDate(2027, 10, 31) }
        store.edit().putBoolean("setup_done", true).putString("whats_new_seen", "1.6.1").commit()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime = 1_000L
        start(tmp.newFolder("roms"))

        waitFor { shows("WHAT'S NEW") }
        activity.tapText("OK")
        waitFor { shows("A LIMITED TIME THEME") }
        activity.tapText("NO THANKS")
        // The intro modals' last two: EXPAND and the battle style, each until answered.
        waitFor { shows("NEW: EXPAND") }
        activity.tapText("NOT NOW")
        waitFor { shows("NEW: BATTLE STYLE") }
        activity.tapText("GEN 5")
        waitFor { shows("CRASH REPORTS") }
        assertEquals(1, Prefs(app).battleStyle)
        assertEquals(WhatsNew.notesFor(BuildConfig.VERSION_NAME)?.version, Prefs(app).whatsNewSeen)
        activity.tapText("YES")
        waitFor { shows("NEW: GAME MEDIA FROM SCREENSCRAPER") }
        assertTrue(Prefs(app).crashReportsEnabled)
        activity.tapText("NOT NOW")
        waitFor { store.getBoolean("ss_asked", false) && store.getBoolean("crash_reports_asked", false) }
        assertTrue(texts().none { it.equals("NOT NOW", ignoreCase = true) || it.equals("CRASH REPORTS", ignoreCase = true) })
    }

    /** An update in the release feed is offered on its own, before the start-up prompts; LATER leaves the next one. */
    @Test
    fun anUpdateOnOfferIsAskedAloneAndLaterLeavesTheNextPrompt() {
        ThemeClock.today = { LocalDate(2027, 10, 31) }
        store.edit().putBoolean("setup_done", true).commit()
        server.releases += StubServer.Release("1.7.1", "", ByteArray(10))
        AppUpdater.site = server.base
        start(tmp.newFolder("roms"))

        waitFor { shows("UPDATE AVAILABLE") }
        assertFalse(shows("A LIMITED TIME THEME"))
        activity.tapText("LATER")
        waitFor { shows("A LIMITED TIME THEME") }
        assertFalse(shows("UPDATE AVAILABLE"))
    }

    @Test
    fun aKitWhoseGameWasKilledIsAskedAboutAtTheNextStartAndTurnedOff() {
        store.edit().putBoolean("setup_done", true).putBoolean("crash_reports_asked", true).putBoolean("ss_asked", true).commit()
        // A kit as GameKitFilesTest adds one (it keeps its file name as its id), whose game started and never settled.
        File(GameKitFiles.dir(app).apply { mkdirs() }, "mine.pdkit").writeBytes(GameKitStore.zip(mapOf("kit.toml" to "format = 1\n".toByteArray())))
        GameKitFiles.gameStarting(app, "mine")
        start(tmp.newFolder("roms"))

        waitFor { shows("A GAME KIT STOPPED ITS GAME") }
        assertTrue(shows("The game didn't keep running with the kit mine last time. Turn the kit off? Its game then reads without it."))
        assertTrue(!GameKitFiles.startingMarker(app).exists())
        activity.tapText("TURN IT OFF")
        waitFor { !shows("A GAME KIT STOPPED ITS GAME") }
        // The off mark is kept by id (a kit that will not open lists as on, GameKitStore.list).
        assertEquals(setOf("mine"), Prefs(app).gameKitsOff)
    }

    @Test
    fun theSupportAskShowsOncePlayPassesItsMarkAndRemindMeLaterMovesItToTheNextMark() {
        store.edit().putBoolean("setup_done", true).putLong("play_millis", 6 * SupportAsk.HOUR).commit()
        start(tmp.newFolder("roms"))

        waitFor { shows("I ALREADY SUPPORT") }
        activity.tapText("REMIND ME LATER")
        waitFor { !shows("I ALREADY SUPPORT") }
        assertEquals(20 * SupportAsk.HOUR, Prefs(app).supportAskAt)
    }

    @Test
    fun theSavesStepSuggestsTheFolderHoldingTheGamesSaves() {
        val roms = tmp.newFolder("roms")
        File(roms, "Alpha.gba").writeBytes(ByteArray(1024))
        val saves = File(roms, "saves").apply { mkdirs() }
        File(saves, "Alpha.srm").writeBytes(ByteArray(128))
        start(roms)

        activity.tapText("SKIP")
        waitFor { shows("NEXT") }
        activity.tapText("NEXT")
        waitFor { shows("1 SAVE") }
        activity.tapText("1 SAVE")
        assertEquals(saves.absolutePath, Prefs(app).savesDir)
    }

    @Test
    fun replaceCoverPicksASteamGridDbIconAndKeepsItAsTheGamesCover() {
        store.edit().putBoolean("setup_done", true).putBoolean("crash_reports_asked", true).putBoolean("ss_asked", true).commit()
        // A real picture, so the library decodes it as it shows the cover.
        val png = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        server.games += StubServer.Game(77, "Alpha Adventure", 12, "", "", "", png)
        server.steamGridDbKey = "key-1"
        SharedSteamGridDbClient.api = "${server.base}/api/v2"
        Prefs(app).steamGridDbApiKey = "key-1"
        val roms = tmp.newFolder("roms")
        val rom = File(roms, "Alpha.gba").apply { writeBytes(ByteArray(1024)) }
        start(roms)
        waitFor { activity.games.isNotEmpty() }

        activity.launcher.select(rom)
        activity.openLauncherMenu()
        // The game's menu is a dialog window of its own: its item is run as a tap runs it.
        activity.launcher.menu!!.items.first { it.label == "REPLACE COVER" }.onClick()
        waitFor { shows("Alpha Adventure") }
        activity.tapText("Alpha Adventure")
        waitFor { shows("by stub") }
        activity.tapText("by stub")
        waitFor { activity.coverFile(rom).isFile }
        assertTrue(png.contentEquals(activity.coverFile(rom).readBytes()))
        waitFor { Prefs(app).romCoverManual(rom) }
        // The library shows the new cover: decoded off the main thread, the decode must end within
        // the test, as its return to the main thread after the test would leave Compose's main
        // dispatcher waiting for good in the later tests.
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            activity.coverBitmaps.get(activity.coverFile(rom).absolutePath) != null
        }
    }
}
