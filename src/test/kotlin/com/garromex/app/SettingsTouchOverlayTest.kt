package com.garromex.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.ui.theme.FontSource
import com.garromex.app.overlay.BuiltInFrames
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
class SettingsTouchOverlayTest {
    private lateinit var activity: SettingsActivity

    @Before
    fun start() {
        FontSource.current = AndroidFonts(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    @After
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))

    private fun texts() = activity.composeNodes().mapNotNull { it.text() }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    private fun tap(text: String) {
        var n: SemanticsNode? = activity.composeNodes().first { it.text() == text }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!()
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
}
