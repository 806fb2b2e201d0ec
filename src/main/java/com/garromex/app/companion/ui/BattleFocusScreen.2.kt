package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.i18n.tr

/** Shows the focused Pokémon page, with a button to swap sides when both are known. */
@Composable
private fun FocusBox(
    luckyBattle: MonView?,
    yourMon: MonView?,
    foe: MonView?,
    metrics: GbaTextMetrics,
    focusState: MutableState<Boolean>,
    scenario: String,
    gymNumber: Int?,
    wildLegend: List<MonView>,
    lucky: Boolean,
    tables: PokedexTables,
    eviteMetrics: GbaTextMetrics,
    viewedSlot: Int?,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val focusesFoe = focusState.value
        val shown = if (focusesFoe) luckyBattle else yourMon
        if (shown != null) {
            val legend = when {
                // Uses the text after " · " in scenario, or empty when the separator is absent.
                !focusesFoe -> scenario.substringAfter(" · ", "")
                // Gym battles, or no viewed slot, label the page "YOU".
                gymNumber != null || viewedSlot == null -> "YOU"
                else -> if (shown.hp == 0) "FAINTED" else "RESERVE"
            }
            FocusPage(
                shown, !focusesFoe, legend,
                if (focusesFoe) 1 else wildLegend.size, lucky, tables, metrics, eviteMetrics,
            )
        }
        // Swapping only makes sense when both sides are known.
        if (foe != null && luckyBattle != null) {
            OptionButton(
                null, metrics, { focusState.value = !focusState.value }, Modifier.align(Alignment.BottomEnd),
                text = tr(if (focusesFoe) "Show the foe" else "Show your Pokémon"),
                icon = PixelIcons.rotate,
            )
        }
    }
}

/** Scales the roster slots together to fill the panel. */
@Composable
private fun BoxWithConstraintsScope.FoeColumn(
    foes: List<MonView>,
    gymNumber: Int,
    metrics: GbaTextMetrics,
    victories: Set<Int>,
    current: Int,
    onFoeToggle: (Int) -> Unit,
    focusesFoe: Boolean,
    viewedSlot: MutableState<Int?>,
) {
    // Slots share the height left after the 4.dp gaps that spacedBy adds below, capped at
    // navButtonSize; e.g. maxHeight 100.dp with 4 foes gives (100 - 12) / 4 = 22.dp each.
    val side = minOf(navButtonSize, (maxHeight - 4.dp * (foes.size - 1)) / foes.size)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        foes.forEachIndexed { i, foe ->
            if (focusesFoe) {
                FoeSlot(foe, true, i == gymNumber, metrics, side) {
                    // Tapping the gym slot while another slot is viewed clears the view; any other
                    // tap views that slot.
                    viewedSlot.value = if (i == gymNumber && viewedSlot.value != null) null else i
                }
            } else {
                // Slots already won and the current one are enabled, and only the current one is
                // marked.
                FoeSlot(foe, i in victories || i == current, i == current, metrics, side) {
                    onFoeToggle(i)
                }
            }
        }
    }
}
