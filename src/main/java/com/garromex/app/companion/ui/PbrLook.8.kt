package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.MonView

// The party slot grid: two columns x three rows, the right column offset down.
// Sizes are given in grid units, scaled so the grid fits the available space.
@Composable
fun PbrPartyGrid(
    party: List<MonView>,
    modifier: Modifier,
    tagOf: (MonView) -> Pair<String, Color>? = { null },
    enabled: (MonView) -> Boolean = { true },
    selectedMon: MonView? = null,
    dimOthers: Boolean = false,
    onClick: (MonView) -> Unit
) = BoxWithConstraints(modifier) {
    // Width fit: two 300-unit slots and a 12-unit gap make 612 units, after holding back 12 px. A
    // 624 px wide box gives u = 1 if the height allows it, since the smaller ratio wins so the
    // grid fits both ways.
    val d = LocalDensity.current
    // pixels per grid unit
    val u = minOf(
        (with(d) { maxWidth.toPx() } - 12f) / 612f,
        (with(d) { maxHeight.toPx() } - 12f) / 360f
    )
    // grid units to dp
    fun pbr(v: Float) = with(d) { (v * u).toDp() }
    Row(Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(pbr(12f), Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically) {
        for (col in 0 until 2) {
            // The right column starts 48 units lower, staggering it against the left.
            Column(Modifier.padding(top = if (col == 1) pbr(48f) else 0.dp),
                verticalArrangement = Arrangement.spacedBy(pbr(12f))) {
                for (row in 0 until 3) {
                    // Slots alternate columns: party[0] top left, party[1] top right, party[2]
                    // second row left. An index past the list leaves an empty slot, and entries
                    // beyond six are never shown.
                    val mon = party.getOrNull(row * 2 + col)
                    val slot = Modifier.size(width = pbr(300f), height = pbr(104f))
                    if (mon == null) {
                        // empty slot: just a faint outline
                        Box(slot.drawBehind {
                            // Corner radius and stroke width scale with u, so the outline keeps
                            // its proportions at any size.
                            drawRoundRect(PbrColors.rim.copy(alpha = 0.5f),
                                cornerRadius = CornerRadius(4f * u),
                                style = Stroke(width = 1.5f * u))
                        })
                    } else {
                        Box(slot) {
                            // Selection compares by reference, so only that exact MonView instance
                            // is marked. A null selection marks none.
                            PbrButton(Modifier.fillMaxSize(), u, enabled(mon), { onClick(mon) },
                                selected = selectedMon != null && mon === selectedMon,
                                highlighted = dimOthers,
                                label = mon.shownName) { PbrPartyCard(mon, u) }
                            // A tag is drawn only when tagOf returns a pair, pinned to the slot's
                            // top-right corner above the card.
                            tagOf(mon)?.let { tag ->
                                PbrTag(tag.first, tag.second, u,
                                    Modifier.align(Alignment.TopEnd)
                                        .padding(top = pbr(1f), end = pbr(6f)))
                            }
                        }
                    }
                }
            }
        }
    }
}
