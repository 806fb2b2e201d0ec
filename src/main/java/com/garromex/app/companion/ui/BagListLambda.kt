/*
 * Bundles the nineteen arguments of itemsScreenList into one parameterless composable, so the list
 * content can be stored and invoked later; each call forwards every field in declaration order.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable

private class BagListLambda(private val items: List<*>, private val selected: Int?, private val onSelect: (Int?) -> Unit, private val labels: List<String>, private val tags: List<String>, private val title: String, private val subtitle: String?, private val flags: Set<Int>, private val onChange: (Int?) -> Unit, private val palette: BagPalette, private val metrics: GbaTextMetrics, private val hint: String, private val onConfirm: () -> Unit, private val onCancel: () -> Unit, private val spacing: Float, private val state: HgssBagState, private val content: (item: Any?, isSelected: Boolean) -> Unit, private val columns: Int, private val rows: Int) : @Composable () -> Unit {
    /**
     * The values are fixed when the object is built, so a change in the caller needs a new
     * instance to reach itemsScreenList.
     */
    @Composable
    override fun invoke() = itemsScreenList(items, selected, onSelect, labels, tags, title, subtitle, flags, onChange, palette, metrics, hint, onConfirm, onCancel, spacing, state, content, columns, rows, )
}
