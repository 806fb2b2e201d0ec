package com.garromex.app.companion

import com.garromex.app.GbaControls
import com.garromex.app.Hotkeys

import okio.Path

/** Game Boy button and hotkey binding persistence. */
class GameBindings(
    private val directory: Path,
    private val actions: Collection<Hotkeys.Action>,
    private val changed: () -> Unit,
) {
    /** Returns the current Game Boy button bindings. */
    fun gameButtons(): Map<GbaControls.Btn, List<String>> = GbaControls.rawBindings(directory)

    /** Returns the current keyboard hotkey bindings for [actions]. */
    fun hotkeys(): Map<Hotkeys.Action, List<String>> = Hotkeys.load(directory).forActions(actions).rawBindings

    /** Saves a Game Boy button binding and publishes the change. */
    fun setGameButton(button: GbaControls.Btn, key: String): Boolean =
        publish(GbaControls.setBindingNamed(directory, button, key))

    /** Clears a Game Boy button binding and publishes the change. */
    fun clearGameButton(button: GbaControls.Btn): Boolean =
        publish(GbaControls.clearBinding(directory, button))

    /** Saves, removes, or transfers a hotkey binding and publishes the change. */
    fun setHotkey(action: Hotkeys.Action, keys: List<String>?, takeFrom: List<Hotkeys.Action>): Boolean {
        // Only actions this instance manages can receive a binding or give one up.
        if (action !in actions || takeFrom.any { it !in actions }) return false
        // Null or empty keys clear the binding instead of saving it.
        return publish(
            if (!keys.isNullOrEmpty()) Hotkeys.setBindingNamed(directory, action, keys, takeFrom)
                else Hotkeys.clearBinding(directory, action)
        )
    }

    /** Restores default Game Boy bindings. */
    fun resetGameButtons() {
        // Resets always publish, unlike the single-binding setters.
        GbaControls.resetBindings(directory)
        changed()
    }

    /** Restores default hotkey bindings. */
    fun resetHotkeys() {
        Hotkeys.resetBindings(directory)
        changed()
    }

    /**
     * [changed] runs only when the save reports success.
     */
    private fun publish(saved: Boolean): Boolean =
        saved.also { if (it) changed() }
}
