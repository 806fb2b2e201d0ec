/*
 * Bundles the data and callbacks for the suggestions list into a composable with no arguments.
 * Invoking it passes all twelve captured values, in constructor order, to suggestionsList.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.SwitchRank

/**
 * overlayMon, moves, loadError and switches may be null and are passed on unchanged. This class
 * does no null handling of its own.
 */
internal class SuggestionsScreenLambda10(
    private val items: List<Suggestion>,
    private val overlayMon: MonView?,
    private val onEnemyDead: () -> Unit,
    private val onApplyMove: () -> Unit,
    private val modifier: Modifier,
    private val moves: List<MoveView>?,
    private val loadError: String?,
    private val switches: List<SwitchRank>?,
    private val lastFieldEffects: Set<String>,
    private val textScale: Int,
    private val onSelectMove: (Int) -> Unit,
    private val demoMode: Boolean,
) : (@Composable () -> Unit){
    @Composable
    override operator fun invoke() = suggestionsList(
        items,
        overlayMon,
        onEnemyDead,
        onApplyMove,
        modifier,
        moves,
        loadError,
        switches,
        lastFieldEffects,
        textScale,
        onSelectMove,
        demoMode,
    )
}
