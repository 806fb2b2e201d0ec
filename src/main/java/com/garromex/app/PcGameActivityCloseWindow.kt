/*
 * Wraps PcGameActivity.closeWindow as a no-argument function object bound to one activity.
 */
package com.garromex.app

/** Closes the activity's window. */
internal class PcGameActivityCloseWindow(
    private val receiver: PcGameActivity,
) : () -> Unit {
    override fun invoke() {
        receiver.closeWindow()
    }
}
