/*
 * Shows a column of game options, one row per game pair, then, if showAdd is true, a full-width
 * add-game button with a plus icon; an empty list shows only the button.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garromex.app.companion.i18n.tk

/**
 * A 7-by-7 plus sign, one string per row, with '1' marking the drawn cells.
 */
private val PLUS = listOf(
    "...1...", "...1...", "...1...",
    "1111111", "...1...", "...1...", "...1...",
)

@Composable
fun LinkSlots(
    games: List<Pair<String, String>>,
    showAdd: Boolean,
    m: GbaTextMetrics,
    onPick: (Int) -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier,
    ) {
        if (games.isNotEmpty()) {
            // Row i's click calls onPick(i), an index into games; the weight with fill false lets
            // the rows shrink so the button below keeps its room.
            OptionRows(
                rows = games.mapIndexed { i, (t, s) -> Triple(t, s) { onPick(i) } },
                m = m,
                modifier = Modifier.weight(1f, fill = false),
            )
        }
        if (showAdd) {
            OptionButton(
                label = tk("ADD A GAME"),
                metrics = m,
                onClick = onAdd,
                modifier = Modifier.fillMaxWidth().padding(horizontal = m.u * 4, vertical = m.u * 3).height(m.rowHeight * 1.2f),
                iconLayers = PLUS,
            )
        }
    }
}
