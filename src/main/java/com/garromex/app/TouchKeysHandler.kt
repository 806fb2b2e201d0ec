/*
 * Function object forwarding touch key coordinates x and y to the activity.
 */
package com.garromex.app

internal class TouchKeysHandler(
    private val activity: GarroMexActivity,
) : ((Int, Int) -> Unit) {
    override fun invoke(x: Int, y: Int) = activity.onTouchKeysAnyThread(x, y)
}
