package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garromex.app.companion.data.TeachMove

/** One row of the teachable list: the move under its label. */
internal class DexMovesTeachItem(private val items: List<TeachMove>, private val small: GbaTextMetrics) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The row uses the move's own label, so teachable rows never show level or evolution
        // wording.
        val m = items[i]; MoveLine(m.label, m.move, small)
    }
}
