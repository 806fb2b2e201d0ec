/*
 * A composable function object that stores the header text, selection and focus flags, top and
 * bottom values and a click callback, and renders them through itemsScreenHeader.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable

private class BagHeaderLambda(private val metrics: GbaTextMetrics, private val selected: Boolean, private val palette: BagPalette, private val top: Float, private val bottom: Float, private val onClick: () -> Unit, private val focused: Boolean, private val text: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() = itemsScreenHeader(metrics, selected, palette, top, bottom, onClick, focused, text, )
}
