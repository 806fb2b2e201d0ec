package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Grid item span: passes the scope, the index and its item to [span]. */
class GridItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed through unchanged; an index outside items throws before span runs.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int) = span(scope, i, items[i])
}
