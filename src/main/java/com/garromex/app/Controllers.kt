package com.garromex.app

import android.view.InputDevice

/** The game controllers attached to the device. */
object Controllers {
    /** True when a physical gamepad or joystick is attached (virtual devices don't count). */
    fun anyConnected(): Boolean =
        InputDevice.getDeviceIds().any { id ->
            InputDevice.getDevice(id)?.let { d ->
                !d.isVirtual &&
                    ((d.sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                        (d.sources and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
            } == true
        }
}
