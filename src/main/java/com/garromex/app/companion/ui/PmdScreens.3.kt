package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.SnapshotView
import kotlin.math.max

// The team screen lays out the party two members per row; each member is drawn in its own window.
@Composable
fun PmdTeamScreen(snapshot: SnapshotView, modifier: Modifier = Modifier) {
    val party = snapshot.party
    val pmd = snapshot.pmd
    BoxWithConstraints(modifier.fillMaxSize()) {
        // An odd party leaves the last row with one member, whose weight lets it fill the whole
        // row.
        val rows = party.chunked(2)
        val gap = 8.dp
        // Split the available height evenly between the rows, minus the gaps between them.
        val rowHeight = (maxHeight - gap * (rows.size - 1).coerceAtLeast(0)) / rows.size.coerceAtLeast(1)
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            rows.forEachIndexed { rowIndex, row ->
                Row(
                    modifier = Modifier.fillMaxWidth().height(rowHeight),
                    horizontalArrangement = Arrangement.spacedBy(gap)
                ) {
                    row.forEachIndexed { columnIndex, view ->
                        val slot = rowIndex * 2 + columnIndex
                        // The slot recomputes the member's party index, which also indexes the
                        // bellies and IQ lists. A missing pmd or a list shorter than the party
                        // gives null, not an error.
                        PmdMemberWindow(
                            view = view,
                            belly = pmd?.bellies?.getOrNull(slot),
                            iq = pmd?.iq?.getOrNull(slot),
                            inDungeon = pmd != null && pmd.inDungeon,
                            modifier = Modifier.weight(1.0f).fillMaxHeight()
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PmdMemberWindow(
    view: MonView,
    belly: Pair<Int, Int>?,
    iq: Int?,
    inDungeon: Boolean,
    modifier: Modifier
) {
    val metrics: GbaTextMetrics = rememberGbaTextMetrics()
    val eg: GbaTextMetrics = rememberGbaTextMetrics(1.0f)
    PmdWindow(modifier) {
        Column(modifier = Modifier.fillMaxSize()) {
            GbaText(text = view.name, metrics = metrics)
            // A missing IQ shows as 0.
            GbaText(text = "IQ:" + (iq ?: 0), metrics = eg)
            GbaText(text = "Hunger", metrics = eg)
            // Shows belly first over second: (50, 100) fills half the bar. A null belly gives 0,
            // and the maximum of 1 avoids dividing by zero.
            MonoBar(
                fraction = (belly?.first ?: 0).toFloat() / max(belly?.second ?: 0,
                    1).toFloat(), modifier = Modifier.fillMaxWidth())
            GbaText(text = if (inDungeon) "In dungeon" else "On rescue team", metrics = eg)
        }
    }
}
