/*
 * No-argument action that calls the activity's detachCoop each time it is invoked.
 */
package com.garromex.app

internal class DetachCoopAction(
    private val activity: GarroMexActivity,
) : (() -> Unit) {
    override fun invoke() = activity.detachCoop()
}
