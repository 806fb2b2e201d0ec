/*
 * Bundles a library game, two text metrics, a label, a column slot, four Boolean flags and a
 * shared selection state into one callable, and forwards all of them to libraryScreenContent16,
 * together with the Composer and change flags, on each invocation.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

class LibraryScreenLambda16(
    private val game: LibraryGame,
    private val metrics: GbaTextMetrics,
    private val isActive: Boolean,
    private val label: String,
    private val detailMetrics: GbaTextMetrics,
    private val content: @Composable ColumnScope.() -> Unit,
    private val isFocused: Boolean,
    private val isEnabled: Boolean,
    private val isVisible: Boolean,
    private val selected: MutableState<Boolean?>,
) : Function2<Composer, Int, Unit> {
    /**
     * selected is passed as the MutableState object itself rather than its current value, so
     * writes made through it are seen by every holder of that same state.
     */
    override fun invoke(composer: Composer, changed: Int) {
        libraryScreenContent16(game,metrics,isActive,label,detailMetrics,content,isFocused,isEnabled,isVisible,selected,composer,changed)
    }
}
