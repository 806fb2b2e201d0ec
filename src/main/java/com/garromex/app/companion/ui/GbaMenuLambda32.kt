/*
 * Keeps twenty-one values for gbaMenuContent32, among them a list of macro items, a list of
 * String-to-action pairs, and bounds for width and spacing. Each time it is invoked, it supplies
 * them together with the Composer and Int it receives.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal class GbaMenuLambda32(
    private val text: String,
    private val metrics: GbaTextMetrics,
    private val onClick: Function0<Unit>,
    private val modifier: Modifier,
    private val icon: ImageVector?,
    private val selected: Boolean,
    private val enabled: Boolean,
    private val label: String,
    private val items: List<Pair<String, AllowedMacro?>>,
    private val tint: Color?,
    private val pair: Pair<Boolean, String?>,
    private val options: List<Pair<String, Function0<Unit>>>,
    private val minWidth: Int,
    private val maxWidth: Int,
    private val wrap: Boolean,
    private val dim: Boolean,
    private val hint: String?,
    private val padding: Int,
    private val spacing: Int,
    private val rows: Int,
    private val columns: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // minWidth, maxWidth, padding, spacing, rows and columns are all Int, so reordering any
        // two of them here compiles but swaps their meaning. p1 and p2 always go last.
        gbaMenuContent32(
    text,
    metrics,
    onClick,
    modifier,
    icon,
    selected,
    enabled,
    label,
    items,
    tint,
    pair,
    options,
    minWidth,
    maxWidth,
    wrap,
    dim,
    hint,
    padding,
    spacing,
    rows,
    columns,
    p1,
    p2,
)
    }
}
