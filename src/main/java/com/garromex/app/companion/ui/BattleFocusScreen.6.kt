package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables

// This file holds one part of the battle focus screen's layout code: the measure
// step that places the header, the foe facts, the moves, the matchup groups and the
// flow section on the subcomposed page. Members used here but declared elsewhere:
//   @Composable private fun focusPageFlow(f: Float, metrics: GbaTextMetrics, list: List<*>, metrics1: GbaTextMetrics, f1: Float)
//   private fun focusPageEnd(placeable: Placeable, placeable1: Placeable, i: Int, placeable2: Placeable?, i1: Int, scope: Placeable.PlacementScope)
//   @Composable private fun FocusHeader(view: MonView, s: String, tables: PokedexTables, metrics: GbaTextMetrics, metrics1: GbaTextMetrics, z: Boolean)
//   @Composable private fun FocusMoves(...)
private fun SubcomposeMeasureScope.measureFocusPage(
    u: Float,
    groups: List<Pair<String, List<MatchupEntry>>>,
    view: MonView,
    spriteSrc: String,
    tables: PokedexTables,
    menu: GbaTextMetrics,
    gba: GbaTextMetrics,
    islandLayout: Boolean,
    rightInset: Float,
    labeled: Boolean,
    flowAlign: Int,
    stacked: Boolean,
    constraints: Constraints,
): MeasureResult {
    val gap = (3 * u).dp.roundToPx()
    // Width is fixed to the full page while height stays unbounded, so the measured heights are
    // natural ones.
    val loose = Constraints(minWidth = constraints.maxWidth, maxWidth = constraints.maxWidth)
    val topP = subcompose("top") {
        Column(verticalArrangement = Arrangement.spacedBy((3 * u).dp)) {
            FocusHeader(view, spriteSrc, tables, menu, gba, islandLayout)
            if (!islandLayout) FoeFacts(view, tables, menu, gba, true, false)
        }
    }.single().measure(loose)
    val movesP = subcompose("moves") {
        FocusMoves(groups, rightInset, islandLayout, gba, view, u, labeled, flowAlign, menu, stacked)
    }.single()
    // The moves are only measured later, so their minimum height at full width is read here to
    // reserve room before sizing the matchups.
    val sideMin = movesP.minIntrinsicHeight(constraints.maxWidth)

    // Height left for the matchups once the header and the moves' minimum height are reserved.
    val avail = constraints.maxHeight - topP.height - gap - sideMin - gap
    var previz: Placeable? = null
    if (groups.isNotEmpty()) {
        val needW = rightInset + 6 * u
        previz = subcompose("matchups") {
            Column(verticalArrangement = Arrangement.spacedBy((3 * u).dp)) {
                Separator(menu, Modifier.fillMaxWidth())
                Column(
                    modifier = Modifier.padding(end = (needW).dp),
                    verticalArrangement = Arrangement.spacedBy((2f * u).dp),
                ) { groups.forEach { (c, p) -> MatchupGroup(c, p, gba, true) } }
            }
        }.single().measure(loose)
        // The matchup column doesn't fit: use the flow layout capped to the free height.
        if (previz.height > avail) {
            // The flow section uses its own slot key. Its height is capped at avail, floored at 0
            // because avail goes negative when the header and moves already overflow.
            previz = subcompose("flow") { focusPageFlow(u, menu, groups, gba, rightInset) }.single()
                .measure(loose.copy(maxHeight = maxOf(avail, 0)))
        }
    }
    // With no groups, nothing is reserved, not even the gap.
    val previzGap = previz?.let { it.height + gap } ?: 0
    // The moves get all the height left, not just their minimum. For example, 800 - 200 - 6 - 126
    // leaves 468.
    val topH = (constraints.maxHeight - topP.height - gap - previzGap).coerceAtLeast(0)
    // Fixed constraints make the moves fill exactly topH.
    val movesP2 = movesP.measure(Constraints.fixed(constraints.maxWidth, topH))
    val placedPreviz = previz
    return layout(constraints.maxWidth, constraints.maxHeight) {
        focusPageEnd(topP, movesP2, gap, placedPreviz, topH, this)
    }
}
