package com.garromex.app.companion.data

/** Type names and type chart of the current game. */
object OwnTypeChart {
    /**
     * These are volatile so other threads see newly assigned maps, and empty until set.
     */
    @Volatile var names: Map<Int, String> = emptyMap()
    @Volatile var chart: Map<Int, Int> = emptyMap()
}
