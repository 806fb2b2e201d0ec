package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.save.BoxSlot
import com.garromex.app.companion.data.save.MonRef
import com.garromex.app.companion.data.save.SaveMon
import com.garromex.app.companion.i18n.tk

/**
 * A name search (matching the nickname and, for non-eggs, the species) listing every
 * match across the party and all non-empty box slots.
 */
@Composable
private fun SearchOverlay(state: PcBoxesState, metrics: GbaTextMetrics, onDismiss: () -> Unit) {
    var query by remember { mutableStateOf("") }
    val save = state.data
    // Keyed on the save revision as well as the query, so the list is rebuilt when the save
    // changes even if the query text stays the same.
    val matches = remember(query, state.revision) {
        val needle = query.trim().lowercase()
        // A blank or whitespace-only query lists nothing rather than every mon.
        if (needle.isEmpty()) emptyList()
        else buildList {
            // Nickname, or the species name for a non-egg, lowercased.
            fun matches(m: SaveMon): Boolean =
                monLabel(m).lowercase().contains(needle) ||
                    (!m.isEgg && speciesLabel(m.species, m.game).lowercase().contains(needle))
            save.partyMons.forEachIndexed { i, e ->
                if (matches(e.mon)) add(MonRef.Party(i) to e.mon)
            }
            // Empty box slots are skipped so they never match.
            for (b in 0 until save.boxCount) save.boxMons(b).forEachIndexed { i, m ->
                if (!m.isEmpty && matches(m)) add(MonRef.Pc(BoxSlot(b, i)) to m)
            }
        }
    }

    // A titled window above the bordered OptionListWindow holding the matches.
    OptionOverlay(onDismiss, Modifier.widthIn(max = 640.dp)) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            OptionTitleWindow(tk("SEARCH"), metrics, onClose = onDismiss)
            Spacer(Modifier.height(metrics.u * 4f))
            OptionListWindow(metrics, Modifier.fillMaxWidth()) {
                // Rows are mapped one-to-one from matches, so a row index in the click handler
                // indexes matches directly.
                val rows = matches.map { (ref, m) ->
                    val where = when (ref) {
                        is MonRef.Party -> tk("PARTY_SLOT_FMT", listOf(ref.slot + 1))
                        is MonRef.Pc -> tk("PC_SLOT_FMT",
                            listOf(ref.slot.box + 1, boxName(save, ref.slot.box), ref.slot.index + 1))
                    }
                    // Every row gets the widest label of all matches, so the name column lines up
                    // across rows.
                    val nameCol = maxMonLabel(matches.map { (_, it) -> monLabel(it) })
                    OptionRowSpec(icon = {
                        MonIcon(m, metrics.u.value, frames = state.spriteFrames, gif = state.spriteGifs)
                    }, name = monLabel(m), nameColumnText = nameCol, stats = where)
                }
                OptionRows(rows, 0, metrics) { i ->
                    state.send(RemoteCommand.SelectMon(matches[i].first))
                    state.send(RemoteCommand.OpenSummary)
                }
            }
        }
    }
}
