package com.garromex.app

import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.View
import android.view.ViewGroup
import com.garromex.app.companion.ui.theme.FontSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private lateinit var activity: SettingsActivity

    @Before
    fun start() {
        FontSource.current = AndroidFonts(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    @After
    fun reset() {
        SaveBackups.settings = SaveBackups.Settings()
        // Compose finishes the frame a test's last tap asked for, so the later tests' views recompose.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
    }

    private fun nodes(): List<SemanticsNode> {
        fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        return views(activity.window.decorView).filterIsInstance<ViewRootForTest>().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun texts() = nodes().mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } }

    private fun tap(text: String) {
        var n: SemanticsNode? = nodes().first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { t -> t.text } == text }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!()
    }

    @Test
    fun opensOnTheSettingsPageAndStoresTheBackupChoices() {
        assertTrue(texts().toString(), "SETTINGS" in texts() && "SAVE BACKUPS" in texts())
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
    fun theVolumeRowSetsTheGameVolume() {
        tap("-")
        assertEquals(90, activity.prefs.gameVolume)
        assertEquals(90, GameVolume.percent)
        // The page shows the stored volume when it opens again.
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(texts().toString(), "90%" in texts())
    }

    @Test
    fun aLibrarySectionReturnsToTheLibraryOnIt() {
        tap("TOOLS")
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LibraryActivity::class.java.name, next.component?.className)
        assertEquals("TOOLS", next.getStringExtra(LibraryActivity.EXTRA_SECTION))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aCoopInviteOpensTheLinkPartnerPageOnlyWithCoopOn() {
        val invite = { android.content.Intent(activity, SettingsActivity::class.java).putExtra(CoopLinkActivity.EXTRA_COOP_TICKET, "pdco" + "a".repeat(56)) }
        val off = Robolectric.buildActivity(SettingsActivity::class.java, invite()).setup().get()
        val marker = java.io.File(AppStorage.root(activity), "features").apply { mkdirs() }.resolve("coop")
        marker.writeText("")
        try {
            activity = Robolectric.buildActivity(SettingsActivity::class.java, invite()).setup().get()
        } finally {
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
        val server = com.garromex.stubs.StubServer()
        val endpoint = BugReports.endpoint
        try {
            BugReports.endpoint = "${server.base}/api/bug-reports/v1/"
            tap("SEND A BUG REPORT")
            assertTrue(texts().toString(), "WHAT WENT WRONG?" in texts())
            tap("SEND")
            val until = System.currentTimeMillis() + 15_000
            while (server.reports.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(50)
            val code = server.reports.single().code
            while (code !in texts() && System.currentTimeMillis() < until) Thread.sleep(50)
            assertTrue(texts().toString(), code in texts())
            assertEquals(listOf(code), BugReports.history(activity).map { it.code })
        } finally {
            BugReports.endpoint = endpoint
            server.close()
        }
    }
}
