package com.garromex.app.companion.ui

import com.garromex.app.companion.QuickAction
import com.garromex.app.companion.data.FlyTargets

/**
 * One-tap in-game actions. Everything except [offered] and [run] has a no-op default.
 */
interface QuickActions {
    /** Whether [action] can be run right now. */
    fun offered(action: QuickAction): Boolean

    /**
     * Has no default, so every implementation must supply it; [offered] reports whether the action
     * is currently available.
     */
    fun run(action: QuickAction)

    /** Flash state, or null if unknown. */
    fun flashDark(): Boolean? = null

    /** Fly to the map section [mapsec], using [targets]. */
    fun flyTo(mapsec: Int, targets: FlyTargets) {}

    /**
     * Defaults to false, as do [riding] and [turbo], when an implementation does not override
     * them.
     */
    fun flying(): Boolean = false

    fun riding(): Boolean = false

    fun turbo(): Boolean = false

    /** Wild encounter rate; defaults to 100. */
    fun wildEncounters(): Int = 100

    /** Use the repel item [itemId]. */
    fun repel(itemId: Int) {}

    /** Steps left on the current Repel. */
    fun repelSteps(): Int = 0
}
