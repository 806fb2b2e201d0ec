/*
 * Wraps PcGameActivity.openWindow as a no-argument function object bound to one activity.
 */
package com.garromex.app

/** Opens the activity's window. */
internal class PcGameActivityOpenWindow(
    private val receiver: PcGameActivity,
) : () -> Unit {
    override fun invoke() {
        receiver.openWindow()
    }
}
