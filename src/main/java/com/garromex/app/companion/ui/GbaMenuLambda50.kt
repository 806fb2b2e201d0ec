/*
 * Captures fifteen values, among them columns, rows, itemWidth, itemHeight and spacing plus four
 * callbacks. It forwards them with the Composer and changed Int to gbaMenuLambda50 and returns its
 * result.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class GbaMenuLambda50(
    private val items: List<GbaOption<*>>,
    private val metrics: GbaTextMetrics,
    private val modifier: Modifier,
    private val columns: Int,
    private val itemWidth: Float,
    private val itemHeight: Float,
    private val spacing: Float,
    private val enabled: Boolean,
    private val onSelect: (value: Any?) -> Unit,
    private val onChange: (item: Int) -> Unit,
    private val onFocus: (item: Int) -> Unit,
    private val onDismiss: (item: Int) -> Unit,
    private val selectedIndex: Int,
    private val rows: Int,
    private val maxLines: Int
) : Function2<Composer, Int, Any> {
    /**
     * itemWidth, itemHeight and spacing are all Float, so a reorder would swap sizes silently.
     * selectedIndex, rows and maxLines are all Int and carry the same risk.
     */
    override operator fun invoke(composer: Composer, changed: Int) = gbaMenuLambda50(items, metrics, modifier, columns, itemWidth, itemHeight, spacing, enabled, onSelect, onChange, onFocus, onDismiss, selectedIndex, rows, maxLines, composer, changed)
}
