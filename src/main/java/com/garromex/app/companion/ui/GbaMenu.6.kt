package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppFonts

/** Metrics for subtitle text: 80% of the given metrics, independent of the user font size. */
@Composable
fun subtitleMetrics(m: GbaTextMetrics): GbaTextMetrics {
    val chrome: Float = 0.80f
    val s = AppFonts.currentSize.factor
    // In dense mode the subtitle never drops below one pixel.
    val dense = LocalDenseText.current
    return rememberGbaTextMetrics(
        fontDp = if (dense) {
            // The floor of 1 applies before the division by s. With fontPixel 5 and px 4, 5 × 0.8
            // / 4 = 1.0 stays; with fontPixel 2, 0.4 becomes 1.
            maxOf(1f, m.fontPixel * chrome / m.px) / s
        } else {
            m.fontPixel * chrome / m.px / s
        },
        compact = false,
    )
}

/** Small tag box shown next to an option. */
@Composable
fun OptionBadge(
    text: String,
    m: GbaTextMetrics,
    modifier: Modifier = Modifier,
    color: Color = OptionColors.value,
    shadow: Color = if (OptionColors.gen1) Color.Transparent else TAG_SHADOW,
) {
    KeepCaps {
        GameTagBox(
            text = tr(text),
            accentBar = color,
            fontSizeSp = m.px,
            modifier = modifier,
            textColor = OptionColors.badgeText,
            shadowColor = shadow,
        )
    }
}

@Composable
fun OptionRows(
    rows: List<Triple<String, String?, () -> Unit>>,
    m: GbaTextMetrics,
    modifier: Modifier = Modifier,
    selectedIndex: Int = -1,
    // Rows share the available height, never shorter than maxRowHeight and
    // never taller than the larger of minRowHeight and maxRowHeight.
    maxRowHeight: Dp = m.rowHeight * 1.20f,
    minRowHeight: Dp = m.lineHeight * 2.4f,
    labelWeight: Float = 0.58f,
    showCursor: Boolean = true,
    optionTag: (Int) -> String? = { null },
    optionTagEnabled: (Int) -> Boolean = { true },
    optionValue: (Int) -> String? = { null },
    onFocus: ((Int) -> Unit)? = null,
) = BoxWithConstraints(modifier = modifier) {
    // Dividing by rows.size is guarded by isNotEmpty, so an empty list never divides by zero.
    // coerceAtLeast keeps the upper bound at or above maxRowHeight, so coerceIn never gets an
    // inverted range. For example, with 300dp over 5 rows, 60dp clamps to 40dp when the bounds are
    // 24dp and 40dp.
    val rowHeight = if (rows.isNotEmpty() && maxHeight != Dp.Infinity) {
        (maxHeight / rows.size).coerceIn(maxRowHeight, minRowHeight.coerceAtLeast(maxRowHeight))
    } else {
        // Unbounded parent (measuring into an infinite height): fall back to
        // the original glyph-derived row height.
        maxRowHeight
    }
    // The rows scroll when they don't fit.
    val optionScroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(optionScroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        rows.forEachIndexed { index, (main, sub, action) ->
            val focused = index == selectedIndex
            OptionLine(
                text = main,
                subText = sub,
                selected = focused,
                metrics = m,
                modifier = Modifier.focusStart(focused),
                rowHeight = rowHeight,
                labelWeight = labelWeight,
                divider = showCursor && index < rows.lastIndex,
                value = optionValue(index),
                tag = optionTag(index),
                tagEnabled = optionTagEnabled(index),
                onFocus = onFocus?.let { f -> { f(index) } },
                zebra = index % 2 == 1,
                onClick = action,
            )
        }
    }
}
