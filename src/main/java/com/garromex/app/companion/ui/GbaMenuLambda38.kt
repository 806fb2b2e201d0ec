/*
 * Bundles fifteen values for gbaMenuContent38: macro items, four AllowedMacro? callbacks, the
 * layout numbers columns, padding, spacing and height, an enabled flag, and three trailing Ints.
 * Invoking it with a Composer and Int passes everything on in that order.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class GbaMenuLambda38(
    private val items: List<Pair<String, AllowedMacro?>>,
    private val metrics: GbaTextMetrics,
    private val modifier: Modifier,
    private val columns: Int,
    private val padding: Float,
    private val spacing: Float,
    private val height: Float,
    private val enabled: Boolean,
    private val onA: (AllowedMacro?) -> Unit,
    private val onB: (AllowedMacro?) -> Unit,
    private val onC: (AllowedMacro?) -> Unit,
    private val onD: (AllowedMacro?) -> Unit,
    private val first: Int,
    private val second: Int,
    private val third: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // onA to onD share one type, so their order here alone decides which callback fills which
        // slot.
        gbaMenuContent38(
    items,
    metrics,
    modifier,
    columns,
    padding,
    spacing,
    height,
    enabled,
    onA,
    onB,
    onC,
    onD,
    first,
    second,
    third,
    p1,
    p2,
)
    }
}
