/*
 * Wraps one SaveMon with its index, loaders, metrics and box state as a (Composer, Int) -> Unit
 * function that forwards them on each call.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.save.SaveMon

class SaveMonPageLambda36(
    val metrics: GbaTextMetrics,
    val mon: SaveMon,
    val index: Int,
    val iconLoader: MonIconLoader,
    val spriteLoader: MonSpriteLoader,
    val state: PcBoxesState,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) { saveMonPageLambda36(metrics, mon, index, iconLoader, spriteLoader, state, composer, changed) }
}
