/*
 * Exposes captured values as a (BoxWithConstraintsScope, Composer, Int) -> Unit function, the form
 * that content with a constraints receiver takes.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.save.MonRef
import com.garromex.app.companion.data.save.SaveMon

/**
 * metrics and labelMetrics share one type, so swapping them at construction still compiles but
 * hands each one to the other's parameter.
 */
class SaveMonPageLambda26(
    val metrics: GbaTextMetrics,
    val state: PcBoxesState,
    val mon: SaveMon,
    val index: Int,
    val ref: MonRef,
    val labelMetrics: GbaTextMetrics,
    val iconLoader: MonIconLoader,
    val spriteLoader: MonSpriteLoader,
    val flag: Boolean,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    /**
     * The scope goes after the captured fields and before the composer.
     */
    override fun invoke(scope: BoxWithConstraintsScope, composer: Composer, changed: Int) { saveMonPageLambda26(metrics, state, mon, index, ref, labelMetrics, iconLoader, spriteLoader, flag, scope, composer, changed) }
}
