package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.TypeMatchup
import com.garromex.app.companion.i18n.tr

// Moves section of the focus page: a 2x2 grid of move rows, or a placeholder text.
@Composable
private fun MovesPage(
    matchups: List<Pair<String, List<TypeMatchup>>>, bottomInset: Dp, hidden: Boolean,
    metrics: GbaTextMetrics, view: MonView, scale: Float, moveHighlight: Boolean, pageIndex: Int,
    moveMetrics: GbaTextMetrics, moveFlag: Boolean
) {
    // The bottom inset is kept only when there are no matchups.
    Column(Modifier.fillMaxSize().padding(bottom = if (matchups.isEmpty()) bottomInset else 0.dp)) {
        // Hidden takes precedence, so no move data is shown even if present.
        if (hidden) {
            GbaText("???", OptionColors.Muted, OptionColors.MutedShadow, metrics)
        } else if (view.moves.isEmpty()) {
            GbaText(tr("NO MOVE DATA"), OptionColors.Muted, OptionColors.MutedShadow, metrics)
        } else {
            for (row in 0 until 2) {
                Row(
                    Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy((6 * scale).dp)
                ) {
                    for (col in 0 until 2) {
                        BattleMoveRow(
                            view.moves.getOrNull(row * 2 + col), moveHighlight, pageIndex, moveMetrics, metrics,
                            Modifier.weight(1f).fillMaxHeight(), moveFlag, true
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun MatchupPage(
    scale: Float, metrics: GbaTextMetrics, matchups: List<Pair<String, List<TypeMatchup>>>,
    matchupMetrics: GbaTextMetrics, endReserve: Dp
) {
    // Clipping keeps matchup chips that overflow from drawing outside this section.
    Column(Modifier.clipToBounds(), verticalArrangement = Arrangement.spacedBy((3 * scale).dp)) {
        Separator(metrics, Modifier.fillMaxWidth())
        MatchupFlow(matchups, matchupMetrics, Modifier.padding(end = endReserve + (6 * scale).dp))
    }
}

// Stacks the sections vertically, separated by the given gap; the last section is optional.
private fun Placeable.PlacementScope.placeFocusSections(
    top: Placeable, middle: Placeable, gap: Int, bottom: Placeable?, middleHeight: Int
) {
    top.place(0, 0)
    middle.place(0, top.height + gap)
    // The bottom section is offset by middleHeight rather than middle.height, so the middle slot
    // can differ from its measured size. For example, top 40, gap 4 and middleHeight 100 put the
    // bottom at y = 148.
    bottom?.place(0, top.height + gap + middleHeight + gap)
}
