/*
 * Opens SettingsActivity under Robolectric and drives its Compose pages through semantics. nodes
 * first idles the main looper, then walks every view for Compose roots and flattens their
 * semantics trees. tap climbs from the node with matching text to its nearest clickable ancestor.
 * The tests check what each page stores or starts: backup and volume prefs, key bindings made from
 * dispatched key events, intents for links and library sections, a bug report and the manual
 * fetched from a stub server, and a settings export and import. Each opened activity is recorded
 * and torn down after its test, and the global backup settings are reset.
 */
package com.garromex.app

import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.View
import android.view.ViewGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import com.garromex.app.companion.ui.AppLinks
import org.robolectric.annotation.Config
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * Holds the export file and the kit game's files; JUnit deletes it after each test.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Reassigned by tests that open the page again, so that nodes, texts and tap read the newest
     * screen.
     */
    private lateinit var activity: SettingsActivity
    /** Every settings screen a test opened, closed when it ends. */
    private val opened = ArrayList<ActivityController<SettingsActivity>>()

    /**
     * setup() takes the activity from creation to visible. Each controller is kept so reset can
     * tear it down.
     */
    private fun open(intent: android.content.Intent? = null): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().also { opened += it }.get()

    @Before
    fun start() {
        // Every test starts on a freshly opened settings page.
        activity = open()
    }

    @After
    fun reset() {
        // The backup rows change the global SaveBackups.settings, so it returns to defaults for
        // the other tests.
        SaveBackups.settings = SaveBackups.Settings()
        // Closed, so their windows' compositions leave no frame or work for the later tests.
        opened.forEach { it.pause().stop().destroyAndSettle() }
    }

    private fun nodes(): List<SemanticsNode> {
        // Returns a view and all its descendants, depth first.
        fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        // Runs 100 ms of posted main-thread work first, so recomposition has happened before the
        // tree is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        // Compose host views implement ViewRootForTest. The unmerged tree keeps each Text as its
        // own node, which is what texts and tap match on.
        return views(activity.window.decorView).filterIsInstance<ViewRootForTest>().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * Keeps only nodes that carry text, joining a node's several pieces into one string.
     */
    private fun texts() = nodes().mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } }

    private fun tap(text: String) {
        // first throws when no node shows exactly this text, so a missing row fails the test here.
        var n: SemanticsNode? = nodes().first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { t -> t.text } == text }
        // A Text node is usually not clickable itself; the click handler sits on a row or button
        // above it.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        // The !! fails the test when no ancestor is clickable.
        n!!.config[SemanticsActions.OnClick].action!!()
    }

    @Test
    fun opensOnTheSettingsPageAndStoresTheBackupChoices() {
        assertTrue(texts().toString(), "SETTINGS" in texts() && "SAVE BACKUPS" in texts())
        // The asserts below expect tapping ON to turn backups while playing off and + to leave 11
        // kept. Both must hold in prefs and in SaveBackups.settings.
        tap("SAVE BACKUPS")
        assertTrue("BACKUPS WHILE PLAYING" in texts())
        tap("ON")
        tap("+")
        assertFalse(activity.prefs.backupsWhilePlaying)
        assertEquals(11, activity.prefs.saveBackupsKept)
        assertFalse(SaveBackups.settings.whilePlaying)
        assertEquals(11, SaveBackups.settings.keep)
    }

    @Test
    fun theVolumeAndMuteRowsSetTheGameVolume() {
        // Volume and mute live in prefs and in the global GameVolume, so finally restores both.
        try {
            // + at 100 % keeps 100, as the game's volume does.
            tap("+")
            assertEquals(100, activity.prefs.gameVolume)
            tap("-")
            // One - moves the volume from 100 to 90, and GameVolume follows at once.
            assertEquals(90, activity.prefs.gameVolume)
            assertEquals(90, GameVolume.percent)
            // MUTE GAME's switch, the first OFF of the page.
            tap("OFF")
            assertTrue(activity.prefs.gameMuted && GameVolume.muted)
            // The page shows the stored volume when it opens again.
            activity = open()
            assertTrue(texts().toString(), "90%" in texts())
        } finally {
            // Restores 100 % and unmuted, then reloads GameVolume from prefs so its global state
            // matches again.
            activity.prefs.gameVolume = 100
            activity.prefs.gameMuted = false
            GameVolume.load(activity.prefs)
        }
    }

    @Test
    fun theSiteLinkOpensInTheBrowserAndALibrarySectionReturnsToTheLibraryOnIt() {
        tap(AppLinks.SITE_URL.removePrefix("https://"))
        val site = shadowOf(activity).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_VIEW, site.action)
        assertEquals(AppLinks.SITE_URL, site.dataString)

        // A library section row starts LibraryActivity on that section and finishes the settings
        // page.
        tap("TOOLS")
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LibraryActivity::class.java.name, next.component?.className)
        assertEquals("TOOLS", next.getStringExtra(LibraryActivity.EXTRA_SECTION))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aCoopInviteOpensTheLinkPartnerPageOnlyWithCoopOn() {
        // A new intent is built for each open, each carrying the same ticket extra. Only the coop
        // marker differs between the two opens.
        val invite = { android.content.Intent(activity, SettingsActivity::class.java).putExtra(CoopLinkActivity.EXTRA_COOP_TICKET, "pdco" + "a".repeat(56)) }
        // Opened before the coop marker exists, so this page must drop the ticket.
        val off = open(invite())
        // An empty file features/coop under app storage turns coop on for pages opened while it
        // exists.
        val marker = java.io.File(AppStorage.root(activity), "features").apply { mkdirs() }.resolve("coop")
        marker.writeText("")
        try {
            activity = open(invite())
        } finally {
            // Deleted right after the second open so later tests see coop off again.
            marker.delete()
        }
        assertEquals(null, off.coopTicket)
        assertEquals("pdco" + "a".repeat(56), activity.coopTicket)
        assertTrue(texts().toString(), "LINK PARTNER" in texts())
        // The pair page shows, having looked for Emerald saves and found none: the search ends within
        // the test, as its return to the main thread after the test would leave Compose's main
        // dispatcher waiting for good in the later tests.
        waitFor { "NO EMERALD SAVES" in texts() }
    }

    @Test
    fun sendABugReportSendsItToTheCollectorAndShowsItsCode() {
        // A local stub collector. BugReports.endpoint is global, so finally puts the old value
        // back.
        val server = com.garromex.stubs.StubServer()
        val endpoint = BugReports.endpoint
        try {
            BugReports.endpoint = "${server.base}/api/bug-reports/v1/"
            tap("SEND A BUG REPORT")
            assertTrue(texts().toString(), "WHAT WENT WRONG?" in texts())
            tap("SEND")
            val until = System.currentTimeMillis() + 15_000
            // The send finishes asynchronously, so this polls up to 15 s for the server to receive
            // it.
            while (server.reports.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(50)
            // single fails if nothing arrived or more than one report did.
            val report = server.reports.single()
            val code = report.code
            // The body is the report's zip, its header the meta JSON in URL-safe Base64.
            assertEquals("PK", report.body.copyOfRange(0, 2).decodeToString())
            assertTrue(String(java.util.Base64.getUrlDecoder().decode(report.meta!!)).contains("\"kind\":"))
            // The code appears on screen only after the reply comes back, and this wait shares the
            // 15 s deadline.
            while (code !in texts() && System.currentTimeMillis() < until) Thread.sleep(50)
            assertTrue(texts().toString(), code in texts())
            // The sent report is also recorded in the local history under the same code.
            assertEquals(listOf(code), BugReports.history(activity).map { it.code })
        } finally {
            BugReports.endpoint = endpoint
            server.close()
        }
    }

    /** Presses and lets go of [codes] on [on], in that order, as a pad would. */
    private fun keys(on: android.app.Activity, vararg codes: Pair<Int, Boolean>) {
        // Each pair becomes one ACTION_DOWN or ACTION_UP event, dispatched straight to the
        // activity in the given order.
        for ((code, down) in codes) on.dispatchKeyEvent(android.view.KeyEvent(if (down) android.view.KeyEvent.ACTION_DOWN else android.view.KeyEvent.ACTION_UP, code))
    }

    @Test
    fun gameButtonsBindTheNextPressedKeyToTheTappedButton() {
        // Bindings are stored under controlsDir, and finally resets them whatever the outcome.
        val dir = activity.controlsDir
        try {
            tap("GAME BUTTONS")
            // After tapping A the page waits for the next key. X's press and release then bind A
            // to BUTTON_X alone.
            tap("A")
            assertTrue(texts().toString(), "PRESS A BUTTON…" in texts())
            keys(activity, android.view.KeyEvent.KEYCODE_BUTTON_X to true, android.view.KeyEvent.KEYCODE_BUTTON_X to false)
            assertEquals(listOf("BUTTON_X"), GbaControls.rawBindings(dir).getValue(GbaControls.Btn.A))
            assertTrue(texts().toString(), "X" in texts())
        } finally {
            GbaControls.resetBindings(dir)
        }
    }

    @Test
    fun aGameButtonsSubLineIsLaidOutWhole() {
        tap("GAME BUTTONS")
        // Matches text ignoring case.
        fun node(text: String) = nodes().first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { t -> t.text }.equals(text, ignoreCase = true) }
        // START 2's row is a label line and a sub-line at the same size: the row holds both whole.
        val label = node("START 2")
        val sub = node("A second key for START")
        // Equal heights show the sub-line gets the same height as its label line rather than a
        // shorter, clipped box.
        assertEquals(label.size.height, sub.size.height)
    }

    @Test
    fun aHotkeyTakesTheChordHeldTogetherFromTheActionThatHadIt() {
        val dir = activity.controlsDir
        try {
            tap("HOTKEYS")
            tap("MUTE")
            // SELECT + R1 saves a state by default; MUTE takes it.
            keys(activity, android.view.KeyEvent.KEYCODE_BUTTON_SELECT to true, android.view.KeyEvent.KEYCODE_BUTTON_R1 to true,
                android.view.KeyEvent.KEYCODE_BUTTON_R1 to false, android.view.KeyEvent.KEYCODE_BUTTON_SELECT to false)
            // Both keys went down before either came up, so the chord is recorded in press order.
            val bound = Hotkeys.load(dir).rawBindings
            assertEquals(listOf("BUTTON_SELECT", "BUTTON_R1"), bound[Hotkeys.Action.MUTE])
            // SAVE_STATE lost the chord, so it has no binding left.
            assertEquals(null, bound[Hotkeys.Action.SAVE_STATE])
        } finally {
            // Puts the default hotkeys back for later tests.
            Hotkeys.resetBindings(dir)
        }
    }

    @Test
    fun helpOpensTheManual() {
        val server = com.garromex.stubs.StubServer()
        val url = DocsApi.url
        try {
            // A minimal docs document: one section holding one page, whose title the test waits
            // for.
            server.docs = """{"version":1,"rev":"r1","site":"${server.base}",
                "sections":[{"id":"start","title":"Start","pages":["saves"]}],
                "pages":[{"slug":"saves","title":"Saves and backups","section":"start","blocks":[{"t":"p","c":[{"text":"Every save is copied."}]}]}]}"""
            // DocsApi.url is global; finally restores it and stops the server.
            DocsApi.url = "${server.base}/api/docs/v1/docs.json"
            tap("HELP")
            // The contents list is lazy: its rows show once laid out, as composeNodes does.
            waitFor { activity.composeNodes().flatMap(::words).any { "Saves and backups" in it } }
        } finally {
            DocsApi.url = url
            server.close()
        }
    }

    @Test
    fun theSettingsFileGoesOutThroughThePickerAndComesBackOnImport() {
        // The picker's target is a real temp file. The registered supplier makes writes to its uri
        // land in that file.
        val file = tmp.newFile("garromex-settings.json")
        val uri = android.net.Uri.fromFile(file)
        shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) { java.io.FileOutputStream(file) }
        // Sets a non-default theme for the export to capture. It is reset to 0 after the export,
        // so the import has something to restore.
        activity.prefs.appTheme = 3
        tap("SETTINGS FILE")
        tap("EXPORT")
        val export = shadowOf(activity).nextStartedActivityForResult
        assertEquals(android.content.Intent.ACTION_CREATE_DOCUMENT, export.intent.action)
        // Stands in for the user picking the file: the result carries its uri.
        shadowOf(activity).receiveResult(export.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri))
        assertTrue(texts().toString(), "Settings saved" in texts())
        activity.prefs.appTheme = 0

        tap("IMPORT")
        val import = shadowOf(activity).nextStartedActivityForResult
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, import.intent.action)
        // The import ends in a restart: the library in a fresh task, then the process's exit, which
        // this security manager turns into an exception the test catches.
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            // Allows every other check, so only exit is stopped.
            override fun checkPermission(perm: java.security.Permission) {}
            // Turns the process exit that ends the import into an exception instead of ending the
            // test JVM.
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // runCatching swallows that exception.
            runCatching { shadowOf(activity).receiveResult(import.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri)) }
        } finally {
            @Suppress("DEPRECATION")
            System.setSecurityManager(null)
        }
        // A new Prefs reads the stored value, and the import has brought theme 3 back.
        assertEquals(3, Prefs(activity).appTheme)
        // Collects every queued start; nextStartedActivity returns null once none are left, which
        // ends the sequence.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertTrue(started.toString(), started.any { it.component?.className == LibraryActivity::class.java.name })
        // Resets the theme for later tests.
        Prefs(activity).appTheme = 0
    }

    @Test
    @Config(qualifiers = "land")
    fun theGameCompanionsSettingsTabBindsAHotkeyForTheRunningGame() {
        try {
            // forgetKitGame runs in the outer finally even when the game body fails.
            withKitGame(tmp, {}) { game ->
                try {
                    game.toggleGameCompanion()
                    game.tapTag("companion-tab-SETTINGS")
                    game.tapText("HOTKEYS")
                    game.tapText("MUTE")
                    // L1 and R1 are held together, then released, while MUTE waits for keys on the
                    // companion's hotkeys page.
                    keys(game, android.view.KeyEvent.KEYCODE_BUTTON_L1 to true, android.view.KeyEvent.KEYCODE_BUTTON_R1 to true,
                        android.view.KeyEvent.KEYCODE_BUTTON_R1 to false, android.view.KeyEvent.KEYCODE_BUTTON_L1 to false)
                    // The running game's hotkeys have it at once.
                    assertEquals("BUTTON_L1+BUTTON_R1", game.tipKey(Hotkeys.Action.MUTE))
                } finally {
                    // The binding is stored under the game's controlsDir and is reset there.
                    Hotkeys.resetBindings(game.controlsDir)
                }
            }
        } finally {
            forgetKitGame()
        }
    }

    @Test
    fun coverArtKeepsTheKeyAndFetchesTheLibrarysCovers() {
        tap("COVER ART")
        // The key field is the first node that accepts SetText, and SetText replaces its content
        // the way typing would.
        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!(androidx.compose.ui.text.AnnotatedString("ra-key"))
        tap("SAVE")
        assertEquals("ra-key", activity.prefs.raWebApiKey)
        // The fetch it started (no ROMs in the library) ends, and CLEAR shows for the kept key.
        val done = { activity.upperTexts().let { "SAVE" in it && "CLEAR" in it && it.none { t -> t.startsWith("FETCHING") } } }
        // waitFor's own failure is swallowed, so the assert below reports the texts actually
        // shown.
        runCatching { waitFor(done) }
        assertTrue(activity.upperTexts().toString(), done())
    }
}
