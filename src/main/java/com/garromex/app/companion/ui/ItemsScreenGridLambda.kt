/*
 * A parameterless composable that carries the items, modifier, item use, notice, selection with
 * its five-argument callback, counts, labels, tags, and layout flags and sizes, and passes them
 * unchanged to itemsScreenGrid.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garromex.app.companion.ItemUse

/**
 * Its fields match ItemsScreenColumnLambda one for one, so either layout can be built from the
 * same values.
 */
private class ItemsScreenGridLambda(private val items: List<*>, private val modifier: Modifier, private val itemUse: ItemUse?, private val notice: ItemNotice?, private val selectedIndex: Int?, private val onSelect: (Any?, Any?, Any?, Any?, Any?) -> Unit, private val counts: Map<String, Int>, private val labels: List<String>, private val enabled: Boolean?, private val tags: List<String>, private val compact: Boolean, private val expanded: Boolean, private val columns: Int, private val rows: Int, private val spacing: Int) : @Composable () -> Unit {
    @Composable
    override fun invoke() = itemsScreenGrid(items, modifier, itemUse, notice, selectedIndex, onSelect, counts, labels, enabled, tags, compact, expanded, columns, rows, spacing, )
}
