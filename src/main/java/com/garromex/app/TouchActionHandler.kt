/*
 * Function object forwarding a touch button and its pressed state to the activity's onTouchAction
 * handler.
 */
package com.garromex.app

import com.garromex.app.companion.TouchButton

internal class TouchActionHandler(
    private val activity: GarroMexActivity,
) : ((TouchButton, Boolean) -> Unit) {
    override fun invoke(button: TouchButton, pressed: Boolean) =
        activity.onTouchAction(button, pressed)
}
