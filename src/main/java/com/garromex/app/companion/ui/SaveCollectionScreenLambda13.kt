/*
 * Captures one SaveMon with its SaveCollection.Item, size, state and three callbacks, and exposes
 * them as a (Composer, Int) -> Unit function.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.save.SaveCollection
import com.garromex.app.companion.data.save.SaveMon

class SaveCollectionScreenLambda13(
    val mon: SaveMon,
    val metrics: GbaTextMetrics,
    val labels: List<MonSummaryLabels>,
    val item: SaveCollection.Item,
    val size: Float,
    val state: CollectionState,
    val onClick: (String) -> Unit,
    val onHold: (String) -> Unit,
    val onDrop: (PcBoxesState.DragSource) -> Unit,
) : Function2<Composer, Int, Unit> {
    /**
     * Each call passes the same captured values in field order, followed by the composer and
     * changed value it receives.
     */
    override fun invoke(composer: Composer, changed: Int) { saveCollectionScreenLambda13(mon, metrics, labels, item, size, state, onClick, onHold, onDrop, composer, changed) }
}
