package com.garromex.app

import androidx.compose.foundation.lazy.grid.LazyGridState

/** Snaps a grid back to its top only when it isn't already there. */
internal suspend fun scrollGridToTopIfScrolled(state: LazyGridState) {
    // Both checks matter: item 0 scrolled partway off-screen still counts as scrolled.
    if (state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset > 0) state.scrollToItem(0)
}
