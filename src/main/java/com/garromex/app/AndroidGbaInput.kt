package com.garromex.app

import android.view.InputDevice
import android.view.MotionEvent

/**
 * `MotionEvent` translation for [GbaInput].
 */
internal fun GbaInput.onMotion(event: MotionEvent): Boolean =
    GbaInput.motionBits(event)?.also(::setAxes) != null

/**
 * The axis bits for a joystick [event], or `null` for an event that didn't
 * come from a joystick.
 */
internal fun GbaInput.Companion.motionBits(event: MotionEvent): Int? {
    // source is a bit mask, and every SOURCE_JOYSTICK bit must be set, since a device can report
    // several source classes at once.
    if (event.source and InputDevice.SOURCE_JOYSTICK != InputDevice.SOURCE_JOYSTICK) return null
    return axisBits(
        hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X),
        hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y),
        stickX = event.getAxisValue(MotionEvent.AXIS_X),
        stickY = event.getAxisValue(MotionEvent.AXIS_Y),
    )
}
