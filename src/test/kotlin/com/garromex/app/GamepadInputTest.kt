package com.garromex.app

import android.content.Intent
import android.net.Uri
import android.view.InputDevice
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A gamepad's hat and stick reach the game through the game screen; other pointer events do not. */
@RunWith(RobolectricTestRunner::class)
class GamepadInputTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun motion(source: Int, axis: Int, value: Float): MotionEvent {
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(axis, value) }
        val props = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_UNKNOWN }
        return MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f, 0, 0, source, 0)
    }

    @Test
    fun hatAndStickPressTheDpadOnlyFromAJoystick() {
        val rom = tmp.newFile("pad.gba").apply { writeBytes(ByteArray(0x400)) }
        val intent = Intent(RuntimeEnvironment.getApplication(), GarroMexActivity::class.java).setData(Uri.fromFile(rom))
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, intent).setup()
        val activity = controller.get()
        try {
            assertTrue(activity.dispatchGenericMotionEvent(motion(InputDevice.SOURCE_JOYSTICK, MotionEvent.AXIS_HAT_X, 1f)))
            assertEquals(GbaControls.Btn.RIGHT.bit, activity.input.keys)
            // Past the dead zone the stick presses up; the hat back at rest lets go of RIGHT.
            activity.dispatchGenericMotionEvent(motion(InputDevice.SOURCE_JOYSTICK, MotionEvent.AXIS_Y, -0.8f))
            assertEquals(GbaControls.Btn.UP.bit, activity.input.keys)
            activity.dispatchGenericMotionEvent(motion(InputDevice.SOURCE_JOYSTICK, MotionEvent.AXIS_Y, -0.3f))
            assertEquals(0, activity.input.keys)
            // A mouse moving is no pad: the keys stay as they were.
            activity.dispatchGenericMotionEvent(motion(InputDevice.SOURCE_MOUSE, MotionEvent.AXIS_X, 1f))
            assertEquals(0, activity.input.keys)
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }
}
