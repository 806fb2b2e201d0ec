package com.garromex.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.ui.TouchGeometry
import com.garromex.app.companion.ui.TouchHitModel
import com.garromex.app.companion.ui.theme.FontSource
import com.garromex.app.companion.ui.touchHits
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The game screen's touch controls: a tap on a drawn button presses its key in the game, a held TURBO A pulses A, a miss passes on, QUICK MENU opens the quick menu; a press buzzes the vibrator as VIBRATE sets it; the d-pad's diagonal. */
@RunWith(RobolectricTestRunner::class)
class TouchControlsTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun touch(view: View, action: Int, x: Float, y: Float): Boolean {
        val now = SystemClock.uptimeMillis()
        val e = MotionEvent.obtain(now, now, action, x, y, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN }
        return view.dispatchTouchEvent(e).also { e.recycle() }
    }

    /** Starts a GBA game as the library does and runs [body] on its screen. */
    private fun play(body: (GarroMexActivity) -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        FontSource.current = AndroidFonts(app)
        val rom = tmp.newFile("touch.gba").apply { writeBytes(ByteArray(0x400)) }
        val intent = Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, intent).setup()
        try {
            body(controller.get())
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    /** Where the pad draws its buttons: its layout for the view's size and settings. */
    private fun placed(activity: GarroMexActivity): TouchGeometry.Placed {
        val pad = activity.touchControls
        activity.composeNodes()
        return TouchGeometry.place(
            pad.style, pad.width.toFloat(), pad.height.toFloat(), activity.resources.displayMetrics.density,
            pad.portrait, pad.gameAspect, !pad.shoulders, ds = pad.dsButtons,
        )
    }

    @Test
    fun aTapOnTheDrawnAButtonPressesA() = play { activity ->
        val pad = activity.touchControls
        pad.style = pad.style.copy(extras = pad.style.extras + TouchButton.TURBO_A)
        val placed = placed(activity)
        assertEquals("shown while no gamepad is attached", View.VISIBLE, pad.visibility)
        val a = placed.item(TouchButton.A)!!
        assertTrue(touch(pad, MotionEvent.ACTION_DOWN, a.cx, a.cy))
        assertEquals(GbaControls.Btn.A.bit, activity.input.keys)
        touch(pad, MotionEvent.ACTION_UP, a.cx, a.cy)
        assertEquals(0, activity.input.keys)
        // A held TURBO A pulses A: its bit stands in the turbo latch while it is held.
        val turbo = placed.item(TouchButton.TURBO_A)!!
        touch(pad, MotionEvent.ACTION_DOWN, turbo.cx, turbo.cy)
        assertEquals(GbaControls.Btn.A.bit, activity.input.turboLatch)
        touch(pad, MotionEvent.ACTION_UP, turbo.cx, turbo.cy)
        assertEquals(0, activity.input.turboLatch)
        // A touch that misses every button is left to the game screen below.
        val miss = listOf(pad.width / 2f to 1f, 1f to 1f, pad.width / 2f to pad.height / 2f)
            .first { (x, y) -> TouchGeometry.hits(placed, x, y, 10 * placed.dp).isEmpty() }
        assertFalse(touch(pad, MotionEvent.ACTION_DOWN, miss.first, miss.second))
        // The QUICK MENU button opens the game screen's quick menu.
        val menu = placed.item(TouchButton.QUICK_MENU)!!
        touch(pad, MotionEvent.ACTION_DOWN, menu.cx, menu.cy)
        touch(pad, MotionEvent.ACTION_UP, menu.cx, menu.cy)
        assertTrue(activity.composeNodes().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "SAVE STATE" } })
    }

    @Test
    fun theDpadDiagonalPressesTwoDirectionsOnlyEightWay() {
        val placed = TouchGeometry.place(TouchControlsStyle(), 1080f, 1920f, 2.75f, true)
        val dpad = placed.item(TouchButton.DPAD)!!
        // Up and to the right of the pad's centre, as far one way as the other.
        val xs = floatArrayOf(dpad.cx + dpad.w / 4)
        val ys = floatArrayOf(dpad.cy - dpad.w / 4)
        val eight = touchHits(TouchHitModel(placed, null, true), xs, ys, 1)
        assertEquals(TouchGeometry.KEY_UP or TouchGeometry.KEY_RIGHT, eight.dpad)
        assertEquals(1 shl TouchButton.DPAD.ordinal, eight.held)
        // Four-way keeps one axis.
        assertEquals(TouchGeometry.KEY_UP, touchHits(TouchHitModel(placed, null, false), xs, ys, 1).dpad)
    }

    private fun vibrator() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator::class.java))

    /** With VIBRATE on at STRONG, a press of a control gives one 40 ms pulse; its release gives none. */
    @Test
    fun aPressOfAControlBuzzesAtTheSetStrengthAndItsReleaseDoesNot() {
        Prefs(RuntimeEnvironment.getApplication()).touchControlsStyle = TouchControlsStyle(vibrate = true, vibrationStrength = 3)
        play { activity ->
            val a = placed(activity).item(TouchButton.A)!!
            touch(activity.touchControls, MotionEvent.ACTION_DOWN, a.cx, a.cy)
            assertTrue(vibrator().isVibrating)
            assertArrayEquals(longArrayOf(40), vibrator().pattern)
            // The pulse ends; lifting the finger starts no other.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            assertFalse(vibrator().isVibrating)
            touch(activity.touchControls, MotionEvent.ACTION_UP, a.cx, a.cy)
            assertFalse(vibrator().isVibrating)
        }
    }

    /** VIBRATE off (as it starts): a press of a control leaves the vibrator still. */
    @Test
    fun withVibrateOffAPressDoesNotBuzz() = play { activity ->
        val a = placed(activity).item(TouchButton.A)!!
        touch(activity.touchControls, MotionEvent.ACTION_DOWN, a.cx, a.cy)
        assertEquals(GbaControls.Btn.A.bit, activity.input.keys)
        assertFalse(vibrator().isVibrating)
        assertNull(vibrator().pattern)
        touch(activity.touchControls, MotionEvent.ACTION_UP, a.cx, a.cy)
    }
}
