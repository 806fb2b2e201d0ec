/*
 * Opens SettingsActivity, goes to TOUCH CONTROLS and then EDIT LAYOUT, and checks the layout
 * editor. A drag of the A button is replayed as raw touch events on the Compose root view; once
 * DONE is tapped, it must be stored under touch_layout_portrait in the "garromex" shared prefs. A
 * back press must close the editor, so its title is no longer shown. The drag's start point is
 * found by computing the same stage and placement the editor uses, through simulateTouchStage and
 * TouchGeometry.place.
 */
package com.garromex.app

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchLayout
import com.garromex.app.companion.ui.TouchGeometry
import com.garromex.app.companion.ui.simulateTouchStage
import com.garromex.app.companion.ui.theme.FontSource
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** SETTINGS > TOUCH CONTROLS > EDIT LAYOUT: the layout editor over the whole screen; a drag moves a control, DONE stores the layout and returns to the page. */
@RunWith(RobolectricTestRunner::class)
class TouchEditorTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Sets the font source before the activity is built, then taps through to the editor. Each
     * caller must destroy the returned controller.
     */
    private fun start() = run { FontSource.current = AndroidFonts(app); Robolectric.buildActivity(SettingsActivity::class.java).setup() }.also {
        it.get().tapText("TOUCH CONTROLS")
        it.get().tapText("EDIT LAYOUT")
    }

    // A phone's screen: on the default 470 dp one, the companion under the game leaves the buttons no room.
    @Config(qualifiers = "w411dp-h891dp")
    @Test
    fun aDraggedButtonIsStoredForTheGameScreenOnDone() {
        val controller = start()
        val activity = controller.get()
        try {
            assertTrue(activity.upperTexts().toString(), "EDIT LAYOUT: UPRIGHT" in activity.upperTexts())
            // Where the editor draws A: this screen's stage, as the page hands it over, laid out by TouchGeometry.
            val prefs = Prefs(activity)
            val dp = activity.resources.displayMetrics.density
            val config = activity.resources.configuration
            // The stage is the configuration's dp size times the density, so on w411dp-h891dp at
            // density d it is 411d by 891d px.
            val stage = simulateTouchStage(config.screenWidthDp * dp, config.screenHeightDp * dp, dp, underGame = prefs.portraitCompanionUnderGame)
            // Positions come out relative to the stage area, so a.cx and a.cy are offset by the
            // area's left and top below.
            val placed = TouchGeometry.place(prefs.touchControlsStyle, stage.area.width, stage.area.height, dp, stage.portrait, stage.gameAspect, stage.gameBoy)
            val a = placed.item(TouchButton.A)!!
            val store = app.getSharedPreferences("garromex", 0)
            // Before the edit, no portrait layout is stored.
            assertTrue(store.getString("touch_layout_portrait", "").isNullOrEmpty())
            // A finger drags A 48 dp to the left.
            fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
            // Events go to the Compose root view, found by walking the decor view's tree, because
            // the editor is drawn over the whole screen.
            val view = views(activity.window.decorView).first { it is ViewRootForTest }
            val x = stage.area.left + a.cx
            val y = stage.area.top + a.cy
            val down = SystemClock.uptimeMillis()
            // The events are DOWN on A, two MOVE steps of 24 dp each and UP at 48 dp to the left.
            // All share one down time, are 16 ms apart and keep the same y.
            listOf(MotionEvent.ACTION_DOWN to x, MotionEvent.ACTION_MOVE to x - 24 * dp, MotionEvent.ACTION_MOVE to x - 48 * dp, MotionEvent.ACTION_UP to x - 48 * dp)
                .forEachIndexed { i, (action, at) ->
                    val e = MotionEvent.obtain(down, down + 16L * i, action, at, y, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN }
                    view.dispatchTouchEvent(e)
                    e.recycle()
                }
            activity.tapText("DONE")
            // Back on the page, with the edited layout as the one in use.
            val texts = activity.upperTexts()
            // The page shows the plain EDIT LAYOUT row and MY LAYOUT 1 as the layout in use, and
            // no editor title remains.
            assertTrue(texts.toString(), "EDIT LAYOUT" in texts && "MY LAYOUT 1" in texts && texts.none { it.startsWith("EDIT LAYOUT:") })
            val stored = store.getString("touch_layout_portrait", "")!!
            // This is the encoding of A alone at its untouched placement; the stored entry for A
            // must differ from it.
            val stock = TouchLayout(TouchGeometry.placesOf(placed.items, placed.w, placed.h, dp) { 1f }.filterKeys { it == TouchButton.A }).encode()
            // The stored layout is a list of entries separated by semicolons, and one of them must
            // start with A:.
            assertTrue(stored, stored.split(";").any { it.startsWith("A:") })
            assertNotEquals(stock, stored.split(";").first { it.startsWith("A:") })
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    @Test
    fun backClosesTheEditorOntoTheTouchControlsPage() {
        val controller = start()
        val activity = controller.get()
        try {
            assertTrue(activity.upperTexts().toString(), "EDIT LAYOUT: UPRIGHT" in activity.upperTexts())
            // Sends back through the dispatcher, as a system back press would.
            activity.onBackPressedDispatcher.onBackPressed()
            val texts = activity.upperTexts()
            assertTrue(texts.toString(), "EDIT LAYOUT" in texts && "D-PAD" in texts)
            assertFalse(texts.toString(), texts.any { it.startsWith("EDIT LAYOUT:") })
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }
}
