/*
 * No-argument action that calls the activity's unpinWild each time it is invoked.
 */
package com.garromex.app

internal class UnpinWildAction(
    private val activity: GarroMexActivity,
) : (() -> Unit) {
    override fun invoke() = activity.unpinWild()
}
