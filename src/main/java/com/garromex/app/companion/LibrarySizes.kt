package com.garromex.app.companion

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Per-layout view sizing. `across` is the column count a strip of a given
 * width shows, at least 2 at step 0, shifted by the layout's step; steps
 * cycle per layout. Holds the persisted step map, encoded as
 * `"ordinal:step"` pairs joined by commas (e.g. `"0:1,1:2"`).
 */
object LibrarySizes {
    /** The width of one column at step 0. */
    private val ACROSS = 150.dp

    // the step per layout, backing the width cycle
    private val steps = mutableStateMapOf<LibraryLayout, Int>()

    /** The persist hook, called with the encoded steps after each change. */
    var save: ((String) -> Unit)? = null

    /** The steps a layout cycles through, in order.
     *  Empty = the layout has no width to change. */
    fun cycleOf(layout: LibraryLayout): List<Int> = when (layout) {
        LibraryLayout.LIST -> listOf(0, 1, -1)
        LibraryLayout.GRID, LibraryLayout.SPOTLIGHT -> listOf(0, 1, 2, -1)
        else -> emptyList()
    }

    fun step(layout: LibraryLayout): Int = steps[layout] ?: 0

    /** Advances the layout's step by one, wrapping. False when the
     *  layout has nothing to cycle. */
    fun cycle(layout: LibraryLayout): Boolean {
        val cycle = cycleOf(layout)
        if (cycle.isEmpty()) return false
        steps[layout] = cycle[(cycle.indexOf(step(layout)).coerceAtLeast(0) + 1) % cycle.size]
        save?.invoke(encode())
        return true
    }

    fun load(saved: String) {
        steps.clear()
        saved.split(',').forEach { part ->
            val (id, s) = part.split(':').takeIf { it.size == 2 } ?: return@forEach
            val layout = LibraryLayout.entries.getOrNull(id.trim().toIntOrNull() ?: -1) ?: return@forEach
            val value = s.trim().toIntOrNull() ?: return@forEach
            if (value in cycleOf(layout) && value != 0) steps[layout] = value
        }
    }

    fun encode(): String = steps.entries.filter { it.value != 0 }
        .sortedBy { it.key.ordinal }.joinToString(",") { "${it.key.ordinal}:${it.value}" }

    /** Columns for [width] under [layout]'s step, floored at 1. */
    fun across(width: Dp, layout: LibraryLayout): Int =
        ((width / ACROSS).roundToInt().coerceAtLeast(2) + step(layout)).coerceAtLeast(1)
}
