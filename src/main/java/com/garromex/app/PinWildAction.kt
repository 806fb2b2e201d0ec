/*
 * Forwards a wild pin method and slot number to the activity's pinWild as a function value.
 */
package com.garromex.app

import com.garromex.app.companion.data.WildPin

internal class PinWildAction(
    private val activity: GarroMexActivity,
) : ((WildPin.Method, Int) -> Unit) {
    override fun invoke(method: WildPin.Method, slot: Int) =
        activity.pinWild(method, slot)
}
