/*
 * Holds the values needed to fill a detail column. When invoked inside a ColumnScope, it forwards
 * them with the Boolean flag, Composer and Int to monDetailColumnContent.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

import com.garromex.app.companion.data.MonView

class MonDetailScreenLambda29(
    private val `$view`: MonView,
    private val `$metrics`: GbaTextMetrics,
    private val `$boldMetrics`: GbaTextMetrics,
    private val `$spacing`: Float,
    private val `$padding`: Float,
    private val `$content`: Function2<Composer, Int, Unit>,
    private val `$title`: String,
) : Function4<ColumnScope, Boolean, Composer, Int, Unit> {
    override operator fun invoke(p1: ColumnScope, p2: Boolean, p3: Composer, p4: Int) {
        // The stored values come first and the four call arguments follow in the order they
        // arrive.
        monDetailColumnContent(`$view`, `$metrics`, `$boldMetrics`, `$spacing`, `$padding`, `$content`, `$title`, p1, p2, p3, p4)
    }
}
