package com.garromex.app.companion.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

/** True on a short screen (a phone held sideways): pages tighten their gaps and icons. */
val LocalShortScreen = staticCompositionLocalOf { false }

/** True while the companion panel is short: tags and details tighten. */
val LocalShortCompanion = staticCompositionLocalOf { false }

/** True inside [KeepCaps]: text keeps its capitals in the modern look. */
val LocalKeepCaps = staticCompositionLocalOf { false }

/** Draws [content] with its text in capitals as written, also in the modern look. */
@Composable
fun KeepCaps(content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalKeepCaps provides true, content = content)

/** A group title row of a [GroupedRows] list: a header that does nothing when tapped. */
internal fun groupTitle(title: String): SettingRow = SettingRow(title, null, header = true, onClick = {})

/** The title over a group of rows; the [first] group sits closer to the top. */
@Composable
fun GroupTitleLine(title: String, m: GbaTextMetrics, first: Boolean = false) {
    val fill = OptionColors.groupTitleFill
    GbaText(
        title,
        OptionColors.groupTitleText, OptionColors.groupTitleShadow, m,
        Modifier.padding(top = m.u * if (first) 2 else 8, bottom = m.u * 2)
            .then(if (fill != null) Modifier.background(fill) else Modifier)
            .padding(horizontal = m.u * 8),
    )
}

/** The muted lead text over a page's window, in the [small] metrics. */
@Composable
fun PageHint(text: String, m: GbaTextMetrics, small: GbaTextMetrics) {
    GbaText(
        text, OptionColors.muted, OptionColors.mutedShadow, small,
        Modifier.fillMaxWidth().padding(start = m.u * 4, end = m.u * 4, bottom = m.u * 4),
        maxLines = 12,
    )
}

/** Divider along the bottom of a row: a solid bar when a body style is set,
 *  otherwise a dashed line. */
fun DrawScope.drawRowDivider(color: Color, u: Float, start: Float) {
    if (OptionColors.style != null) {
        // The bar is u thick along the bottom edge, inset by start on both sides.
        drawRect(color, Offset(start, size.height - u), Size(size.width - 2 * start, u))
        return
    }
    // The stroke is 2u wide and centred on this y, so it covers the last 2u of the row. Dashes are
    // 6u long with 2u gaps.
    val y = size.height - u
    drawLine(color, Offset(start, y), Offset(size.width - start, y), 2 * u,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6 * u, 2 * u)))
}


/**
 * A settings list: header rows ([groupTitle]) are drawn as group titles, every other row as a
 * label with its value, icon and subtitle. A tap on row i calls [onSelect] with i (the index into
 * [rows]); [selected] is the highlighted row (-1 for none) and [onSelectedChange] hears the row
 * that takes focus. [focus] goes to the selected row, or else the first row that can be tapped.
 * With a [listState] the rows are a lazy list kept in it, otherwise a column scrolled by [scroll].
 * With [header], the first group title sits at the top like a page header.
 */
@Composable
internal fun GroupedRows(
    rows: List<SettingRow>,
    m: GbaTextMetrics,
    selected: Int,
    onSelect: (Int) -> Unit,
    scroll: ScrollState = rememberScrollState(),
    focus: FocusRequester? = null,
    header: Boolean = false,
    listState: LazyListState? = null,
    labelWeight: Float = 0.58f,
    onSelectedChange: ((Int) -> Unit)? = null,
) {
    val focusRow = if (selected in rows.indices && !rows[selected].header) selected
        else rows.indexOfFirst { !it.header && it.enabled }
    val row: @Composable (Int, SettingRow) -> Unit = { i, r ->
        if (r.header) {
            GroupTitleLine(r.label, m, first = i == 0 && header)
        } else {
            // A divider runs under each row that another row of its group follows.
            val next = rows.getOrNull(i + 1)
            GroupedRow(
                r, m, i == selected, next != null && !next.header, r.labelWeight ?: labelWeight,
                if (focus != null && i == focusRow) Modifier.focusRequester(focus) else Modifier,
                onSelectedChange?.let { f -> { f(i) } },
            ) { onSelect(i) }
        }
    }
    if (listState != null) {
        LazyColumn(Modifier.fillMaxWidth(), state = listState) {
            itemsIndexed(rows) { i, r -> row(i, r) }
        }
    } else {
        Column(Modifier.fillMaxWidth().verticalScroll(scroll)) {
            rows.forEachIndexed { i, r -> row(i, r) }
        }
    }
}

/** One row of [GroupedRows]: icon, label over its subtitle, and the value at the end. */
@Composable
private fun GroupedRow(
    r: SettingRow,
    m: GbaTextMetrics,
    selected: Boolean,
    divider: Boolean,
    labelWeight: Float,
    modifier: Modifier,
    onFocus: (() -> Unit)?,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    if (onFocus != null) {
        val current by rememberUpdatedState(onFocus)
        LaunchedEffect(focused) { if (focused) current() }
    }
    val ink = if (r.enabled) OptionColors.label else OptionColors.muted
    val inkShadow = if (r.enabled) OptionColors.labelShadow else OptionColors.mutedShadow
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = m.rowHeight)
            .background(if (selected || focused) OptionColors.rowSelected else Color.Transparent)
            .drawBehind { if (divider) drawRowDivider(OptionColors.divider, m.u.toPx(), 4 * m.u.toPx()) }
            .clickable(interaction, null, enabled = r.enabled) { if (r.enabled) onClick() }
            .padding(horizontal = m.u * 8, vertical = m.u * 2),
        Arrangement.spacedBy(m.u * 4),
        Alignment.CenterVertically,
    ) {
        r.labelIcon?.invoke()
        Column(Modifier.weight(labelWeight)) {
            GbaText(r.label, ink, inkShadow, m, maxLines = 2)
            if (r.subtitle != null) {
                GbaText(r.subtitle, OptionColors.muted, OptionColors.mutedShadow, m, maxLines = 3)
            }
        }
        val value = r.value ?: r.badge
        // A slider row sets its value on the slider, its number after it.
        if (r.slider != null) GbaSlider(r.slider, m, r.enabled, Modifier.weight((1f - labelWeight).coerceAtLeast(0.1f)))
        if (value != null) {
            GbaText(
                value, OptionColors.value, OptionColors.valueShadow, m,
                if (r.slider != null) Modifier else Modifier.weight((1f - labelWeight).coerceAtLeast(0.1f)), maxLines = 2, textAlign = TextAlign.End,
            )
        }
    }
}
