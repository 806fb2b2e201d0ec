package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.i18n.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun guideRowSelected(function: (Int) -> Unit, row: XyWildRow) {

    function(row.species)
}

private fun guideEvoSelected(function: (Int) -> Unit, evo: XyDexEvo) {

    function(evo.toSpecies)
}

@Composable
fun XyLearnSection(
    species: Int,
    level: Int,
    known: List<String>,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    modifier: Modifier = Modifier,
) {
    val u = m.u
    // Start from the cached detail and load it in the background only when it isn't cached yet.
    val state = produceState<XyDexDetail?>(initialValue = XyDexNow.cached(species), species) {
        // The detail load runs on Dispatchers.Default so the heavy work stays off the UI thread.
        if (value == null) value = withContext(Dispatchers.Default) { loadLearnDetail(species) }
    }
    Column(
        modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(3 * u),
    ) {
        val detail = learnSectionDetail(state)
        if (detail == null) {
            GbaText(
                tr("LOADING"),
                color = optionLook.muted,
                shadow = optionLook.mutedShadow,
                metrics = small,
            )
        } else {
            // Example: level 10, moves (8 A), (10 B), (12 B), (15 C), known [C] gives only B at
            // 10. A is below the level, C is known, and the second B is dropped because the first
            // one in list order is kept.
            val upcoming = xyUpcomingMoves(detail.moves, level, known)
            val machines = xyBagMachines(detail, XyDexNow.bagItems, known)
            // One muted message replaces both headers only when there is nothing in either list.
            // It may wrap onto two lines.
            if (upcoming.isEmpty() && machines.isEmpty()) {
                GbaText(
                    tr("NOTHING TO LEARN FOR NOW"),
                    color = optionLook.muted,
                    shadow = optionLook.mutedShadow,
                    metrics = small,
                    maxLines = 2,
                )
            } else {
                // Each header is shown only with rows under it, since either list can be empty on
                // its own.
                if (upcoming.isNotEmpty()) {
                    GbaText(
                        tr("NEXT LEVELS"),
                        color = optionLook.value,
                        shadow = optionLook.valueShadow,
                        metrics = small,
                    )
                }
                upcoming.forEach { move ->
                    if (Spoilers.moveAhead(species, move.level, move.move, level)) {
                        HiddenMove(move.level, Spoilers.moveKey(species, move.level, move.move), m, small, true)
                        // Acts as "continue": a move still hidden by Spoilers shows only as a
                        // HiddenMove and gets no name or type row. It still counts toward the four
                        // moves picked by xyUpcomingMoves.
                        return@forEach
                    }
                    Row(
                        Modifier.fillMaxWidth().height(m.rowHeight),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3 * u),
                    ) {
                        GbaText(
                            tr("LV {0}", move.level),
                            color = optionLook.value,
                            shadow = optionLook.valueShadow,
                            metrics = small,
                            modifier = Modifier.width(32 * u),
                        )
                        GbaText(
                            move.name,
                            color = optionLook.label,
                            shadow = optionLook.labelShadow,
                            metrics = m,
                            modifier = Modifier.weight(1f),
                        )
                        TypeBadge(move.type)
                    }
                }
                if (machines.isNotEmpty()) {
                    GbaText(
                        tr("TMs IN THE BAG"),
                        color = optionLook.value,
                        shadow = optionLook.valueShadow,
                        metrics = small,
                    )
                    machines.forEach { machine ->
                        MachineRow(machine, m, small, true)
                    }
                }
            }
        }
    }
}

/** Level-up moves at or above [level] that aren't already known, one per move name, at most four. */
fun xyUpcomingMoves(moves: List<XyDexMove>, level: Int, known: List<String>): List<XyDexMove> =
    moves.filter { it.level >= level && it.name !in known }
        .distinctBy { it.name }
        .take(4)

private fun setTabList(state: MutableState<List<Any>>, list: List<Any>) {

    state.value = (list)
}

private fun entryDetail(state: State<XyDexDetail?>): XyDexDetail? {

    return (state.value)
}

private fun setGuideString(state: MutableState<String>, s: String) {

    state.value = s
}

private fun learnSectionDetail(state: State<XyDexDetail?>): XyDexDetail? {

    return (state.value)
}

@Composable
private fun factRecompose(s: String, s1: String, metrics: GbaTextMetrics) {

    Fact(s, s1, metrics)
}
