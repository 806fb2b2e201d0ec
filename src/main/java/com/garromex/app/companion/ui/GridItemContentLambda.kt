/*
 * Renders one lazy-grid cell: it fetches the entry at index i and hands it to the item composable,
 * together with a lambda that runs the gridHeaderUp lookup for that index only when called.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

/** Grid item content: draws [item] with a remembered lookup of the focus target above it. */
class GridItemContentLambda(
    private val items: List<Any?>,
    private val item: @Composable (Any?, () -> FocusRequester?) -> Unit,
    private val headerUp: () -> FocusRequester,
    private val state: LazyGridState,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val game = items[i]
        // Keying remember on headerUp, state and i keeps one lambda instance across recompositions
        // until any of the three changes.
        val requester = remember(headerUp, state, i) { { gridHeaderUp(headerUp, state, i) } }
        item(game, requester)
    }
}
