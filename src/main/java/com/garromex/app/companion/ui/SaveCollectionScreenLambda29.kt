/*
 * Carries collection items, labels, size, text metrics and callbacks into a function on a
 * LazyGridScope receiver, the form that lazy grid content builders take.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import com.garromex.app.companion.data.save.SaveCollection

class SaveCollectionScreenLambda29(
    val items: List<SaveCollection.Item>,
    val labels: List<MonSummaryLabels>,
    val onSelect: (String) -> Unit,
    val enabled: Boolean,
    val size: Float,
    val onOpen: (String) -> Unit,
    val metrics: GbaTextMetrics,
    val labelMetrics: GbaTextMetrics,
) : Function1<LazyGridScope, Unit> {
    /**
     * The grid scope goes last, after every captured field.
     */
    override fun invoke(scope: LazyGridScope) { saveCollectionScreenLambda29(items, labels, onSelect, enabled, size, onOpen, metrics, labelMetrics, scope) }
}
