/*
 * Adapts suggestionsColumn to a composable that takes a ColumnScope and a selected flag, so it can
 * serve as column content.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.SwitchRank

class SuggestionsScreenLambda5(
    private val moves: List<MoveView>?,
    private val switches: List<SwitchRank>?,
    private val activePlayer: MonView?,
    private val thumb: Float,
    private val metrics: GbaTextMetrics,
    private val smallMetrics: GbaTextMetrics,
    private val demoMode: Boolean,
) : @Composable (ColumnScope, Boolean) -> Unit{
    /**
     * The caller's scope and selected flag come after the seven captured values, matching the
     * argument order of suggestionsColumn.
     */
    @Composable
    override operator fun invoke(scope: ColumnScope, selected: Boolean) = suggestionsColumn(
        moves,
        switches,
        activePlayer,
        thumb,
        metrics,
        smallMetrics,
        demoMode,
        scope,
        selected,
    )
}
