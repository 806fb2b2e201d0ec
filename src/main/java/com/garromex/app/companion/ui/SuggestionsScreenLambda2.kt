/*
 * Turns suggestionCard into a composable with no arguments by capturing the index, suggestion,
 * metrics and display flags at construction.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.garromex.app.companion.data.MonView

import kotlin.Pair

/**
 * rankPalette may be null here and is passed unchanged to suggestionCard.
 */
internal class SuggestionsScreenLambda2(
    private val index: Int,
    private val suggestion: Suggestion,
    private val selected: Boolean,
    private val mon: MonView?,
    private val thumb: Float,
    private val metrics: GbaTextMetrics,
    private val smallMetrics: GbaTextMetrics,
    private val modifier: Modifier,
    private val compact: Boolean,
    private val showRank: Boolean,
    private val settlePastExit: Boolean,
    private val rankPalette: Pair<Long, Long>?,
) : (@Composable () -> Unit){
    @Composable
    override operator fun invoke() = suggestionCard(
        index,
        suggestion,
        selected,
        mon,
        thumb,
        metrics,
        smallMetrics,
        modifier,
        compact,
        showRank,
        settlePastExit,
        rankPalette,
    )
}
