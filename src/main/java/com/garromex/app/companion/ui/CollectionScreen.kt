/*
 * Draws the collection screen from a CollectionState, which holds the search text, game filter,
 * sort, layout, shiny flag, the picked item and one flag per open picker. Each option button only
 * raises its picker flag; the matching OptionSelector is drawn after the list inside the same Box,
 * so it sits on top. Choosing there writes the value and clears the flag, and dismissing clears it
 * alone. The item's source indexes both the save list (sides) and the icon loader. whereLabel
 * turns an item's zero-based party or box position into the one-based text of the CARDS layout.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.save.MonRef
import com.garromex.app.companion.data.save.SaveCollection
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/**
 * The collection: every readable save's Pokémon in one list, narrowed by a search, one game or
 * shinies, in one of three layouts. A picked Pokémon opens in its own save, or goes to a trade or
 * to PAL PARK when [CollectionState] says it can.
 */
@Composable
internal fun CollectionScreen(
    state: CollectionState,
    m: GbaTextMetrics,
    onBack: () -> Unit,
    iconsFor: (Int) -> MonIconLoader?,
    onOpen: (SaveCollection.Item) -> Unit,
    onTrade: (SaveCollection.Item) -> Unit,
    onPalPark: (SaveCollection.Item) -> Unit,
) {
    // Text metrics at 0.8 scale for the grid cells' labels, smaller than the list lines.
    val small = rememberGbaTextMetrics(0.8f)
    val sides = state.sides
    // sides stays null while the saves are still read, so no list is built until they are.
    val shown = if (sides == null) emptyList() else state.shown()
    Box(Modifier.fillMaxSize()) {
        AppBackdrop()
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            // The species count joins the header only once sides is read.
            ToolHeader(
                tk("COLLECTION"), "COLLECTION", m,
                sides?.let { tr("{0} SPECIES", SaveCollection.species(state.items)) }, onBack,
            )
            Spacer(Modifier.height(m.u * 4))
            Row(horizontalArrangement = Arrangement.spacedBy(m.u * 4), verticalAlignment = Alignment.CenterVertically) {
                OptionTextField(state.query, { state.query = it }, m, Modifier.weight(1f), label = tk("SEARCH"))
                // A game below 0 means all games; any other value indexes sides. The button stays
                // inactive until sides is read.
                OptionButton(
                    if (state.game < 0 || sides == null) tk("ALL GAMES") else sides[state.game].label,
                    m, { state.pickingGame = true }, active = sides != null,
                )
                OptionButton(sortLabel(state.sort), m, { state.pickingSort = true })
                OptionButton(viewLabel(state.view), m, { state.pickingView = true })
                OptionButton(tk("SHINY"), m, { state.shinyOnly = !state.shinyOnly }, value = state.shinyOnly)
            }
            Spacer(Modifier.height(m.u * 4))
            OptionListWindow(m, Modifier.weight(1f).fillMaxWidth()) {
                // The order matters: the reading notice comes first, then the empty notice, and
                // only then a layout. That way sides is never null inside the grid or the list.
                when {
                    sides == null -> GbaText(tr("Reading your games' saves…"), OptionColors.label, OptionColors.labelShadow, m, Modifier.padding(m.u * 4))
                    shown.isEmpty() -> GbaText(tr("No Pokémon here"), OptionColors.label, OptionColors.labelShadow, m, Modifier.padding(m.u * 4))
                    // Each cell is at least twice a row's height wide, and the grid fits as many
                    // columns as the width allows.
                    state.view == CollectionView.GRID -> LazyVerticalGrid(GridCells.Adaptive(m.rowHeight * 2), Modifier.fillMaxSize()) {
                        // The picked cell is found by identity (===), so an equal item from
                        // another save is not marked too.
                        itemsIndexed(shown) { _, item ->
                            MonCell(
                                item.mon, small, iconsFor(item.source), state.picked === item, false,
                                Modifier, sides[item.source].label,
                            ) { state.picked = item }
                        }
                    }
                    else -> LazyColumn(Modifier.fillMaxSize()) {
                        // Every odd row is striped; only the CARDS layout adds the second line
                        // that says where the mon lives.
                        itemsIndexed(shown) { i, item ->
                            OptionLine(
                                monLabel(item.mon) + " Lv" + item.level,
                                sides[item.source].label,
                                state.picked === item, m,
                                subtitle = if (state.view == CollectionView.CARDS) whereLabel(item) else null,
                                striped = i % 2 == 1,
                                onClick = { state.picked = item },
                            )
                        }
                    }
                }
            }
        }
        // Drawn after the Column so it covers the list while an item is picked.
        state.picked?.let { item ->
            val actions = listOf(0, 1, 2)
            // Action 0 opens, 1 trades and 2 goes to PAL PARK, with none preselected (-1). TRADE
            // and PAL PARK are disabled unless the state allows them for this item.
            OptionSelector(
                monLabel(item.mon), actions, -1,
                { when (it) { 0 -> tk("OPEN"); 1 -> tk("TRADE"); else -> tk("PAL PARK") } }, m,
                { a ->
                    state.picked = null
                    // picked is cleared before the callback, so the selector is gone even if the
                    // callback moves away.
                    when (a) { 0 -> onOpen(item); 1 -> onTrade(item); else -> onPalPark(item) }
                },
                { state.picked = null },
                isEnabled = { when (it) { 0 -> true; 1 -> state.canTrade(item); else -> state.canPalPark(item) } },
            )
        }
        // The options are -1 (all games) followed by every index of sides, matching the game
        // button's label.
        if (state.pickingGame && sides != null) OptionSelector(
            tk("GAME"), listOf(-1) + sides.indices, state.game,
            { if (it < 0) tk("ALL GAMES") else sides[it].label }, m,
            { state.game = it; state.pickingGame = false }, { state.pickingGame = false },
        )
        // Picking a sort also closes the picker; dismissing only closes it.
        if (state.pickingSort) OptionSelector(
            tk("SORT"), SaveCollection.Sort.entries, state.sort, CollectionSortLabel, m,
            { state.sort = it; state.pickingSort = false }, { state.pickingSort = false },
        )
        // The chosen view switches between the grid, plain lines and cards on the next draw.
        if (state.pickingView) OptionSelector(
            tk("VIEW"), CollectionView.entries, state.view, CollectionViewLabel, m,
            { state.view = it; state.pickingView = false }, { state.pickingView = false },
        )
    }
}

/** Where a collection item lives in its save: PARTY n, or the box's name and slot. */
private fun whereLabel(item: SaveCollection.Item): String = when (val at = item.at) {
    is MonRef.Party -> tr("PARTY {0}", at.index + 1)
    is MonRef.Pc -> tr("BOX {0} · {1}", at.at.box + 1, at.at.slot + 1)
}
