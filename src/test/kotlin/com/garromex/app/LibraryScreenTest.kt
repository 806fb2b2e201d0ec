/*
 * Robolectric tests that drive LibraryActivity the way a user would: each test writes ROM files
 * into a temporary folder, points Prefs and the network clients' hosts at its own StubServer,
 * opens the screen through open(), then taps text and polls with waitFor until the Compose tree
 * shows the expected words. setupDone() marks first-run setup finished before every test, so a
 * test that needs the setup screens removes that flag before opening. stop() then destroys every
 * screen open() built, closes the server and puts the hosts back with applyHosts, so no test's
 * state reaches the next one.
 */
package com.garromex.app

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.ui.LibraryGame
import com.garromex.app.companion.ui.LibraryRomRow
import com.garromex.app.companion.ui.rememberGbaTextMetrics
import com.garromex.app.companion.ui.theme.AppTheme
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.kits.OfficialKitIndex
import com.garromex.stubs.StubServer
import androidx.compose.ui.text.AnnotatedString
import org.junit.After
import org.junit.Before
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
import org.robolectric.android.controller.ActivityController

/**
 * Every test runs on Robolectric's paused main looper, so any work the screen posts lands only
 * while waitFor polls or composeNodes runs a frame.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * JUnit builds a new instance for each test method, so each test gets its own server, which
     * stop() closes.
     */
    private val server = StubServer()
    /**
     * texts() reads this field, so a test must assign it before reading the screen's words.
     */
    private lateinit var activity: LibraryActivity
    /** Every library screen a test opened, closed when it ends. */
    private val opened = ArrayList<ActivityController<LibraryActivity>>()

    /**
     * setup() takes the activity through create, start and resume. A null intent gives the default
     * launch. The controller is kept in opened, so stop() can tear the screen down even when the
     * test fails part way.
     */
    private fun open(intent: android.content.Intent? = null): LibraryActivity =
        Robolectric.buildActivity(LibraryActivity::class.java, intent).setup().also { opened += it }.get()

    /**
     * The screens are destroyed before the server closes, and the hosts are reset last, from the
     * application's saved preferences.
     */
    @After fun stop() {
        // Closed, so their windows' compositions leave no frame or work for the later tests.
        opened.forEach { it.pause().stop().destroyAndSettle() }
        server.close()
        // The hosts this test pointed at the stand-in go back to their settings.
        applyHosts(Prefs(RuntimeEnvironment.getApplication()))
    }

    /** The library's own tests start past the first-run setup. */
    @Before fun setupDone() {
        // commit() writes synchronously, so the flag is in place before open() reads the
        // preferences; tests that need the first run remove it again.
        RuntimeEnvironment.getApplication().getSharedPreferences("garromex", 0).edit().putBoolean("setup_done", true).commit()
    }

    /**
     * Each word of every Compose node on the current screen; the assertions pass its toString as
     * the failure message, so a failing test prints what was on screen.
     */
    private fun texts() = activity.composeNodes().flatMap(::words)

    @Test
    fun theLibraryScreenListsTheRomsAndItsHelpOpensTheManual() {
        val folder = tmp.newFolder("roms")
        java.io.File(folder, "Alpha.gba").writeBytes(ByteArray(1024))
        // A docs index with one section holding one page; the Help tap is expected to show that
        // page's title, "Saves and backups".
        server.docs = """{"version":1,"rev":"r1","site":"${server.base}",
            "sections":[{"id":"start","title":"Start","pages":["saves"]}],
            "pages":[{"slug":"saves","title":"Saves and backups","section":"start","blocks":[{"t":"p","c":[{"text":"Every save is copied."}]}]}]}"""
        DocsApi.url = "${server.base}/api/docs/v1/docs.json"
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).romsFolders = listOf(folder.absolutePath)
        activity = open()
        // The game list fills in after the screen opens, so the test polls for it instead of
        // asserting at once.
        waitFor { activity.games.isNotEmpty() }
        assertTrue(texts().toString(), texts().any { "Alpha" in it })

        activity.tapText("Help")
        waitFor { texts().any { "Saves and backups" in it } }
        assertTrue(texts().toString(), texts().any { "Saves and backups" in it })
    }

    @Test
    fun theSortDialogOrdersTheLibraryByDateAdded() {
        val folder = tmp.newFolder("roms")
        val alpha = java.io.File(folder, "Alpha.gba").apply { writeBytes(ByteArray(1024)) }
        val beta = java.io.File(folder, "Beta.gba").apply { writeBytes(ByteArray(1024)) }
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).romsFolders = listOf(folder.absolutePath)
        // Alpha is recorded at 1,000 and Beta at 2,000. The default order is Alpha then Beta, and
        // DATE ADDED must turn it into Beta then Alpha, the later addition first.
        RomAdded.record(app, listOf(alpha), initial = true, now = 1_000)
        RomAdded.record(app, listOf(beta), initial = true, now = 2_000)
        activity = open()
        waitFor { activity.games.size == 2 }
        assertEquals(listOf(alpha, beta), activity.games)

        activity.tapText("Sort")
        activity.tapText("DATE ADDED")
        // Reading the nodes inside the poll drives the frames the re-sort needs; without it the
        // order might never change while the test waits.
        waitFor { activity.composeNodes(); activity.games.firstOrNull() == beta }
        assertEquals(listOf(beta, alpha), activity.games)
        activity.composeNodes() // lets Compose finish the frame the new order asked for before the test ends
    }

    /** The game menu's FAVORITE keeps a game under FAVORITES and first under ALL; UNFAVORITE drops it. */
    @Test
    fun theMenusFavoriteKeepsGamesUnderFavoritesAndFirst() {
        val folder = tmp.newFolder("roms")
        // Three ROMs with plain names give the starting order Alpha, Beta, Gamma.
        val (alpha, beta, gamma) = listOf("Alpha", "Beta", "Gamma").map { java.io.File(folder, "$it.gba").apply { writeBytes(ByteArray(1024)) } }
        Prefs(RuntimeEnvironment.getApplication()).romsFolders = listOf(folder.absolutePath)
        activity = open()
        waitFor { activity.games.size == 3 }
        // The game's menu is a dialog window of its own: its item is run as a tap runs it.
        fun menu(rom: java.io.File, label: String) {
            activity.launcher.select(rom)
            activity.openLauncherMenu()
            activity.launcher.menu!!.items.first { it.label == label }.onClick()
        }

        menu(beta, "FAVORITE")
        menu(gamma, "FAVORITE")
        // After both FAVORITE taps, the two favourites come ahead of Alpha in the ALL list.
        waitFor { activity.games == listOf(beta, gamma, alpha) }
        activity.tapText("FAVORITES")
        waitFor { activity.composeNodes(); activity.games == listOf(beta, gamma) }
        // UNFAVORITE while the FAVORITES tab is showing must drop Beta from that tab at once,
        // leaving only Gamma.
        menu(beta, "UNFAVORITE")
        waitFor { activity.composeNodes(); activity.games == listOf(gamma) }
        activity.composeNodes()
    }

    /** A favourite with no save shows no SAVE badge in the list's wide (not compact) row. */
    @Test
    fun aFavoriteWithNoSaveShowsNoSaveBadgeInTheList() {
        val app = RuntimeEnvironment.getApplication()
        // The row is rendered in a bare ComponentActivity rather than the library, and Robolectric
        // can build that activity only once it is registered with the shadow package manager.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val row = controller.get()
        // 600dp wide, so the row is past the 360dp under which it is compact.
        row.setContent { AppTheme { Box(Modifier.requiredWidth(600.dp)) {
            LibraryRomRow(LibraryGame("Alpha.gba", "Alpha", favorite = true), rememberGbaTextMetrics(), rememberGbaTextMetrics(0.75f), onClick = {}, cover = {}) {}
        } } }
        // Uppercased, so the check ignores how the row cases its labels.
        val texts = row.composeNodes().flatMap(::words).map { it.uppercase() }
        assertTrue(texts.toString(), "ALPHA" in texts && "SAVE" !in texts)
        // This screen is not in opened, so it is torn down here.
        controller.pause().stop().destroyAndSettle()
    }

    @Test
    fun aNewerReleaseIsOfferedWhenTheLibraryOpensAndUpdateHandsItsApkToTheInstaller() {
        // A 70,000-byte patterned body, so the byte comparison at the end catches a truncated or
        // reordered download.
        val apk = ByteArray(70_000) { (it * 7).toByte() }
        server.releases += StubServer.Release("1.7.1", "Fixes the intro.", apk)
        AppUpdater.site = server.base
        activity = open()
        waitFor { texts().any { "UPDATE AVAILABLE" in it } }
        assertTrue(texts().toString(), texts().any { "Fixes the intro." in it })

        activity.tapText("UPDATE")
        val started = ArrayList<android.content.Intent>()
        // Each poll drains every intent started so far into started; nextStartedActivity gives
        // null when none is left, which ends the sequence. The install intent may come after
        // others, so all of them are kept.
        waitFor { generateSequence { shadowOf(activity).nextStartedActivity }.toCollection(started); started.any { it.action == android.content.Intent.ACTION_VIEW } }
        // The installer gets a content URI under the updates authority, named
        // garromex-<version>.apk, which matches the cached file checked next.
        assertEquals("content://com.garromex.app.updates/updates/garromex-1.7.1.apk", started.first { it.action == android.content.Intent.ACTION_VIEW }.data.toString())
        assertTrue(java.io.File(activity.cacheDir, "updates/garromex-1.7.1.apk").readBytes().contentEquals(apk))
    }

    @Test
    fun theFirstStartShowsSetupUntilItIsDone() {
        val app = RuntimeEnvironment.getApplication()
        // This undoes the @Before flag, so the screen opens on the first-run setup.
        app.getSharedPreferences("garromex", 0).edit().remove("setup_done").commit()
        activity = open()
        assertTrue(texts().toString(), texts().any { "SETTINGS FILE" in it })

        // RESTORE, ROMS, SAVES, BUTTONS, MEDIA, COVERS, LOOK.
        for (button in listOf("SKIP", "SKIP", "NEXT", "NEXT", "SKIP", "SKIP", "DONE")) activity.tapText(button)
        waitFor { texts().any { "No games yet" in it } }
        assertTrue(texts().toString(), texts().any { "No games yet" in it })
        assertTrue(app.getSharedPreferences("garromex", 0).getBoolean("setup_done", false))
    }

    @Test
    fun theCoversStepFetchesTheLibrarysCoversWithTheKeyTyped() {
        val folder = tmp.newFolder("roms")
        val rom = java.io.File(folder, "Quest.gba").apply { writeBytes(ByteArray(0x400) { (it * 13 + 1).toByte() }) }
        // Lowercase hex MD5 of the ROM, two digits per byte. The server's game is registered under
        // this hash, so the cover lookup matches this file.
        val md5 = java.security.MessageDigest.getInstance("MD5").digest(rom.readBytes()).joinToString("") { "%02x".format(it) }
        server.games += StubServer.Game(7012, "Quest", 12, "", md5, "", ByteArray(300) { it.toByte() })
        server.raWebKey = "web-key"
        SharedRaBoxArt.site = server.base
        SharedRaBoxArt.media = server.base
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("garromex", 0).edit().remove("setup_done").commit()
        Prefs(app).romsFolders = listOf(folder.absolutePath)
        activity = open()

        // RESTORE, ROMS (a folder is set), SAVES, BUTTONS, MEDIA, then the covers' keys.
        for (button in listOf("SKIP", "NEXT", "NEXT", "NEXT", "SKIP")) activity.tapText(button)
        // The first node that accepts SetText is taken to be the key field; its action is run
        // directly instead of typing into it.
        val field = activity.composeNodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!(AnnotatedString("web-key"))
        activity.tapText("SAVE")
        // One ROM whose hash matches gives exactly one new cover, saved where coverFile points.
        waitFor { texts().any { "1 NEW COVER" in it } }
        assertTrue(texts().toString(), texts().any { "1 NEW COVER" in it })
        assertTrue(activity.coverFile(rom).isFile)
    }

    @Test
    fun theToolsPackRowOpensThePackWindowWhichShowsWhyItCannotDownload() {
        // EXTRA_SECTION opens the library on its TOOLS section rather than on the games.
        val tools = android.content.Intent(RuntimeEnvironment.getApplication(), LibraryActivity::class.java).putExtra(LibraryActivity.EXTRA_SECTION, "TOOLS")
        activity = open(tools)
        activity.tapText("DOWNLOAD 3DS PACK")
        assertTrue(texts().toString(), "3DS PACK" in texts() && "DOWNLOAD" in texts())
        // This build ships no 3DS pack (no native-packs/n3ds.properties), so the window says so.
        activity.tapText("DOWNLOAD")
        assertTrue(texts().toString(), "No pack to download" in texts())
    }

    @Test
    fun theMenusInfoItemShowsTheGamesInfoUntilClosed() {
        val folder = tmp.newFolder("roms")
        val rom = java.io.File(folder, "Alpha.gba").apply { writeBytes(ByteArray(1024)) }
        SharedRaBoxArt.site = server.base
        // The kit index is pointed at the server too, so the info window's lookups stay within the
        // test.
        OfficialKitIndex.BASE_URL = server.base + "/kits/v1/"
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).romsFolders = listOf(folder.absolutePath)
        activity = open()
        waitFor { activity.games.isNotEmpty() }
        activity.launcher.select(rom)
        activity.openLauncherMenu()
        // The game's menu is a dialog window of its own: its item is run as a tap runs it.
        activity.launcher.menu!!.items.first { it.label == "INFO" }.onClick()
        waitFor { "FILE" in texts() }
        // The title, then the ROM section's file row.
        assertTrue(texts().toString(), "Alpha" in texts() && "Alpha.gba" in texts() && "CLOSE" in texts())
        // Its FOLDER row names the folder the ROM sits in, not the folder's whole path.
        assertTrue(texts().toString(), "roms" in texts() && folder.absolutePath !in texts())
        // Back closes the window, not the library under it.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { "FILE" !in texts() }
        // Still not finishing: the back press was taken by the info window.
        assertTrue(!activity.isFinishing)
        // The ROM is still selected from before, so the menu opens for it without a new select.
        activity.openLauncherMenu()
        activity.launcher.menu!!.items.first { it.label == "INFO" }.onClick()
        waitFor { "FILE" in texts() }
        activity.tapText("CLOSE")
        assertTrue(texts().toString(), "FILE" !in texts())
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp-420dpi")
    fun theGamesMenuSettlesOnAPhonesDisplay() {
        val folder = tmp.newFolder("roms")
        val rom = java.io.File(folder, "Alpha.gba").apply { writeBytes(ByteArray(1024)) }
        Prefs(RuntimeEnvironment.getApplication()).romsFolders = listOf(folder.absolutePath)
        activity = open()
        waitFor { activity.games.isNotEmpty() }
        activity.launcher.select(rom)
        activity.openLauncherMenu()
        // Its dialog window measures the labels at two widths here: each new text layout asked for
        // another measure, so the frames never ended.
        val looper = shadowOf(android.os.Looper.getMainLooper())
        // At most 500 tasks, run one at a time. If the layout keeps asking for frames, the looper
        // stays busy and the assertion fails instead of the test running on without end.
        repeat(500) { if (!looper.isIdle) looper.runOneTask() }
        assertTrue(looper.isIdle && activity.launcher.menu != null)
    }

    @Test
    fun theMenuRenamesPinsAndHidesAGame() {
        val folder = tmp.newFolder("roms")
        val rom = java.io.File(folder, "Alpha.gba").apply { writeBytes(ByteArray(1024)) }
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).romsFolders = listOf(folder.absolutePath)
        activity = open()
        waitFor { activity.games.isNotEmpty() }
        // The game's menu is a dialog window of its own: its items are run as a tap runs them.
        fun menu(label: String) {
            activity.launcher.select(rom)
            activity.openLauncherMenu()
            activity.launcher.menu!!.items.first { it.label == label }.onClick()
        }

        menu("RENAME")
        // The rename field is the first node that accepts SetText; Omega replaces the title.
        activity.composeNodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!(AnnotatedString("Omega"))
        activity.tapText("SAVE")
        waitFor { texts().any { "Omega" in it } }

        menu("HOME SCREEN SHORTCUT")
        // single() fails unless exactly one shortcut is pinned; its label must carry the new name,
        // not the file's.
        val pinned = app.getSystemService(android.content.pm.ShortcutManager::class.java)!!.pinnedShortcuts.single()
        assertEquals("Omega", pinned.shortLabel.toString())
        // The shortcut's intent carries the ROM's absolute path under the extra "rom".
        assertEquals(rom.absolutePath, pinned.intent!!.getStringExtra("rom"))

        // DELETE asks in a dialog window of its own; a game of a linked folder is only hidden.
        menu("DELETE")
        activity.composeNodes()
        // The DELETE question is a dialog window of its own, so its HIDE button is found in that
        // dialog's decor view, not in the activity's nodes.
        click(org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView.composeNodes().first { "HIDE" in words(it) })
        waitFor { activity.games.isEmpty() }
        // Hiding leaves the file on disk and adds its path to hiddenRoms.
        assertTrue(rom.isFile && rom.absolutePath in Prefs(app).hiddenRoms)
        activity.composeNodes() // lets Compose finish the frame the emptied library asked for before the test ends
    }

    @Test
    fun theMenusExportSaveCopiesTheSaveIntoThePickedFile() {
        val folder = tmp.newFolder("roms")
        val rom = java.io.File(folder, "Alpha.gba").apply { writeBytes(ByteArray(1024)) }
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).romsFolders = listOf(folder.absolutePath)
        // A 0x8000-byte (32,768) patterned save at the path SavesLocation gives this ROM, written
        // before the screen opens.
        val save = SavesLocation.saveFor(app, Prefs(app), rom).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(0x8000) { (it * 7).toByte() }) }
        activity = open()
        waitFor { activity.games.isNotEmpty() }
        activity.launcher.select(rom)
        activity.openLauncherMenu()
        activity.launcher.menu!!.items.first { it.label == "EXPORT SAVE" }.onClick()
        // The document picker is answered with a file the test owns (opened by the resolver as a plain stream: a
        // file descriptor's own stream cannot be closed under Robolectric on Java 17 without java.io opened to it).
        val out = java.io.File(tmp.root, "Alpha copy.sav")
        shadowOf(app.contentResolver).registerOutputStreamSupplier(android.net.Uri.fromFile(out)) { java.io.FileOutputStream(out) }
        // The picker is the activity started for a result; its suggested title must be the save's
        // own file name.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(save.name, picker.intent.getStringExtra(android.content.Intent.EXTRA_TITLE))
        // Answering with RESULT_OK and the file's URI makes the screen write the save into the
        // stream registered above.
        shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(out)))
        waitFor { texts().any { "Save exported" in it } }
        assertTrue(save.readBytes().contentEquals(out.readBytes()))
    }

    @Test
    fun theMenuOffersTheSaveToolsOnItsFirstOpening() {
        val folder = tmp.newFolder("roms")
        val rom = java.io.File(folder, "Alpha.gba").apply { writeBytes(ByteArray(0x400).also { "BPEE".toByteArray().copyInto(it, 0xAC); it[0xB2] = 0x96.toByte() }) }
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).romsFolders = listOf(folder.absolutePath)
        // A save made by Gen3TestSaves.blankSave(), written where the library looks for this ROM's
        // save.
        SavesLocation.saveFor(app, Prefs(app), rom).apply { parentFile!!.mkdirs(); writeBytes(com.garromex.app.companion.data.save.Gen3TestSaves.blankSave()) }
        activity = open()
        waitFor { activity.games.isNotEmpty() }
        activity.launcher.select(rom)
        activity.openLauncherMenu()
        // The menu or its items may not exist yet, hence the null-safe read; the poll lasts until
        // SAVE EDITOR is listed.
        waitFor { activity.launcher.menu?.items.orEmpty().any { it.label == "SAVE EDITOR" } }
    }

    @Test
    fun backLeavesToolsForGamesThenClearsTheSearch() {
        // No start-up prompt is due (a day out of every season), so back reaches the library itself.
        val today = com.garromex.app.companion.ui.theme.ThemeClock.today
        com.garromex.app.companion.ui.theme.ThemeClock.today = { kotlinx.datetime.LocalDate(2027, 6, 15) }
        // Every start-up prompt is marked as already answered, so none of them takes the back
        // presses below.
        RuntimeEnvironment.getApplication().getSharedPreferences("garromex", 0).edit().putBoolean("crash_reports_asked", true).putBoolean("ss_asked", true)
            .putBoolean("expand_intro_seen", true).putBoolean("battle_style_asked", true).putBoolean("app_view_asked", true).putInt("customize_ask", 2).commit()
        // ThemeClock.today is global, so finally puts it back even when an assertion fails, and
        // the date cannot leak into later tests.
        try { backLeavesTools() } finally { com.garromex.app.companion.ui.theme.ThemeClock.today = today }
    }

    /**
     * The first back press leaves TOOLS for the games, the second clears the search, and neither
     * may close the activity.
     */
    private fun backLeavesTools() {
        activity = open()
        activity.launcherPick(com.garromex.app.companion.LibrarySection.TOOLS)
        waitFor { texts().any { "PATCH A ROM" in it } }
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { texts().none { "PATCH A ROM" in it } }
        activity.search("Alpha")
        waitFor { texts().any { "SEARCH: Alpha" in it } }
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { texts().none { "SEARCH: Alpha" in it } }
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun theSettingsSectionOpensTheSettingsScreen() {
        activity = open()
        assertTrue(activity.upperTexts().toString(), "SETTINGS" in activity.upperTexts())
        activity.tapText("SETTINGS")
        // nextStartedActivity may be null, hence the safe calls; the assertion then fails by
        // comparing the class name against null.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, next?.component?.className)
    }
}
