/*
 * Exposes closing the companion window as a no-argument function value, either as a bound
 * reference or as a class.
 */
package com.garromex.app

// Reference to the activity's closeCompanionWindow.
internal fun closeCompanionWindowAction(activity: GarroMexActivity): () -> Unit = activity::closeCompanionWindow

/**
 * Every invoke forwards to the activity given at construction.
 */
internal class CloseCompanionWindowAction(
    private val activity: GarroMexActivity,
) : (() -> Unit) {
    override fun invoke() = activity.closeCompanionWindow()
}
