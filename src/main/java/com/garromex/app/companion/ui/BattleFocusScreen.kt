package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.data.itemName
import com.garromex.app.companion.data.withMovesVs

@Composable
fun BattleFocusScreen(
    view: MonView?,
    party: List<MonView>,
    battlePlayer: List<MonView>,
    playerBattlers: List<Int>,
    highlight: Boolean,
    onBack: (() -> Unit)?,
    opponents: List<MonView> = emptyList(),
    highlighted: Set<Int> = emptySet(),
    initialSlot: Int = -1,
    label: String = "FOE",
    onSlotSelected: (Int) -> Unit = {},
    tables: PokedexTables? = null,
    doubleBattle: Boolean = false,
    secondBattlers: List<MonView> = emptyList(),
    focusIndex: Int = 0,
) {
    // Both lists must be non-empty. Otherwise a double battle falls through to the single-mon
    // layout below.
    if (doubleBattle && battlePlayer.isNotEmpty() && secondBattlers.isNotEmpty()) {
        DoubleBattleFocus(battlePlayer, secondBattlers, focusIndex, highlight, onBack, tables)
        return
    }
    val ml = rememberGbaTextMetrics(loading = false)
    val mlDialog = rememberGbaTextMetrics(1f, loading = false)
    // Reset when the viewed mon's species or level changes.
    var viewingFoeStats by key(view?.species to view?.level) { remember { mutableStateOf(false) } }
    // Targeted slot (null = first player battler).
    var targetIndex by remember { mutableStateOf<Int?>(null) }
    val displaySlot = targetIndex ?: playerBattlers.firstOrNull() ?: -1
    // If displaySlot is a party slot not among playerBattlers, indexOf gives -1, the battle-list
    // lookup misses, and the party fallback is used. With no slot at all (-1), pickPos is null.
    val pickPos = playerBattlers.indexOf(displaySlot).takeIf { displaySlot >= 0 }
    // Resolve by pick position against the battle list; fall back to the party mon at that
    // slot (with its held item's name), then the lead.
    val playerView = pickPos?.let { battlePlayer.getOrNull(it) }
        ?: party.getOrNull(displaySlot)?.let {
            // A held item id of 0 is treated as no item and gives an empty name.
            it.copy(heldItem = it.heldItemId.takeIf { h -> h != 0 }?.let { h -> itemName(h) }.orEmpty())
        }
        ?: battlePlayer.firstOrNull()
    // Annotate the viewed player mon with this matchup's factors.
    val shownPlayer = playerView?.let { if (view != null) it.withMovesVs(view) else it }
    // The opposing mon charted against the player's battlers.
    val shownFoe = remember(view, battlePlayer) { view?.withMovesVs(battlePlayer) }
    if (onBack != null) {
        CompanionBackHandler(onBack = onBack)
    }
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OptionListWindow(
            metrics = ml,
            modifier = Modifier.weight(1f).fillMaxHeight(),
            bgFill = OptionColors.TitleFill,
        ) {
            battleFocusContent(
                shownPlayer = shownPlayer,
                shownFoe = shownFoe,
                view = view,
                metrics = ml,
                viewingFoeStats = viewingFoeStats,
                label = label,
                pickPos = pickPos,
                battlePlayer = battlePlayer,
                highlight = highlight,
                tables = tables,
                mlDialog = mlDialog,
                onToggleFoeStats = { viewingFoeStats = !viewingFoeStats },
                onTargetChange = { targetIndex = it },
            )
        }
        // Right side: the party when viewing its stats, else the opponents.
        val navChoices = if (viewingFoeStats) party else opponents
        // The nav column is left out only when there is at most one choice and no back action.
        if (navChoices.size > 1 || onBack != null) {
            Column(
                modifier = Modifier.width(navButtonSize).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (navChoices.size > 1) {
                    BoxWithConstraints(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            navChoices.forEachIndexed { idx, _ ->
                                val sel = if (viewingFoeStats) idx == displaySlot else idx == initialSlot
                                NavButton(
                                    text = "${idx + 1}",
                                    selected = sel,
                                    highlighted = idx in highlighted,
                                    metrics = mlDialog,
                                ) {
                                    // Tapping the already-selected button does nothing, so
                                    // onSlotSelected never fires for the current slot.
                                    if (!sel) {
                                        if (viewingFoeStats) targetIndex = idx else onSlotSelected(idx)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Keeps the back button at the bottom when there is nothing to switch between.
                    Spacer(Modifier.weight(1f))
                }
                if (onBack != null) BackNavButton(onBack)
            }
        }
    }
}
