package com.garromex.app

import androidx.compose.foundation.lazy.LazyListState

/** Snaps a list back to the top only when it isn't already there. */
internal suspend fun scrollToTopIfScrolled(state: LazyListState) {
    // Both checks matter: item 0 scrolled partway off-screen still counts as scrolled.
    if (state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset > 0) state.scrollToItem(0)
}
