/*
 * Forwards the boolean it receives to the activity's onKeyCapture.
 */
package com.garromex.app

internal class KeyCaptureHandler(private val receiver: GarroMexActivity): (Boolean) -> Unit {
    override operator fun invoke(p1: Boolean) {
        receiver.onKeyCapture(p1)
    }
}
