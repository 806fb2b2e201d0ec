package com.garromex.app

/**
 * Wraps closeCompanionWindow as a plain function value holding the activity.
 */
internal class CloseCompanionWindowAction(
    private val activity: GarroMexActivity,
) : (() -> Unit) {
    override fun invoke() = activity.closeCompanionWindow()
}
