package com.garromex.app.companion

import com.garromex.app.Hotkeys
import com.garromex.app.game.RewindHold
import kotlin.time.TimeSource

/**
 * Routes hotkey and touch-button actions to the game: save/load state slots,
 * fast-forward, slow motion, rewind, speed, mute, exit/restart and the
 * companion screen.
 */
class GameActions(
    private val settings: CompanionSettings,
    private val slots: StateSlots,
    private val selectSlot: (Int) -> Unit,
    private val hold: (Hotkeys.Action, Boolean) -> Unit,
    private val companion: () -> Unit,
    private val nowMillis: () -> Long = { actionClockOrigin.elapsedNow().inWholeMilliseconds },
    private val rewindHold: RewindHold = RewindHold(),
    private val canRewind: () -> Boolean = { true },
    /** Rewind press denied: no REWIND_HOLD is started. */
    private val rewindDenied: () -> Unit = {},
) {
    /**
     * Once closed, actions no longer reach the game; [hotkey] and [touch]
     * only report whether they would have claimed the input.
     */
    private var closed = false

    /**
     * When the touch FF button went down, for tap-vs-hold detection: a press
     * shorter than 300 ms toggles [CompanionSettings.ffToggled] on release.
     */
    private var ffDownAt: Long? = null

    /**
     * Which sources currently assert each held action. The action is held
     * while at least one source holds it; empty sets are removed.
     */
    private val held = mutableMapOf<Hotkeys.Action, Set<RewindHold.Source>>()

    /** Update one source's hold and report only changes of the combined state. */
    private fun hold(action: Hotkeys.Action, down: Boolean, source: RewindHold.Source) {
        val previous = held[action].orEmpty()
        // Sources form a set, so a repeated press or release from the same source changes nothing.
        val now = if (down) previous + source else previous - source
        if (now.isEmpty()) held.remove(action) else held[action] = now
        // The callback fires only when the first source goes down or the last one lets go. If
        // hardware and touch both hold FF, releasing touch reports nothing.
        if (previous.isNotEmpty() != now.isNotEmpty()) hold(action, now.isNotEmpty())
    }

    private fun rewind(source: RewindHold.Source, down: Boolean) {
        // Only presses are checked against canRewind; releases always go through.
        rewindChanged(rewindHold.update(source, down, !down || canRewind()))
    }

    /** Apply a rewind state change to the game. */
    private fun rewindChanged(change: RewindHold.Change) {
        when (change) {
            RewindHold.Change.STARTED -> hold(Hotkeys.Action.REWIND_HOLD, true)
            RewindHold.Change.STOPPED -> hold(Hotkeys.Action.REWIND_HOLD, false)
            RewindHold.Change.DENIED -> rewindDenied()
            RewindHold.Change.UNCHANGED -> {}
        }
    }

    /** Release everything held by hardware input. */
    fun cancelHardware() {
        release(RewindHold.Source.HARDWARE)
    }

    /** Release only the given source's contribution to rewind and the held actions. */
    private fun release(source: RewindHold.Source) {
        rewind(source, false)
        // The keys are copied because hold() removes entries from held during the loop.
        for (action in held.keys.toList()) hold(action, false, source)
    }

    /** Release one hold regardless of which sources assert it. */
    fun release(action: Hotkeys.Action) {
        if (action == Hotkeys.Action.REWIND_HOLD) {
            // Rewind is tracked by rewindHold rather than held, so it is revoked there for every
            // source.
            rewindChanged(rewindHold.revoke())
            return
        }
        if (action == Hotkeys.Action.FF_HOLD) ffDownAt = null
        // This drops every source at once; the game sees a release only if something was holding.
        if (held.remove(action)?.isNotEmpty() == true) hold(action, false)
    }

    /** Turn fast-forward off: clear the toggle and release the FF hold. */
    fun stopFastForward() {
        if (closed) return
        if (settings.ffToggled) settings.ffToggled = false
        release(Hotkeys.Action.FF_HOLD)
    }

    /** Release every held input and rewind. */
    fun clear() {
        ffDownAt = null
        rewindChanged(rewindHold.clear())
        // The keys are copied because release() removes entries from held during the loop.
        for (action in held.keys.toList()) release(action)
    }

    /** Release everything and stop acting on later input. */
    fun close() {
        if (closed) return
        // The flag is set before clear() so a repeated close() returns early.
        closed = true
        clear()
    }

    /** Handle a hotkey event; returns whether the action was claimed. */
    fun hotkey(event: Hotkeys.Event): Boolean {
        val action = event.action
        // Once closed, basic actions are still reported as claimed, so the input is swallowed
        // rather than passed on.
        if (closed) return action in BASIC_ACTIONS
        if (action == Hotkeys.Action.REWIND_HOLD) {
            rewind(RewindHold.Source.HARDWARE, event.pressed)
            return true
        }
        // FF_HOLD and SLOWMO_HOLD are routed here before the pressed check, because their release
        // edges matter.
        if (action in HELD) {
            hold(action, event.pressed, RewindHold.Source.HARDWARE)
            return true
        }
        if (action !in BASIC_ACTIONS) return false
        // Releases of one-shot actions are claimed so they do not fall through, but they do
        // nothing.
        if (!event.pressed) return true // handled, nothing else on release
        when (action) {
            Hotkeys.Action.SAVE_STATE -> slots.requestSave(slots.currentIndex)
            Hotkeys.Action.LOAD_STATE -> slots.requestLoad(slots.currentIndex)
            Hotkeys.Action.UNDO_SAVE -> slots.requestUndoSave()
            Hotkeys.Action.UNDO_LOAD -> slots.requestUndoLoad()
            // Slot 9 wraps to 0.
            Hotkeys.Action.SLOT_NEXT -> selectSlot((slots.currentIndex + 1) % 10)
            // Adding 9 before the modulo steps back without going negative: slot 0 goes to 9.
            Hotkeys.Action.SLOT_PREV -> selectSlot((slots.currentIndex + 9) % 10)
            Hotkeys.Action.FF_TOGGLE -> settings.ffToggled = !settings.ffToggled
            Hotkeys.Action.SPEED_CYCLE -> settings.gameSpeed = PlaybackPolicy.cycleSpeed(settings.gameSpeed)
            Hotkeys.Action.EXIT_GAME -> settings.closeGame()
            Hotkeys.Action.RESTART_GAME -> settings.restartGame()
            Hotkeys.Action.COMPANION -> companion()
            Hotkeys.Action.MUTE -> settings.gameMuted = !settings.gameMuted
            else -> {}
        }
        return true
    }

    /**
     * Handle a touch button edge; returns whether the button was claimed.
     * Save/load act on the current slot; rewind is a two-edge hold.
     */
    fun touch(button: TouchButton, down: Boolean): Boolean {
        if (closed) {
            // While closed, this claims exactly the buttons the open branch handles.
            return button in setOf(TouchButton.FF, TouchButton.REWIND, TouchButton.SAVE_STATE, TouchButton.LOAD_STATE)
        }
        when (button) {
            TouchButton.FF -> {
                // Tap toggles fast-forward; hold fast-forwards while pressed.
                if (down) {
                    ffDownAt = nowMillis()
                    // The hold starts immediately, so even a tap briefly fast-forwards before
                    // toggling.
                    hold(Hotkeys.Action.FF_HOLD, true, RewindHold.Source.TOUCH)
                } else {
                    hold(Hotkeys.Action.FF_HOLD, false, RewindHold.Source.TOUCH)
                    val at = ffDownAt
                    // Only an elapsed time of 0 to 299 ms counts as a tap. Down at 1000 and up at
                    // 1250 toggles; up at 1300 only ends the hold.
                    if (at != null && nowMillis() - at in 0L..<300L) {
                        settings.ffToggled = !settings.ffToggled
                    }
                    ffDownAt = null
                }
            }
            // Save and load act on the press edge; the release is still claimed.
            TouchButton.SAVE_STATE -> if (down) slots.requestSave(slots.currentIndex)
            TouchButton.LOAD_STATE -> if (down) slots.requestLoad(slots.currentIndex)
            TouchButton.REWIND -> rewind(RewindHold.Source.TOUCH, down)
            else -> return false
        }
        return true
    }

    /** A touch abandoned mid-gesture: release everything touch was holding. */
    fun cancelTouch() {
        // With ffDownAt cleared, a later up edge cannot count as a tap and toggle fast-forward.
        ffDownAt = null
        release(RewindHold.Source.TOUCH)
    }

    companion object {
        /** The actions claimed by [hotkey]. */
        val BASIC_ACTIONS =
            listOf(
                Hotkeys.Action.SAVE_STATE,
                Hotkeys.Action.LOAD_STATE,
                Hotkeys.Action.UNDO_SAVE,
                Hotkeys.Action.UNDO_LOAD,
                Hotkeys.Action.SLOT_NEXT,
                Hotkeys.Action.SLOT_PREV,
                Hotkeys.Action.FF_HOLD,
                Hotkeys.Action.FF_TOGGLE,
                Hotkeys.Action.SPEED_CYCLE,
                Hotkeys.Action.SLOWMO_HOLD,
                Hotkeys.Action.REWIND_HOLD,
                Hotkeys.Action.EXIT_GAME,
                Hotkeys.Action.RESTART_GAME,
                Hotkeys.Action.COMPANION,
                Hotkeys.Action.MUTE,
            )

        /** Hotkey actions that are held while pressed. */
        private val HELD = setOf(Hotkeys.Action.FF_HOLD, Hotkeys.Action.SLOWMO_HOLD)
    }
}

/** Monotonic origin for the default action clock. */
private val actionClockOrigin = TimeSource.Monotonic.markNow()
