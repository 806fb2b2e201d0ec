package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.times
import com.garromex.app.companion.data.Hunt
import com.garromex.app.companion.data.HuntOdds
import com.garromex.app.companion.i18n.groupedNumber
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/** The hunt's statistics as a two-column grid of labelled cells; the PHASES cell,
 *  shown only when the hunt has phases, is clickable. */
@Composable
private fun HuntNumbers(
    hunt: Hunt, odds: Int, valueMetrics: GbaTextMetrics, labelMetrics: GbaTextMetrics,
    modifier: Modifier, onPhasesClick: () -> Unit,
) {
    val u = valueMetrics.u
    val n = hunt.count
    val next = nextMilestone(n, odds)
    val byNowLabel = tk("BY NOW")
    // With no next milestone, this cell repeats the BY NOW label and shows "99%+" instead of a
    // count.
    val atLabel = next?.let { tr("{0} AT", percent(it.first)) } ?: byNowLabel
    val atValue = next?.let { groupedNumber(it.second) } ?: "99%+"
    // A hunt with no per-hour figure shows "-".
    val perHour = hunt.perHour?.let { groupedNumber(it) } ?: "-"
    val cells = buildList<Triple<String, String, (() -> Unit)?>> {
        add(Triple(byNowLabel, percent(HuntOdds.chanceBy(n, odds)), null))
        add(Triple(atLabel, atValue, null))
        add(Triple(tk("TIME"), duration(hunt.playMillis), null))
        add(Triple(tk("PER HOUR"), perHour, null))
        // Four cells fill two rows; adding PHASES makes a third row.
        if (hunt.phases.isNotEmpty()) {
            add(Triple(tk("PHASES"), hunt.phases.size.toString(), onPhasesClick))
        }
    }
    val colors = OptionColors.cells
    // Fixed 2-column grid: every row has exactly 2 equal boxes, so a lone last cell
    // does not span the full width.
    val rows = cells.chunked(2)
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        rows.forEachIndexed { rowIndex, pair ->
            // IntrinsicSize.Min together with fillMaxHeight keeps both boxes of a row
            // the same height.
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                verticalAlignment = Alignment.Top) {
                for (col in 0 until 2) {
                    // With five cells the last row holds one, so the second box is still laid out
                    // empty to keep the first at half width.
                    val cell = pair.getOrNull(col)
                    var cellMod = Modifier.weight(1f).fillMaxHeight()
                    // With no cell colors, cells get no tint or lines, only the equal-width
                    // layout.
                    if (colors != null) cellMod = cellMod.cell(
                        // Alternate rows are tinted.
                        if (rowIndex % 2 == 0) colors.a else colors.b, colors.line, u,
                        topOuter = rowIndex == 0, bottomOuter = rowIndex == rows.lastIndex,
                        leftOuter = col == 0, rightOuter = col == 1)
                    // Only a cell with a click action (PHASES) is clickable.
                    val onClick = cell?.third
                    if (onClick != null) cellMod = cellMod.soundClickable(onClick = onClick)
                    Row(cellMod.padding(horizontal = 4 * u, vertical = 3 * u),
                        Arrangement.Start, Alignment.CenterVertically) {
                        if (cell != null) {
                            // The label takes the leftover width, so the value sits at the right
                            // edge of the cell.
                            GbaText(cell.first, OptionColors.muted, OptionColors.mutedShadow,
                                labelMetrics, Modifier.weight(1f))
                            GbaText(cell.second, OptionColors.label, OptionColors.labelShadow,
                                valueMetrics)
                        }
                    }
                }
            }
        }
    }
}
