/*
 * Binds stat pairs, layout numbers, flags and two text metrics for battleFocusStats, producing an
 * object called with a Composer and an Int.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

import com.garromex.app.companion.data.MonView

internal class BattleFocusStats(
    private val stats: List<Pair<String, Int>>,
    private val scale: Float,
    private val bold: Boolean,
    private val textMetrics: GbaTextMetrics,
    private val mon: MonView,
    private val offset: Float,
    private val enabled: Boolean,
    private val count: Int,
    private val labelMetrics: GbaTextMetrics,
    private val visible: Boolean
) : Function2<Composer, Int, Unit> {
    /**
     * scale, offset and count are forwarded as given; bold, enabled and visible are three Booleans
     * passed by position, so their order must match battleFocusStats.
     */
    override fun invoke(`$composer`: Composer, `$force`: Int) = battleFocusStats(this.stats, this.scale, this.bold, this.textMetrics, this.mon, this.offset, this.enabled, this.count, this.labelMetrics, this.visible, `$composer`, `$force`)
}
