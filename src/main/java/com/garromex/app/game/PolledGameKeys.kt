package com.garromex.app.game

import com.garromex.app.GbaInput
import com.garromex.app.Hotkeys
import com.garromex.app.companion.KeyCapture

/**
 * Polled key delivery: each sample of held key codes is diffed against the
 * previous one, and the resulting releases and presses are handed to the key
 * capture, the game input and the hotkey model.
 */
class PolledGameKeys(val capture: KeyCapture = KeyCapture()) {
    val input = GbaInput()

    /** The chord model; null while no hotkeys are installed. */
    private var hotkeys: Hotkeys? = null
    private var previous: Set<Int> = emptySet()
    var onHotkey: (Hotkeys.Event) -> Unit = {}
    private var epoch = 0

    /** Held keys that must not be pressed into the game until they have been
     *  released. Filled by [quarantine] and by samples taken while blocked or
     *  while the capture is active. */
    private val suppressed = mutableSetOf<Int>()

    /** Game keys that were released because a chord took them over. They are
     *  pressed again once no active chord holds them, as long as they are still
     *  held and not suppressed. */
    private val withdrawnForChord = mutableSetOf<Int>()

    /** Installs [model] after quarantining the keys currently [held]. */
    fun setHotkeys(model: Hotkeys?, held: Set<Int>) {
        // Quarantining first sends the old model's release events. Keys already down cannot start
        // the new model's chords until released.
        quarantine(held)
        hotkeys = model
    }

    /** Presses the keys the hotkey model lets through to the game. */
    fun letThrough() {
        (hotkeys?.letThrough() ?: emptyList()).forEach { input.onKey(it, true) }
    }

    /** Treats every key in [held] as already seen and suppressed, and releases
     *  all game and hotkey state. Bumping the epoch drops the hotkey callbacks
     *  and the rest of any poll still running from an older sample. */
    fun quarantine(held: Set<Int>) {
        epoch++
        previous = held.toSet()
        suppressed.addAll(held)
        withdrawnForChord.clear()
        input.releaseAll()
        hotkeys?.releaseAll()?.forEach(onHotkey)
    }

    /**
     * Applies a new sample of [held] key codes. While [blocked] or while the
     * capture is active, new presses do not reach the game and every held key
     * stays suppressed until it is released. Releases are still delivered.
     */
    fun poll(held: Set<Int>, blocked: Boolean) {
        // An unchanged sample does nothing. A change of blocked, of the capture or of a chord only
        // takes effect with the next sample that differs.
        if (held == previous) return
        val before = previous
        // A copy, so later changes to the caller's set cannot move the baseline.
        previous = held.toSet()
        // Keys that are no longer held drop out of both sets.
        suppressed.retainAll(held)
        withdrawnForChord.retainAll(held)
        if (blocked || capture.active) {
            suppressed.addAll(held)
            withdrawnForChord.clear()
        }
        // Capture and hotkey callbacks may call quarantine, which bumps the epoch. After that the
        // rest of this sample is stale, and previous has already been replaced.
        val before_epoch = epoch
        // Releases first; the capture gets the first look at each edge.
        for (key in before) {
            if (key !in held) {
                if (!capture.onKey(key, false)) {
                    input.onKey(key, false)
                    hotkeys?.gameKey(key, false, input) {
                        if (this.epoch == before_epoch) onHotkey(it)
                    }
                }
                if (epoch != before_epoch) return
            }
        }

        // `graceful` carries every new press that survived capture, blocking
        // and suppression.
        val graceful = mutableListOf<Int>()
        for (key in held) {
            if (key !in before) {
                // The capture sees every new press, even blocked or suppressed ones.
                if (!capture.onKey(key, true) && !blocked && key !in suppressed) graceful.add(key)
                if (epoch != before_epoch) return
            }
        }
        // Local copy: the same model serves this whole pass even if a callback installs another.
        val hotkeys = this@PolledGameKeys.hotkeys
        if (graceful.isNotEmpty()) {
            if (hotkeys == null) {
                for (key in graceful) input.onKey(key, true)
            } else {
                // Game keys that were already pressed before this sample.
                val gameKeyHeldAtStart = mutableSetOf<Int>()
                // Read before any press from this sample reaches the game, so only earlier game
                // presses count.
                for (key in held) if (input.isKeyHeld(key)) gameKeyHeldAtStart.add(key)

                // Taken before the presses are fed, so newlyActivatedKeys reports only chords
                // started by this sample.
                val chordBefore = hotkeys.activeChordSnapshot()
                // Presses the hotkey model did not consume.
                val candidates = mutableListOf<Int>()
                for (key in graceful) {
                    val consumed = hotkeys.gameKey(key, true, input) {
                        if (this.epoch == before_epoch) onHotkey(it)
                    }
                    if (epoch != before_epoch) return
                    if (!consumed) candidates.add(key)
                }

                // Keys taken over by chords that became active in this sample
                // leave the game; those held before the sample are re-pressed
                // later from withdrawnForChord.
                val seized = hotkeys.newlyActivatedKeys(chordBefore)
                for (key in seized) if (input.isKeyHeld(key)) {
                    input.onKey(key, false)
                    // Keys first pressed in this sample are only released and are never
                    // re-pressed.
                    if (key in gameKeyHeldAtStart) withdrawnForChord.add(key)
                }

                // Deliver the remaining presses that no active chord owns.
                var delivered = false
                for (key in candidates) {
                    if (key !in seized && !hotkeys.isInActiveChord(key) && input.onKey(key, true)) {
                        delivered = true
                    }
                }
                // Let-through keys are pressed only if some candidate reached the game, and never
                // while a chord owns them.
                if (delivered) hotkeys.letThrough().forEach {
                    if (it !in seized && !hotkeys.isInActiveChord(it))
                        input.onKey(it, true)
                }
            }
        }
        // Re-press withdrawn keys whose chord has let go; keys still owned by an
        // active chord wait for a later sample.
        if (withdrawnForChord.isNotEmpty() && !blocked && !capture.active) {
            val it = withdrawnForChord.iterator()
            while (it.hasNext()) {
                val key = it.next()
                if (key !in held || key in suppressed) {
                    it.remove()
                    continue
                }
                // Stays in the set and is retried on the next differing sample.
                if (hotkeys?.isInActiveChord(key) == true) {
                    continue
                }
                it.remove()
                input.onKey(key, true)
            }
        }
    }
}
