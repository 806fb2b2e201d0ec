/*
 * Gates upward focus from a grid cell: each call asks the supplied function for a requester, then
 * scans the grid's visible items for the cell's index, so the result tracks current scrolling.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemInfo
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester

// Hands out the header's focus requester only while the item at the index is visible in the first grid row.
internal class LibraryCollectionRowZeroFocus internal constructor(
    @JvmField internal val `$headerUp`: Function0<FocusRequester?>,
    @JvmField internal val `$state`: LazyGridState,
    @JvmField internal val `$index`: Int
) : Function0<FocusRequester?> {

    override fun invoke(): FocusRequester? {
        var lazyGridItemInfo: LazyGridItemInfo?
        val requester = `$headerUp`.invoke()
        if (requester == null) {
            return null
        }
        val i = `$index`
        val it = `$state`.layoutInfo.visibleItemsInfo.iterator()
        while (true) {
            if (!it.hasNext()) {
                lazyGridItemInfo = null
                break
            }
            val next = it.next()
            if (next.index == i) {
                lazyGridItemInfo = next
                break
            }
        }
        val info = lazyGridItemInfo
        // An index that is off screen or outside row 0 yields null; with four columns, index 5
        // sits in row 1 and is refused even while visible.
        if (info == null || info.row != 0) {
            return null
        }
        return requester
    }
}
