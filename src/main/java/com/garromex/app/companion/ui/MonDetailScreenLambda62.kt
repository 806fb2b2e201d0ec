/*
 * Fits detailColumnContent to a four-argument callback that takes a ColumnScope, a Boolean, a
 * Composer and an Int. It prepends the six values captured here.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.MonView

internal class MonDetailScreenLambda62(
    private val view: MonView,
    private val sans: GbaTextMetrics,
    private val Mono: GbaTextMetrics,
    private val aside: Float,
    private val keyW: Float,
    private val content: Function2<Composer, Int, Unit>
) : Function4<ColumnScope, Boolean, Composer, Int, Unit> {
    /**
     * The column, expanded, composer and flags come from the caller on each call. They follow the
     * captured content, in that order.
     */
    override fun invoke(column: ColumnScope, expanded: Boolean, composer: Composer, flags: Int) {
        detailColumnContent(
            view,
            sans,
            Mono,
            aside,
            keyW,
            content,
            column,
            expanded,
            composer,
            flags
        )
    }
}
