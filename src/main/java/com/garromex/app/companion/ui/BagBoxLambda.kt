/*
 * Captures the density, items, bag state, selection with its callback, spacing, palette and text
 * metrics, so the content of a BoxWithConstraints can hand them, with its scope as the last
 * argument, to itemsScreenBox.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Density

private class BagBoxLambda(private val density: Density, private val items: List<*>, private val state: HgssBagState, private val selected: Int?, private val onSelect: (Int?) -> Unit, private val spacing: Float, private val palette: BagPalette, private val metrics: GbaTextMetrics) : @Composable BoxWithConstraintsScope.() -> Unit {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) = itemsScreenBox(density, items, state, selected, onSelect, spacing, palette, metrics, scope, )
}
