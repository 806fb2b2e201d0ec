/*
 * Passes the grid's visible items and usable viewport end to keepInView, which scrolls by calling
 * scrollToItem.
 */
package com.garromex.app

import androidx.compose.foundation.lazy.grid.LazyGridState

// Keeps the selected launcher entry visible in the grid.
internal suspend fun LibraryActivity.keepSelectedInView(state: LazyGridState, anchor: Int) =
    keepInView(
        launcher.selected,
        state.layoutInfo.visibleItemsInfo.map {
            // Each visible item becomes index, top offset and height, in pixels.
            intArrayOf(it.index, it.offset.y, it.size.height)
        },
        state.layoutInfo.viewportEndOffset - state.layoutInfo.afterContentPadding,
        anchor,
        state.keepInViewEdge(),
    ) { state.scrollToItem(it) }
