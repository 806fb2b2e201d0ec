/*
 * Launches GarroMexActivity under Robolectric on a small ROM file and checks where the companion
 * panel, the game picture and a DS game's bottom screen end up, upright and in landscape. Each
 * test starts through start(), reads the layout from screen.panels and screen.frames once
 * composeNodes() has run, and shuts the controller down in a finally block. NdsTouchScreenView is
 * a classic View, so it is found by walking the window's view tree rather than the compose
 * semantics. The skin test writes a skin into app storage before the launch and deletes it
 * afterwards.
 */
package com.garromex.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.ui.theme.FontSource
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The game screen's layout: the companion under the game upright, beside it sideways, and a DS game's bottom screen. */
@RunWith(RobolectricTestRunner::class)
class GameScreenLayoutTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Every ROM is 0x400 zero bytes, so the extension in name (.gba or .nds) is the only thing
     * that differs between a GBA start and a DS start. The font source is set before setup() so
     * that it is in place for the activity's first composition.
     */
    private fun start(name: String): ActivityController<GarroMexActivity> {
        val app = RuntimeEnvironment.getApplication()
        FontSource.current = AndroidFonts(app)
        val rom = tmp.newFile(name).apply { writeBytes(ByteArray(0x400)) }
        val intent = Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))
        return Robolectric.buildActivity(GarroMexActivity::class.java, intent).setup()
    }

    /**
     * Depth-first and parent before children; the result includes v itself, and a view that is not
     * a ViewGroup contributes only itself.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test
    fun uprightTheCompanionOpensUnderTheGame() {
        val controller = start("upright.gba")
        val activity = controller.get()
        try {
            val panels = activity.screen.panels
            assertTrue(panels.portrait.enabled)
            assertFalse(panels.side.enabled)
            // The returned nodes are not used; the call is made only so that frames is read after
            // it, as it is after every change below.
            activity.composeNodes()
            assertFalse("closed at start", activity.screen.frames!!.companionShown)

            activity.toggleGameCompanion()
            activity.composeNodes()
            val frames = activity.screen.frames!!
            assertTrue(frames.companionShown)
            // The height check keeps a zero-height companion sitting on the game's bottom edge
            // from passing.
            assertTrue("below the game", frames.companion.top >= frames.game.bottom && frames.companion.height > 0f)
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    /**
     * In landscape the enabled panels swap: side is on and portrait is off, the reverse of the
     * upright test.
     */
    @Test
    @Config(qualifiers = "land")
    fun sidewaysTheCompanionOpensBesideTheGame() {
        val controller = start("sideways.gba")
        val activity = controller.get()
        try {
            val panels = activity.screen.panels
            assertTrue(panels.side.enabled)
            assertFalse(panels.portrait.enabled)

            activity.toggleGameCompanion()
            activity.composeNodes()
            val frames = activity.screen.frames!!
            assertTrue(panels.side.shown)
            // Docked by default: the game gives the panel its right edge.
            assertTrue("beside the game", frames.companion.left >= frames.game.right && frames.companion.width > 0f)

            // Closing the window hides the side panel without disabling it; enabled is not checked
            // again.
            activity.closeCompanionWindow()
            activity.composeNodes()
            assertFalse(panels.side.shown)
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    @Test
    fun uprightADsGameShowsItsBottomScreenUnderTheGame() {
        val controller = start("upright.nds")
        val activity = controller.get()
        try {
            activity.composeNodes()
            // Upright the game's area places no bottom screen of its own (it is pinned to the top).
            val bottom = views(activity.window.decorView).filterIsInstance<NdsTouchScreenView>().single { it.width > 0 }
            assertTrue(bottom.isShown && bottom.height > 0)
            val frames = activity.screen.frames!!
            // getLocationInWindow writes x into at[0] and y into at[1], in the same window
            // coordinates as frames.game.bottom.
            val at = IntArray(2).also(bottom::getLocationInWindow)
            assertTrue("in the band under the game", at[1] >= frames.game.bottom)
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    /** Upright, the DS band's switch opens the companion in place of the touch screen, and GAME SCREEN brings the touch screen back. */
    @Test
    fun uprightTheDsBandsSwitchShowsTheCompanionAndBack() {
        val controller = start("switch.nds")
        val activity = controller.get()
        try {
            activity.tapText("COMPANION")
            assertTrue(activity.companionOpen.value)
            // The companion-tabs test tag is the sign that the companion's content is actually
            // composed, not only flagged open.
            assertTrue(activity.composeNodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == "companion-tabs" })
            activity.tapText("GAME SCREEN")
            assertFalse(activity.companionOpen.value)
            activity.composeNodes()
            // any(), because after switching back the tree may hold more than one touch-screen
            // view; one shown with height is enough.
            assertTrue(views(activity.window.decorView).filterIsInstance<NdsTouchScreenView>().any { it.isShown && it.height > 0 })
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    @Test
    @Config(qualifiers = "land")
    fun aDsGameShowsItsBottomScreen() {
        val controller = start("touch.nds")
        val activity = controller.get()
        try {
            activity.composeNodes()
            // In landscape the tree must hold exactly one touch-screen view.
            val bottom = views(activity.window.decorView).filterIsInstance<NdsTouchScreenView>().single()
            assertTrue(bottom.isShown && bottom.width > 0 && bottom.height > 0)
            // A game the companion does not follow shows it, smaller, in the corner of the game's area.
            val area = bottom.parent as View
            // The bounds are relative to the parent, so right and bottom within the parent's size
            // mean it fits inside the game's area.
            assertTrue(bottom.right <= area.width && bottom.bottom <= area.height && bottom.width < activity.view.width)
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }
    /** A touch skin picked for GBA games draws the controls, and the game picture sits in the skin's screen. */
    @Test
    @Config(qualifiers = "land")
    fun aPickedTouchSkinPlacesTheGameInItsScreen() {
        val app = RuntimeEnvironment.getApplication()
        // The skin is written before the activity starts so that it can be found and loaded at
        // launch.
        val dir = java.io.File(AppStorage.root(app), "skins/pocket").apply { mkdirs() }
        // The skin's frames: a whole-width landscape mapping, its screen a quarter of it, one START button.
        java.io.File(dir, "info.json").writeText("""{ "name": "Pocket", "identifier": "pocket", "gameTypeIdentifier": "com.rileytestut.delta.game.gba",
          "representations": { "iphone": { "standard": { "landscape": { "mappingSize": { "width": 480, "height": 270 },
            "screens": [ { "outputFrame": { "width": 120, "height": 80 } } ],
            "items": [ { "inputs": ["start"], "frame": { "width": 40, "height": 20 } } ] } } } } }""")
        val prefs = Prefs(app)
        // copy keeps every other touch-control setting and changes only the GBA skin.
        prefs.touchControlsStyle = prefs.touchControlsStyle.copy(skinGba = "pocket")
        val controller = start("skinned.gba")
        val activity = controller.get()
        try {
            activity.composeNodes()
            assertTrue(activity.touchControls.skin?.id == "pocket")
            val area = activity.screen.viewport.controlsArea!!
            // The expected game rectangle is computed by the same skinFit helper, from the
            // controls area the viewport reports.
            val screen = com.garromex.app.companion.ui.skinFit(activity.touchControls.skin, area.width, area.height, false)!!.game!!
            activity.composeNodes()
            // A tolerance of one pixel allows for rounding between the fitted float width and the
            // view's integer width.
            assertTrue("${activity.view.width} for ${screen.width}", kotlin.math.abs(activity.view.width - screen.width) <= 1f)
        } finally {
            controller.pause().stop().destroyAndSettle()
            // This deletes the whole skins directory, not only pocket, so later tests start with
            // no skins.
            dir.parentFile!!.deleteRecursively()
        }
    }
}
