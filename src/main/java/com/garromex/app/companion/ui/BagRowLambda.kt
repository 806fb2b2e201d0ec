/*
 * Renders one bag row by forwarding its text, palette, metrics, selection and focus flags, top and
 * bottom values, click callback and extra flags to itemsScreenRow.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable

private class BagRowLambda(private val text: String, private val palette: BagPalette, private val metrics: GbaTextMetrics, private val selected: Boolean, private val focused: Boolean, private val top: Float, private val bottom: Float, private val onClick: () -> Unit, private val extraFlags: Int) : @Composable () -> Unit {
    @Composable
    override fun invoke() = itemsScreenRow(text, palette, metrics, selected, focused, top, bottom, onClick, extraFlags, )
}
