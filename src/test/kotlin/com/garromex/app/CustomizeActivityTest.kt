package com.garromex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.LibraryLayout
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.ui.WizardStep
import com.garromex.app.companion.ui.theme.FontSource
import com.garromex.app.companion.ui.theme.SEASONAL_THEMES
import com.garromex.app.companion.ui.theme.Season
import com.garromex.app.companion.ui.theme.ThemeClock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The first-run setup's LOOK step opens CUSTOMIZE on the invented demo game; the library layout
 * picked there is stored and the library shows it. The library offers the season's theme.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-xhdpi")
class CustomizeActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun setupsCustomizeStoresTheLibraryLayoutTheLibraryShows() {
        FontSource.current = AndroidFonts(app)
        val setup = Robolectric.buildActivity(LibraryActivity::class.java).setup()
        // RESTORE, ROMS, SAVES, BUTTONS, MEDIA, COVERS, then LOOK's CUSTOMIZE.
        for (button in listOf("SKIP", "SKIP", "NEXT", "NEXT", "SKIP", "SKIP", "CUSTOMIZE")) setup.get().tapText(button)
        val intent = shadowOf(setup.get()).nextStartedActivity
        assertEquals(CustomizeActivity::class.java.name, intent.component?.className)
        setup.destroyAndSettle()

        // One screen, so the wizard keeps its preview beside it rather than on a second display.
        Prefs(app).singleScreen = true
        val before = activeGame
        val wizard = Robolectric.buildActivity(CustomizeActivity::class.java, intent).setup()
        assertTrue("1 / ${WizardStep.entries.size}" in wizard.get().upperTexts())
        assertEquals(GameKind.ESSENTIALS, activeGame)
        repeat(WizardStep.BATTLE.ordinal) { wizard.get().tapText("NEXT") }
        // The BATTLE stop previews the battle keys of the chosen style.
        assertTrue(wizard.get().upperTexts().toString(), listOf("FIGHT", "RUN").all { it in wizard.get().upperTexts() })
        wizard.get().tapText("NEXT")
        wizard.get().tapText(LibraryLayout.GRID.label)
        wizard.get().tapText("NEXT")
        wizard.get().tapText("KEEP IT")
        assertTrue(wizard.get().isFinishing)
        assertEquals(LibraryLayout.GRID.ordinal, Prefs(app).libraryViewMode)
        wizard.pause().stop().destroyAndSettle()
        assertNotEquals(GameKind.ESSENTIALS, before)
        assertEquals(before, activeGame)

        val folder = tmp.newFolder("roms")
        java.io.File(folder, "Alpha.gba").writeBytes(ByteArray(1024))
        Prefs(app).romsFolders = listOf(folder.absolutePath)
        app.getSharedPreferences("garromex", 0).edit().putBoolean("setup_done", true).commit()
        val library = Robolectric.buildActivity(LibraryActivity::class.java).setup()
        waitFor { library.get().games.isNotEmpty() }
        val grid = library.get().composeNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.CollectionInfo) }
        // A lazy grid reports no fixed column count (-1); the list reports one column.
        assertTrue(grid.map { it.columnCount }.toString(), grid.isNotEmpty() && grid.all { it.columnCount != 1 })
        library.destroyAndSettle()
    }

    @Test
    fun theLibraryOffersTheSeasonsThemeOnceAndTryItWearsIt() {
        FontSource.current = AndroidFonts(app)
        app.getSharedPreferences("garromex", 0).edit().putBoolean("setup_done", true).commit()
        ThemeClock.today = { LocalDate(2027, 10, 31) }
        try {
            val library = Robolectric.buildActivity(LibraryActivity::class.java).setup()
            assertTrue(library.get().upperTexts().toString(), "A LIMITED TIME THEME" in library.get().upperTexts())
            library.get().tapText("TRY IT")
            val halloween = SEASONAL_THEMES.first { it.season == Season.HALLOWEEN }
            assertEquals(halloween.id, Prefs(app).appTheme)
            assertEquals(setOf("${halloween.id}@2027-10-17"), Prefs(app).seasonalThemesShown)
            assertTrue("A LIMITED TIME THEME" !in library.get().upperTexts())
            library.destroyAndSettle()
        } finally {
            ThemeClock.today = { kotlin.time.Clock.System.todayIn(TimeZone.currentSystemDefault()) }
        }
    }

    /** With a second display, the wizard shows its live preview there (LauncherSecondScreen), and takes it back when it stops. */
    @Test
    fun aSecondDisplayShowsTheWizardsPreview() {
        FontSource.current = AndroidFonts(app)
        val id = org.robolectric.shadows.ShadowDisplayManager.addDisplay("w400dp-h300dp")
        // An activity's own context, as on a device, so the wizard can ask which display it is on.
        val contexts = System.getProperty("robolectric.createActivityContexts")
        System.setProperty("robolectric.createActivityContexts", "true")
        val wizard = try {
            Robolectric.buildActivity(CustomizeActivity::class.java).setup()
        } finally {
            if (contexts == null) System.clearProperty("robolectric.createActivityContexts") else System.setProperty("robolectric.createActivityContexts", contexts)
        }
        try {
            val shown = org.robolectric.shadows.ShadowDialog.getLatestDialog() as DualScreenPresentation
            assertTrue(shown.isShowing)
            val words = shown.window!!.decorView.composeNodes().flatMap(::words)
            assertTrue(words.toString(), words.isNotEmpty())
            wizard.pause().stop()
            assertTrue(!shown.isShowing)
        } finally {
            wizard.destroyAndSettle()
            org.robolectric.shadows.ShadowDisplayManager.removeDisplay(id)
        }
    }
}
