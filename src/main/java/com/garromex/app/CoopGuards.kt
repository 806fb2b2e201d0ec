/*
 * Tracks two sets of reasons and reduces each set to one flag. A caller switches its own reason on
 * or off, and the flag stays true until every reason in that set is off. Readers check the
 * volatile flags without taking the lock.
 */
package com.garromex.app

/**
 * Process-wide co-op flags: the reasons currently holding the co-op and
 * the reasons currently blocking states, each published as a volatile
 * boolean.
 */
object CoopGuards {
    enum class Hold { LOCK_START, LOCK_LINK, BATTLE }
    enum class StateBlock { LOCK, BATTLE }

    // Each set and the boolean derived from it are updated together
    // under this monitor.
    private val lock = Any()
    private val holds = mutableSetOf<Hold>()
    private val blocks = mutableSetOf<StateBlock>()

    /** True whenever any hold is on. */
    @Volatile var held = false
        private set

    /** True whenever any state block is on. */
    @Volatile var statesBlocked = false
        private set

    /**
     * Setting a reason that is already on, or clearing one that is off, changes nothing. For
     * example, with LOCK_START and BATTLE on, turning BATTLE off still leaves held true.
     */
    fun hold(reason: Hold, on: Boolean) = synchronized(lock) {
        if (on) holds += reason else holds -= reason
        held = holds.isNotEmpty()
    }

    fun blockStates(reason: StateBlock, on: Boolean) = synchronized(lock) {
        if (on) blocks += reason else blocks -= reason
        statesBlocked = blocks.isNotEmpty()
    }

    /** Whether [reason] is currently among the state blocks. */
    fun statesBlockedBy(reason: StateBlock) = synchronized(lock) { reason in blocks }

    /** Tells whether a battle is active; false until replaced. */
    @Volatile var battleActive: () -> Boolean = { false }

    /** Clears every hold and block. */
    fun reset() = synchronized(lock) {
        // Clears both sets and both flags under the same lock, so no hold or blockStates call runs
        // partway through a reset.
        holds.clear(); blocks.clear(); held = false; statesBlocked = false
    }
}
