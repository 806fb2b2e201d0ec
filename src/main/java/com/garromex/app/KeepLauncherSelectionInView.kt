package com.garromex.app

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

/** Scrolls [state]'s ROM list so the D-pad-selected row stays in view — see
 *  [LibraryActivity.keepInView] for the decision logic. */
internal suspend fun keepLauncherSelectionInView(activity: LibraryActivity, state: LazyListState, pad: Int) =
    activity.keepInView(
        sel = activity.launcher.selected,
        items = state.layoutInfo.visibleItemsInfo.map { intArrayOf(it.index, it.offset, it.size) },
        viewportEnd = state.layoutInfo.viewportEndOffset - state.layoutInfo.afterContentPadding,
        pad = pad,
        scrollBy = { state.animateScrollBy(it) },
        snapTo = { state.scrollToItem(it) },
    )
