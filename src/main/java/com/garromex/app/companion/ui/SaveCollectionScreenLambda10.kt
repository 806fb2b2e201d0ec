/*
 * Holds a fixed set of collection values and exposes them as a (Composer, Int) -> Unit function,
 * so a composable block can be passed around as an object.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.save.SaveCollection

class SaveCollectionScreenLambda10(
    val items: List<SaveCollection.Item>,
    val metrics: GbaTextMetrics,
    val labels: List<MonSummaryLabels>,
    val state: CollectionState,
    val labelMetrics: GbaTextMetrics,
    val onSelect: (String) -> Unit,
    val itemSize: Float,
) : Function2<Composer, Int, Unit> {
    /**
     * Forwards the fields in declaration order, then composer and changed untouched.
     */
    override fun invoke(composer: Composer, changed: Int) { saveCollectionScreenLambda10(items, metrics, labels, state, labelMetrics, onSelect, itemSize, composer, changed) }
}
