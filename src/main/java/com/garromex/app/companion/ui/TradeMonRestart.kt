/*
 * Holds every argument of one trade screen entry, so the entry can be run again as a (Composer,
 * Int) -> Unit function that needs only a composer and flags.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.garromex.app.companion.data.save.MonRef
import com.garromex.app.companion.data.save.MonSave

/** Recomposition restart for a trade screen entry: runs it again with the captured arguments. */
class TradeMonRestart(
    val save: MonSave,
    val text: String,
    val position: Int,
    val onAction: Function1<*, *>,
    val ref: MonRef,
    val onRefAction: Function1<*, *>,
    val count: Int,
    val textMetrics: GbaTextMetrics,
    val labelMetrics: GbaTextMetrics,
    val icons: MonIconLoader,
    val modifier: Modifier,
    val enabled: Boolean,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {
    /**
     * Passes the captured values in constructor order, then the composer and flags given at call
     * time; changed and defaults stay as captured, separate from flags.
     */
    override fun invoke(composer: Composer, flags: Int) = restartTradeMon(
        save, text, position, onAction, ref, onRefAction, count, textMetrics, labelMetrics, icons,
        modifier, enabled, changed, defaults, composer, flags,
    )
}
