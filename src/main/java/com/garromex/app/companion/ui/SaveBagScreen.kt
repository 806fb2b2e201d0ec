package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garromex.app.companion.data.save.Gen3GameData
import com.garromex.app.companion.data.save.Gen3Legal
import com.garromex.app.companion.data.save.PocketKind
import com.garromex.app.companion.data.save.SaveGameData
import com.garromex.app.companion.data.save.SavePocket
import com.garromex.app.companion.data.save.TrainerBagEditor
import com.garromex.app.companion.i18n.tk

private const val FORGET = -2
// ────────────────────────── BAG ──────────────────────────

fun pocketLabel(p: PocketKind): String = when (p) {
    PocketKind.ITEMS -> tk("ITEMS")
    PocketKind.MEDICINE -> tk("MEDICINE")
    PocketKind.BALLS -> tk("POKé BALLS")
    PocketKind.TMHM -> tk("TMs & HMs")
    PocketKind.BERRIES -> tk("BERRIES")
    PocketKind.MAIL -> tk("MAIL")
    PocketKind.BATTLE -> tk("BATTLE ITEMS")
    PocketKind.HELD -> tk("HELD ITEMS")
    PocketKind.MEGA -> tk("MEGA STONES")
    PocketKind.KEY -> tk("KEY ITEMS")
}

fun bagItemLabel(
    id: Int,
    game: SaveGameData = Gen3GameData,
    tmMove: (Int) -> Int? = Gen3Legal::tmHmMove,
): String {
    val base = game.itemName(id)?.let(::caps) ?: "#$id"
    // Items with a TM/HM move get the move name appended; unnamed items fall back to "#id".
    return tmMove(id)?.let { "$base ${moveLabel(it, game)}" } ?: base
}

/**
 * Uses the loaded save's game data and the bag's move table instead of the Gen3 defaults.
 */
fun PcBoxesState.itemText(id: Int): String = bagItemLabel(id, game = data.game, tmMove = bag::tmMove)

fun moveLabel(id: Int, game: SaveGameData = Gen3GameData) = game.moveName(id)?.let(::caps) ?: "#$id"

@Composable
fun BagPage(state: PcBoxesState, bag: TrainerBagEditor, m: GbaTextMetrics, modifier: Modifier) {
    // Read so the page recomposes whenever the save is edited.
    state.revision
    val pockets = bag.pockets
    // Falls back to the first pocket when the selected kind is absent from this bag; an empty
    // pocket list throws here.
    val cur = pockets.firstOrNull { it.kind == state.pocket } ?: pockets.first()
    BoxWithConstraints(modifier) {
        // Side by side only when width exceeds height by more than 10%; otherwise pockets stack
        // above the stack list, which takes the rest of the height.
        if (maxWidth > maxHeight * 1.1f) {
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(m.u * 4), verticalAlignment = Alignment.Top) {
                PocketList(state, pockets, cur.kind, m, Modifier.weight(0.36f).fillMaxHeight())
                StackList(state, bag, cur, m, Modifier.weight(0.64f).fillMaxHeight())
            }
        } else {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(m.u * 4), horizontalAlignment = Alignment.Start) {
                PocketList(state, pockets, cur.kind, m, Modifier.fillMaxWidth())
                StackList(state, bag, cur, m, Modifier.weight(1f).fillMaxWidth())
            }
        }
    }
}

@Composable private fun PocketList(state: PcBoxesState, list: List<SavePocket>, kind: PocketKind, m: GbaTextMetrics, modifier: Modifier) {
    OptionListWindow(m, modifier) {
        (0..<list.size).forEach { i ->
            val p = list[i]
            // Shows the caret only while the pocket list has focus.
            val sel = p.kind == kind && state.focus == PcFocus.POCKETS
            val ml = m.u * 2
            // Top inset shrinks by one unit per row and stops at zero: row 0 gets 3u, row 1 gets
            // 2u, row 2 gets 1u, and row 3 onward gets none.
            val mt = m.u * maxOf(0, 3 - i)
            BoxWithConstraints(Modifier.padding(start = ml, top = mt)) {
                // The row is narrowed by twice the start inset, so the used/max count stays clear
                // of the right edge.
                Row(Modifier.width(maxWidth - ml - ml), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    GbaText(pocketLabel(p.kind), m, caret = sel)
                    GbaCaption("${p.used}/${p.max}", m)
                }
            }
        }
    }
}
