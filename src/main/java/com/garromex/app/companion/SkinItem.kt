package com.garromex.app.companion

/** One drawable (and touchable) piece of a skin, in mapping px. */
data class SkinItem(
    val frame: SkinRect,
    val edges: SkinEdges,
    val buttons: Set<TouchButton> = emptySet(),
    val dirs: Int = 0, // direction bits lit when touched
    val dpad: Boolean = false, // hit-test d-pad directions from the touch position
)
