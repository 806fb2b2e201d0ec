package com.garromex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Vibrator
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.cheats.CheatStore
import com.garromex.app.overlay.BuiltInFrames
import com.garromex.app.overlay.OverlayChoice
import com.garromex.app.overlay.OverlayStore
import java.io.File
import okio.Path.Companion.toOkioPath
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTouchOverlayTest {
    @get:Rule val tmp = TemporaryFolder()
    private val controller = Robolectric.buildActivity(SettingsActivity::class.java)
    private lateinit var activity: SettingsActivity

    @Before
    fun start() {
        activity = controller.setup().get()
    }

    /** Closes the screen and drops the overlays imported into the app's folder, which outlives the test. */
    @After
    fun close() {
        controller.pause().stop().destroyAndSettle()
        OverlayStore(File(AppStorage.root(activity), "overlays")).deleteAll()
    }

    private fun texts() = activity.composeNodes().mapNotNull { it.text() }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    private fun tap(text: String) {
        var n: SemanticsNode? = activity.composeNodes().first { it.text() == text }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!()
    }

    /** Answers the file picker the last tap opened with [file]. */
    private fun answerPicker(file: File) {
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun touchControlsOpenFromTheHomePageAndKeepTheirChangesForTheGameScreen() {
        tap("TOUCH CONTROLS")
        assertTrue(texts().toString(), "LAYOUT" in texts() && "D-PAD" in texts() && "8-WAY" in texts())
        tap("D-PAD")
        tap("COMPANION")
        // The game screen reads both from the prefs when it starts.
        val prefs = Prefs(activity)
        assertFalse(prefs.touchControlsStyle.eightWay)
        assertFalse(prefs.portraitCompanionUnderGame)
        assertTrue(texts().toString(), "4-WAY" in texts())
    }

    @Test
    fun theOverlayPageListsTheBuiltInFramesAndKeepsThePick() {
        tap("OVERLAY")
        assertTrue(texts().toString(), "NONE" in texts() && BuiltInFrames.Style.entries.all { it.name in texts() })
        tap(BuiltInFrames.Style.DARK.name)
        assertEquals(BuiltInFrames.key(BuiltInFrames.Style.DARK), Prefs(activity).overlay)
    }

    @Test
    fun theCheatsPageOpensOnTheLibraryAndItsSwitchStoresWhetherCheatsApply() {
        tap("CHEATS")
        assertTrue(texts().toString(), "NO GAMES IN THE LIBRARY" in texts() && "ADD CODE" in texts())
        // The CHEATS row's value: the game screen submits codes only while it is on.
        tap("ON")
        assertFalse(Prefs(activity).cheatsEnabled)
    }

    @Test
    fun anOverlayFileImportedOnTheOverlayPageIsStoredListedAndPicked() {
        tap("OVERLAY")
        tap("IMPORT FILE")
        // A lone PNG (its head: signature, then an IHDR of 4 x 4) becomes an overlay named after it.
        answerPicker(tmp.newFile("ARCADE.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 13) + "IHDR".toByteArray() + byteArrayOf(0, 0, 0, 4, 0, 0, 0, 4)) })
        waitFor { "OVERLAY ADDED" in texts() }
        tap("OK")
        val stored = OverlayStore(File(AppStorage.root(activity), "overlays")).list().single()
        assertEquals("ARCADE", stored.name)
        assertTrue(texts().toString(), "ARCADE" in texts() && "NONE YET: IMPORT FILE BELOW" !in texts())
        // The game screen draws the pick kept in the prefs.
        assertEquals(OverlayChoice.Imported(stored.id).key, Prefs(activity).overlay)
    }

    @Test
    fun aCheatFileImportedOnTheCheatsPageIsStoredOffForItsGame() {
        val folder = tmp.newFolder("roms")
        val rom = File(folder, "quest.gba").apply { writeBytes(ByteArray(0x400)) }
        Prefs(activity).romsFolders = listOf(folder.absolutePath)
        tap("CHEATS")
        // IMPORT FILE works once the game's cheat session is open.
        waitFor { activity.composeNodes().first { "IMPORT FILE" in words(it) }.let { n -> generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config } }.config.getOrNull(SemanticsProperties.Disabled) == null }
        tap("IMPORT FILE")
        answerPicker(tmp.newFile("quest.cht").apply { writeText("cheats = 1\ncheat0_desc = \"MAX MONEY\"\ncheat0_code = \"0211D71C+0000FFFF\"\ncheat0_enable = true\n") })
        waitFor { "1 CHEATS ADDED" in activity.upperTexts() }
        activity.tapText("OK")
        assertTrue(texts().toString(), "MAX MONEY" in activity.upperTexts())
        // Stored by the key the game screen reads, switched off.
        val stored = CheatStore.forCrc(activity.filesDir.toOkioPath(), SettingsActivity.cheatCrcOf(rom)).load()
        assertEquals(listOf("MAX MONEY" to false), stored.map { it.name to it.enabled })
    }

    /** VIBRATION on the touch controls page, then STRENGTH to STRONG: each pick is felt at once and kept where the game screen reads it. */
    @Test
    fun theVibrationRowsBuzzAtTheirPickAndKeepItForTheGameScreen() {
        val before = Prefs(activity).touchControlsStyle
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        try {
            tap("TOUCH CONTROLS")
            tap("VIBRATION")
            assertArrayEquals(longArrayOf(22), vibrator.pattern)
            tap("STRENGTH")
            assertTrue(vibrator.isVibrating)
            assertArrayEquals(longArrayOf(40), vibrator.pattern)
            assertTrue(texts().toString(), "STRONG" in texts())
            assertEquals(3, Prefs(activity).touchControlsStyle.vibration)
        } finally {
            Prefs(activity).touchControlsStyle = before
        }
    }
}
