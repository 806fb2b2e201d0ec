/*
 * Lays out a titled list of label and value pairs in Compose, with the heading measured by m and
 * every row by small. Each pair becomes one Row whose two GbaText cells share the width by fixed
 * weights. All gaps and paddings are multiples of a metrics unit u, so the block scales with the
 * chosen text size.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind

/**
 * One labelled block — a [title] heading, then a stack of [rows], each a
 * left `label` (muted) beside its right `value`, with a divider under every
 * row but the last.
 */
@Composable
internal fun InfoRows(
    title: String,
    rows: List<Pair<String, String>>,
    compact: Boolean,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
) {
    // The gap above the title is 2 units when compact and 8 otherwise, while the gap below is
    // always 2 units.
    GbaText(
        text = title,
        color = OptionColors.value,
        shadow = OptionColors.valueShadow,
        metrics = m,
        modifier = Modifier.padding(
            top = m.u * if (compact) 2f else 8f,
            bottom = m.u * 2f,
        ),
    )
    // An empty rows list leaves only the title.
    rows.forEachIndexed { i, (label, value) ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (i < rows.lastIndex) {
                        Modifier.drawBehind {
                            drawRowDivider(OptionColors.divider, m.u.toPx(), 0f)
                        }
                    } else {
                        // For the last row the plain Modifier leaves the chain unchanged.
                        Modifier
                    },
                )
                .padding(vertical = small.u * 3f),
            horizontalArrangement = Arrangement.spacedBy(m.u * 6f),
            verticalAlignment = Alignment.Top,
        ) {
            // Weights of 0.34 and 0.66 add to one, so the label gets about a third of the width
            // left after the 6-unit gap and the value the rest.
            GbaText(
                text = label,
                color = OptionColors.muted,
                shadow = OptionColors.mutedShadow,
                metrics = small,
                modifier = Modifier.weight(0.34f),
            )
            GbaText(
                text = value,
                color = OptionColors.label,
                shadow = OptionColors.labelShadow,
                metrics = small,
                modifier = Modifier.weight(0.66f),
                3,
            )
        }
    }
}
