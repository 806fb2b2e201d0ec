/*
 * Captures twenty-eight values for gbaMenuContent15 and passes them back each time it is called as
 * a function of Composer and Int, so the content can be run later with the same arguments. The
 * nullable captures (gap, slider and font) pass through as null without any check. The captured
 * `$changed` and `$changed1` are passed alongside the invocation's own Int p2 and do not replace
 * it.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.ui.theme.FontChoice

internal class GbaMenuLambda15(
    private val text: String,
    private val subtitle: String,
    private val selected: Boolean,
    private val metrics: GbaTextMetrics,
    private val modifier: Modifier,
    private val start: Float,
    private val end: Float,
    private val focused: Boolean,
    private val hint: String,
    private val onChange: (Boolean?, String?) -> Unit,
    private val gap: Dp?,
    private val caption: String,
    private val active: Boolean,
    private val value: String,
    private val onClick: Function0<Unit>,
    private val enabled: Boolean,
    private val width: Float,
    private val onSelect: (Int?, FontChoice?) -> Unit,
    private val slider: SettingSlider?,
    private val showTitle: Boolean,
    private val showBorder: Boolean,
    private val highlighted: Boolean,
    private val font: FontChoice?,
    private val onLongClick: Function0<Unit>,
    private val rows: Int,
    private val columns: Int,
    private val `$changed`: Int,
    private val `$changed1`: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // Arguments are positional and must follow gbaMenuContent15's parameter order. Neighbours
        // of the same type, such as start and end (Float) or rows and columns (Int), would still
        // compile if swapped, but would reach the wrong parameters.
        gbaMenuContent15(
    text,
    subtitle,
    selected,
    metrics,
    modifier,
    start,
    end,
    focused,
    hint,
    onChange,
    gap,
    caption,
    active,
    value,
    onClick,
    enabled,
    width,
    onSelect,
    slider,
    showTitle,
    showBorder,
    highlighted,
    font,
    onLongClick,
    rows,
    columns,
    `$changed`,
    `$changed1`,
    p1,
    p2,
)
    }
}
