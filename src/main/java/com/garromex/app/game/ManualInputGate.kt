package com.garromex.app.game

/**
 * Arbitrates the manual keypad input fed to the core.
 *
 * Any [Owner] can block input; keys held while blocked stay suppressed
 * until they are released. After [quarantineUntilNeutral], input stays
 * blocked until a neutral frame is seen.
 */
class ManualInputGate {
    // Keys suppressed until released.
    private var suppressed = 0

    /** Owners that can block the core's input. */
    enum class Owner { COMPANION, EDITOR, BINDING, BACKGROUND }
    private val owners = mutableSetOf<Owner>()

    /** True while any owner blocks the core. */
    val blocked: Boolean get() = owners.isNotEmpty()

    fun blockedExcept(owner: Owner): Boolean =
        owners.any { it != owner }

    var awaitingNeutral = false
        private set

    /** Block input until the next neutral frame. */
    fun quarantineUntilNeutral() {
        awaitingNeutral = true
    }

    /** Block/unblock [owner]. [held] (the current pad) is suppressed so a
     *  combo already held at the change is masked until released. */
    fun setBlocked(owner: Owner, on: Boolean, held: Int) {
        val was = blocked
        if (on) owners.add(owner) else owners.remove(owner)
        // Keys held at any change that starts, ends or extends a block are suppressed.
        if (was || blocked) { suppressed = suppressed or held }
    }

    /**
     * Filter one frame of [held] keys. Returns the keys to pass to the
     * core: nothing while blocked or awaiting neutral, otherwise [held]
     * minus the keys still suppressed.
     */
    fun filter(held: Int, neutral: Boolean = held == 0): Int {
        // Released keys leave the suppression mask.
        suppressed = suppressed and held
        // Drop is the suppression left after releases. Example: A suppressed and A still held
        // gives drop = A, so A is withheld.
        val drop = suppressed
        if (awaitingNeutral) {
            if (!neutral) {
                // Keys held during quarantine are suppressed too, so they must be released before
                // they reach the core.
                suppressed = drop or held
                return 0
            }
            awaitingNeutral = false
        }
        if (blocked) {
            suppressed = drop or held // also mask this frame's combo
            return 0
        }
        // Example: held = A|B, drop = A returns B.
        return held and drop.inv()
    }
}
