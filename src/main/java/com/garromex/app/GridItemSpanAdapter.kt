/*
 * Adapts a span function that also needs the file into the grid's (scope, index) span callback.
 * The file is looked up in items by the same index.
 */
package com.garromex.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import java.io.File

private class GridItemSpanAdapter(
    private val span: (LazyGridItemSpanScope, Int, File) -> GridItemSpan,
    private val items: List<File>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
