package com.garromex.app

import com.garromex.app.companion.KeyCapture
import okio.FileSystem
import okio.Path

/**
 * The hotkey model: each [Action] is bound to a chord of device keys, kept in
 * `hotkeys.properties` in the controls folder (`ACTION=KEY+KEY`; an empty value means unbound).
 * A chord starts when its last key goes down while the others are held, and ends when one of its
 * keys is let go; both edges come out as [Event]s. Keys that are game keys are never swallowed,
 * so a chord with SELECT in it still leaves SELECT to the game until the chord takes it.
 */
class Hotkeys(
    /** Action → its chord's key names; actions without an entry are unbound. */
    val rawBindings: Map<Action, List<String>>,
) {
    enum class Action {
        SAVE_STATE, LOAD_STATE, UNDO_SAVE, UNDO_LOAD, SLOT_NEXT, SLOT_PREV,
        FF_HOLD, FF_TOGGLE, SPEED_CYCLE, SLOWMO_HOLD, REWIND_HOLD,
        EXIT_GAME, RESTART_GAME, SOFT_RESET, CLOSE_APP,
        COMPANION, QUICK_MENU, MUTE, ZOOM, TOUCH_SCREEN, DS_LAYOUT, FREE_FLIGHT,
    }

    /** One edge of an action: pressed when its chord starts, released when it ends. */
    data class Event(val action: Action, val pressed: Boolean)

    private val chords: Map<Action, Set<Int>> = rawBindings.mapNotNull { (action, names) ->
        val codes = names.mapNotNull { KeyCapture.keyCode(it) }.toSet()
        if (codes.isEmpty() || codes.size != names.size) null else action to codes
    }.toMap()

    private val boundKeys: Set<Int> = chords.values.flatten().toSet()
    private val held = mutableSetOf<Int>()
    private val active = linkedSetOf<Action>()

    /** This model with only [actions] bound. */
    fun forActions(actions: Collection<Action>): Hotkeys = Hotkeys(rawBindings.filterKeys { it in actions })

    /**
     * Feeds one key edge. Returns true when the key is consumed: a bound key that is not a game
     * key never reaches the game.
     */
    fun gameKey(code: Int, down: Boolean, input: GbaInput, emit: (Event) -> Unit): Boolean {
        if (down) {
            held.add(code)
            // The largest chord first, so SELECT+L wins over a lone L bound elsewhere.
            for ((action, keys) in chords.entries.sortedByDescending { it.value.size }) {
                if (action in active || code !in keys || !held.containsAll(keys)) continue
                if (active.any { chords.getValue(it).containsAll(keys) }) continue
                active.add(action)
                emit(Event(action, true))
            }
        } else {
            held.remove(code)
            val ended = active.filter { code in chords.getValue(it) }
            active.removeAll(ended.toSet())
            ended.forEach { emit(Event(it, false)) }
        }
        return code in boundKeys && code !in input.keyBits
    }

    /** Keys held back from the game until a chord is ruled out; this model holds none back. */
    fun letThrough(): List<Int> = emptyList()

    fun activeChordSnapshot(): Set<Action> = active.toSet()

    /** The keys of the chords that started since [before]. */
    fun newlyActivatedKeys(before: Set<Action>): Set<Int> =
        active.filter { it !in before }.flatMap { chords.getValue(it) }.toSet()

    fun isInActiveChord(code: Int): Boolean = active.any { code in chords.getValue(it) }

    /** Ends every running chord; returns their release events. */
    fun releaseAll(): List<Event> {
        val out = active.map { Event(it, false) }
        active.clear()
        held.clear()
        return out
    }

    companion object {
        const val FILE = "hotkeys.properties"

        /** True on a pad without clickable sticks: no default is bound to L3/R3. */
        @Volatile
        var noStickClicks = false

        private fun defaults(): Map<Action, List<String>> = buildMap {
            put(Action.SAVE_STATE, listOf("BUTTON_SELECT", "BUTTON_R1"))
            put(Action.LOAD_STATE, listOf("BUTTON_SELECT", "BUTTON_L1"))
            put(Action.FF_HOLD, listOf("BUTTON_R2"))
            put(Action.REWIND_HOLD, listOf("BUTTON_L2"))
            put(Action.QUICK_MENU, listOf("BUTTON_SELECT", "BUTTON_START"))
            if (!noStickClicks) {
                put(Action.COMPANION, listOf("BUTTON_THUMBR"))
                put(Action.FF_TOGGLE, listOf("BUTTON_THUMBL"))
            }
        }

        private fun file(dir: Path) = dir / FILE

        /** The stored bindings over the defaults. */
        fun load(dir: Path): Hotkeys {
            val stored = runCatching {
                val fs = FileSystem.SYSTEM
                if (!fs.exists(file(dir))) emptyMap()
                else fs.read(file(dir)) { readUtf8() }.lines().mapNotNull { line ->
                    val name = line.substringBefore('=', "").trim()
                    val action = Action.entries.firstOrNull { it.name == name } ?: return@mapNotNull null
                    action to line.substringAfter('=').split('+').map { it.trim() }.filter { it.isNotEmpty() }
                }.toMap()
            }.getOrDefault(emptyMap())
            return Hotkeys((defaults() + stored).filterValues { it.isNotEmpty() })
        }

        private fun save(dir: Path, bindings: Map<Action, List<String>>): Boolean = runCatching {
            FileSystem.SYSTEM.createDirectories(dir)
            FileSystem.SYSTEM.write(file(dir)) {
                for (action in Action.entries) writeUtf8("${action.name}=${bindings[action].orEmpty().joinToString("+")}\n")
            }
            true
        }.getOrDefault(false)

        /** Binds [action] to the chord [keys]; the actions in [takeFrom] that had that chord lose it. */
        fun setBindingNamed(dir: Path, action: Action, keys: List<String>, takeFrom: List<Action>): Boolean {
            val current = load(dir).rawBindings.toMutableMap()
            for (other in takeFrom) if (current[other]?.toSet() == keys.toSet()) current.remove(other)
            current[action] = keys
            return save(dir, current)
        }

        fun clearBinding(dir: Path, action: Action): Boolean =
            save(dir, load(dir).rawBindings - action)

        fun resetBindings(dir: Path) {
            runCatching { FileSystem.SYSTEM.delete(file(dir)) }
        }
    }
}
