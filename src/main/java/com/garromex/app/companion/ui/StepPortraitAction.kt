/*
 * Adapts the state's stepPortrait call into a plain () -> Unit callback.
 */
package com.garromex.app.companion.ui

internal class StepPortraitAction(
    private val state: GameScreenState,
) : () -> Unit {
    override fun invoke() {
        state.stepPortrait()
    }
}
