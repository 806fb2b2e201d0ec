package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester

/**
 * Returns the header's up-focus target only while the item at [index] is visible in the grid's
 * first row; otherwise returns null.
 */
internal class LibraryCollectionHeaderFocus(
    private val headerUp: () -> FocusRequester?,
    private val state: LazyGridState,
    private val index: Int,
) : () -> FocusRequester? {
    /**
     * headerUp is read on each call. If the item is off-screen, firstOrNull yields null, and null
     * == 0 is false.
     */
    override fun invoke(): FocusRequester? = headerUp()?.takeIf {
        state.layoutInfo.visibleItemsInfo.firstOrNull { item ->
            item.index == index
        }?.row == 0
    }
}
