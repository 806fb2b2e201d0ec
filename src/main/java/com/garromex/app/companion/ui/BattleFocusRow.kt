/*
 * Captures the layout settings for one row and forwards them, with the composer and Int, to
 * battleFocusRow on each call.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.MonView

class BattleFocusRow(
    private val items: List<*>,
    private val padding: Float,
    private val flag: Boolean,
    private val metrics: GbaTextMetrics,
    private val mon: MonView,
    private val spacing: Float,
    private val enabled: Boolean,
    private val index: Int,
    private val subMetrics: GbaTextMetrics,
    private val compact: Boolean,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // padding and spacing are both Float, and flag, enabled and compact are all Boolean. Only
        // their position keeps them apart in this call.
        battleFocusRow(
            items,
            padding,
            flag,
            metrics,
            mon,
            spacing,
            enabled,
            index,
            subMetrics,
            compact,
            composer,
            changed,
        )
    }
}
