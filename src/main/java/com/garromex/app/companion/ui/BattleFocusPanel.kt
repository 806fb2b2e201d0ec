/*
 * Holds the inputs for battleFocusPanel, including two MutableState objects, and passes them into
 * that function whenever it is invoked with a Composer and an Int.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables

class BattleFocusPanel(
    private val mon: MonView,
    private val target: MonView?,
    private val opponent: MonView?,
    private val metrics: GbaTextMetrics,
    private val expanded: MutableState<Boolean>,
    private val label: String,
    private val index: Int?,
    private val items: List<*>,
    private val flag: Boolean,
    private val tables: PokedexTables,
    private val subMetrics: GbaTextMetrics,
    private val selected: MutableState<*>,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // expanded and selected are held by reference, so a write the called function makes to
        // them is seen by every holder of the same state. target, opponent and index may be null
        // and are passed on unchecked.
        battleFocusPanel(
            mon,
            target,
            opponent,
            metrics,
            expanded,
            label,
            index,
            items,
            flag,
            tables,
            subMetrics,
            selected,
            composer,
            changed,
        )
    }
}
