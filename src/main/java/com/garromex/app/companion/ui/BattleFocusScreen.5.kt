package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppColors

/**
 * One battler: its compact foe slot with an HP gauge under it. The gauge is a
 * [width] × [height] track in the list fill colour; the HP-coloured fill spans the
 * full height and a `hp / maxHp` fraction of the width, anchored at the top start.
 */
@Composable
private fun BattlerSlot(
    view: MonView, hideSpoilers: Boolean, metrics: GbaTextMetrics, width: Dp, height: Dp, onClick: () -> Unit
) {
    val u = metrics.u
    // Guards maxHp of zero or less, which would divide by zero, and clamps the result so an hp
    // above max or below zero stays inside the track. For example, hp 30 of maxHp 120 gives 0.25,
    // a quarter-width fill.
    val fillFraction =
        if (view.maxHp <= 0) 0f else (view.hp.toFloat() / view.maxHp).coerceIn(0f, 1f)
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        FoeSlot(view, compact = true, hideSpoilers = hideSpoilers, metrics = metrics, width = width, onClick = onClick)
        // HP gauge: clipped track, fill growing from the start edge.
        Box(
            modifier =
                Modifier.width(width)
                    .height(height)
                    .clip(PixelRoundedShape(u))
                    .background(OptionColors.listFill),
            contentAlignment = Alignment.TopStart,
        ) {
            // At a fraction of 0 this fill has zero width and only the track shows.
            Box(
                modifier =
                    Modifier.fillMaxHeight()
                        .fillMaxWidth(fillFraction)
                        .background(AppColors.hpColor(view.hp, view.maxHp))
            )
        }
    }
}

/**
 * The focused battler's page, laid out through a [SubcomposeLayout] that fills the
 * available space. When [showMatchups] is set, the type matchups are grouped as
 * weaknesses (strongest first), resistances (weakest multiplier first) and immunities.
 */
@Composable
private fun FocusPage(
    view: MonView,
    hideSpoilers: Boolean,
    label: String,
    index: Int,
    showMatchups: Boolean,
    tables: PokedexTables,
    metrics: GbaTextMetrics,
    secondaryMetrics: GbaTextMetrics,
) {
    val u = metrics.u
    // Spoilers are masked only when the caller asks for it and the global toggle is on.
    val hidden = hideSpoilers && Spoilers.hiding
    // Vertical step between rows: the text row height plus four units.
    val rowPitch = metrics.rowHeight + u * 4
    val list =
        if (showMatchups)
            // Empty groups are dropped, so only groups with entries reach the content. Immunities
            // keep their given order.
            listOf(
                    tr("WEAK TO") to view.weaknesses.sortedByDescending { it.pct },
                    tr("RESISTS") to view.resistances.sortedBy { it.pct },
                    tr("IMMUNE TO") to view.immunities,
                )
                .filter { it.second.isNotEmpty() }
        else emptyList()
    SubcomposeLayout(Modifier.fillMaxSize()) { constraints ->
        val placeables =
            subcompose(Unit) {
                FocusPageContent(
                    view,
                    hideSpoilers,
                    label,
                    index,
                    showMatchups,
                    tables,
                    metrics,
                    secondaryMetrics,
                    hidden,
                    rowPitch,
                    list,
                    u,
                )
            }.map { it.measure(constraints) }
        // The page always reports the full max constraints as its size, whatever the content
        // measured, and stacks every placeable at the origin.
        layout(constraints.maxWidth, constraints.maxHeight) {
            placeables.forEach { it.placeRelative(0, 0) }
        }
    }
}
