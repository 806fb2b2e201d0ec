package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.i18n.tr

/**
 * The double battle focus page: the focused foe or your focused Pokémon,
 * with a rotate button in the bottom-end corner that flips between them.
 */
@Composable
private fun doubleBattleFocusBox(
    focusedFoe: MonView,
    opponents: List<MonView>,
    youHiddenOnline: Boolean,
    tables: PokedexTables,
    pokemonFont: GbaTextMetrics,
    bodyFont: GbaTextMetrics,
    focusedYou: MonView,
    state: MutableState<Boolean>,
) {
    Box(Modifier.fillMaxSize()) {
        // True shows the focused foe and false shows your focused Pokémon; the button below flips
        // it, and the slot taps set it directly.
        if (state.value) {
            // The foe page gets the opponent count and no label, while your page is labelled "YOU"
            // with a count of 1.
            FocusPage(focusedFoe, true, "", opponents.size, youHiddenOnline, tables, pokemonFont, bodyFont)
        } else {
            FocusPage(focusedYou, false, "YOU", 1, youHiddenOnline, tables, pokemonFont, bodyFont)
        }
        OptionButton(
            label = tr(if (state.value) "Show your Pokémon" else "Show the foe"),
            font = pokemonFont,
            modifier = Modifier.align(Alignment.BottomEnd),
            icon = PixelIcons.rotate,
            onClick = { state.value = !state.value },
        )
    }
}

/**
 * The battler-slot column: your team above the opponents. Tapping one of
 * your slots shows your Pokémon, tapping an opponent slot shows the foe.
 */
@Composable
private fun BoxWithConstraintsScope.doubleBattleFocusSlots(
    pokemonFont: GbaTextMetrics,
    yourTeamOnline: List<MonView>,
    opponentsOnline: List<MonView>,
    yourSlot: MutableState<Int>,
    state: MutableState<Boolean>,
    focusedSlot: Int,
    opponentSlot: MutableState<Int>,
) {
    val spriteSize = pokemonFont.u * 3
    val gap = 4.dp
    val gap1 = 8.dp
    val buttonSize = getNavButtonSize()
    // This leaves the maximum height minus four sprite heights for the slot rows.
    val rowHeight = maxHeight - spriteSize * 4
    // Fit the slots into the height that is left, but never larger than a nav button.
    val size = minOf(buttonSize, (rowHeight - gap * 8 - gap1) / 4)
    Column(
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        yourTeamOnline.forEachIndexed { index, view ->
            val selected = index == yourSlot.value
            // The click lambda is remembered so each slot keeps the same lambda across
            // recompositions unless its keys change.
            val pick = remember(yourSlot, index, state) { {
                yourSlot.value = index
                state.value = false
            } }
            BattlerSlot(view, selected, pokemonFont, size, spriteSize, pick)
        }
        // spacedBy also adds gap on both sides of this spacer, so the two groups sit gap1 + gap
        // (12dp) apart.
        Spacer(Modifier.size(gap1 - gap))
        opponentsOnline.forEachIndexed { index, view ->
            val selected = index == focusedSlot
            val open = remember(index, state) { {
                opponentSlot.value = index
                state.value = true
            } }
            BattlerSlot(view, selected, pokemonFont, size, spriteSize, open)
        }
    }
}
