/*
 * Function object reporting whether the activity currently allows touch windows.
 */
package com.garromex.app

internal class TouchWindowsCheck(
    private val activity: GarroMexActivity,
) : (() -> Boolean) {
    override fun invoke(): Boolean = activity.touchWindowsAllowed()
}
