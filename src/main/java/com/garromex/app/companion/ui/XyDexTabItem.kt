/*
 * Draws one lazy-list row of the dex, picked by its index into the shared row list. Seen rows can
 * be tapped to set ui.open to their species. Unseen rows hide the icon and type badges and show a
 * placeholder name. The sort column reads the stat index held in ui.sort.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** One dex row: number | icon | name | type badges (when seen) |
    sort stat | caught icon. */
internal class XyDexTabItem(
    private val items: List<XyDexRow>,
    private val metrics: GbaTextMetrics,
    private val ui: XyDexUiState,
    private val unit: Dp,
    private val smallMetrics: GbaTextMetrics,
) {
    /**
     * Called once per lazy-list index; the index must lie within items or the lookup throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val row = items[index]
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(metrics.rowHeight)
                    .background(
                        when {
                            // Odd indices get a translucent selected tint and even ones stay
                            // clear, so rows 0, 1 and 2 go clear, tinted, clear.
                            index % 2 ==
                                1 -> {
                                OptionColors.rowSelected.copy(alpha = 0.35f)
                            }

                            else -> {
                                Color.Transparent
                            }
                        },
                    ).then(
                        if (row.seen) {
                            // Unseen rows get the bare Modifier instead, so tapping them does
                            // nothing.
                            Modifier.soundClickable { ui.open = row.species }
                        } else {
                            Modifier
                        },
                    ),
            horizontalArrangement = Arrangement.spacedBy(unit * 3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The one-unit spacers at both ends also count as children, so they sit three units
            // from their neighbours.
            Spacer(Modifier.width(unit))
            // Zero-padded to three digits, so 7 shows as 007; numbers of four or more digits print
            // unchanged.
            GbaText(row.number.toString().padStart(3, '0'),
                color =
                    OptionColors
                        .label,
                shadow =
                    OptionColors
                        .labelShadow,
                metrics =
                    smallMetrics)
            // The slot keeps its row-height width even when the icon is skipped, so the names line
            // up.
            Box(modifier = Modifier.width(metrics.rowHeight), contentAlignment = Alignment.Center) {
                if (row.seen) {
                    SpeciesIcon(row.iconAsset, metrics.rowHeight)
                }
            }
            // Weight 1 gives the name all the width left over by the fixed columns.
            GbaText(
                if (row.seen) row.name else "-----",
                color = OptionColors.label,
                shadow = OptionColors.labelShadow,
                metrics = metrics,
                modifier = Modifier.weight(1f),
            )
            if (row.seen) {
                row.types.forEach { TypeBadge(it) }
            }
            // Shown only when the sort has a stat index and the row's stats list has an entry
            // there; getOrNull skips out-of-range indices rather than throwing.
            ui.sort.stat?.let { stat ->
                row.stats.getOrNull(stat)?.let {
                    GbaText(it.toString(),
                        color =
                            OptionColors
                                .value,
                        shadow =
                            OptionColors
                                .valueShadow,
                        metrics = smallMetrics)
                }
            }
            if (row.caught) {
                // Caught marker.
                PixelIcon(
                    PixelIcons.itemAction,
                    OptionColors.value,
                    Modifier.width(unit * 7).height(unit * 7),
                )
            }
            Spacer(Modifier.width(unit))
        }
    }
}
