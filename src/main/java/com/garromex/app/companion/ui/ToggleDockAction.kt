/*
 * Adapts the state's toggleDock call into a plain () -> Unit callback.
 */
package com.garromex.app.companion.ui

internal class ToggleDockAction(
    private val state: GameScreenState,
) : () -> Unit {
    override fun invoke() {
        state.toggleDock()
    }
}
