/*
 * Captures box state, a MonRef, two text metrics, icon and sprite loaders and a dismiss callback,
 * and forwards them all each time the Composer function runs.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.save.MonRef

class SaveMonPageLambda23(
    val state: PcBoxesState,
    val ref: MonRef,
    val metrics: GbaTextMetrics,
    val labelMetrics: GbaTextMetrics,
    val iconLoader: MonIconLoader,
    val spriteLoader: MonSpriteLoader,
    val onDismiss: () -> Unit,
    val index: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Composer and changed are appended after index.
     */
    override fun invoke(composer: Composer, changed: Int) { saveMonPageLambda23(state, ref, metrics, labelMetrics, iconLoader, spriteLoader, onDismiss, index, composer, changed) }
}
