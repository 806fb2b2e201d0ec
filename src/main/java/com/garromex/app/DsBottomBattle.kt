package com.garromex.app

/**
 * Decides layout flips on bottom-screen edges: the screen coming up while the companion shows
 * takes the companion away, and the screen going back down gives it back — but only when the
 * earlier flip was made here. [next] fires on edges only — same-state calls are filtered so a
 * restated screen position cannot undo a decision.
 */
class DsBottomBattle {
    private var tookIt = false // the companion was taken away by an earlier flip
    private var up = false // current screen side

    /**
     * The layout to change to, if any: false hides the companion, true brings it back, null
     * leaves the layout alone.
     */
    fun next(screenUp: Boolean, showingCompanion: Boolean): Boolean? {
        // up starts false, so a first call with screenUp false is filtered as a non-edge.
        if (screenUp == up) return null
        up = screenUp
        return when {
            screenUp && showingCompanion -> {
                tookIt = true
                false
            }
            // The screen going down without an earlier take here leaves the layout alone.
            !screenUp && tookIt -> {
                tookIt = false
                // If the companion is already showing, no change is needed, but tookIt is still
                // cleared.
                true.takeIf { !showingCompanion }
            }
            else -> null
        }
    }
}
