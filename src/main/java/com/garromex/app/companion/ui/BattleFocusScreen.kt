package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.unit.times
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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import com.garromex.app.companion.i18n.tr
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.ui.theme.AppColors
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.draw.clipToBounds
import com.garromex.app.companion.data.TypeMatchup
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.data.SnapshotView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.PokedexSource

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
    val ml = rememberGbaTextMetrics()
    val mlDialog = rememberGbaTextMetrics(1f)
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
            fill = OptionColors.titleFill,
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
    secondaryMetrics: GbaTextMetrics,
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
                if (focusesFoe) 1 else wildLegend.size, lucky, tables, metrics, secondaryMetrics,
            )
        }
        // Swapping only makes sense when both sides are known.
        if (foe != null && luckyBattle != null) {
            OptionButton(
                tr(if (focusesFoe) "Show the foe" else "Show your Pokémon"), metrics, { focusState.value = !focusState.value },
                Modifier.align(Alignment.BottomEnd), iconLayers = PixelIcons.rotate,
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

@Composable
private fun DoubleBattleFocus(
    ownParty: List<MonView>,
    foeParty: List<MonView>,
    initialIndex: Int,
    isFoe: Boolean,
    onBack: (() -> Unit)?,
    tables: PokedexTables?,
) {
    val pickerMetrics = rememberGbaTextMetrics()
    val labelMetrics = rememberGbaTextMetrics(1f)
    // ownParty must be non-empty: coerceIn throws when lastIndex is -1. An out-of-range start such
    // as 9 in a party of 3 becomes 2.
    val startIndex = initialIndex.coerceIn(0, ownParty.lastIndex)
    // Selection and expansion reset whenever the requested start index changes.
    var selectedIndex by key(startIndex) { remember { mutableStateOf(startIndex) } }
    var expanded by key(startIndex) { remember { mutableStateOf(false) } }
    // Not keyed on startIndex, so the chosen foe slot stays put when the own-side start changes.
    var foeSlot by remember { mutableStateOf(0) }

    // Prefer the chosen foe while it can still fight, else the first foe with HP left,
    // else the chosen slot clamped into range.
    val foeIndex = foeSlot.takeIf { (foeParty.getOrNull(it)?.hp ?: 0) > 0 }
        ?: foeParty.indexOfFirst { it.hp > 0 }.takeIf { it >= 0 }
        ?: foeSlot.coerceIn(0, foeParty.lastIndex)
    // foeParty must be non-empty: the clamp above throws and this lookup fails when it is empty.
    val foe = foeParty[foeIndex]
    // If the party shrinks below the selected index, this falls back to the start index instead of
    // failing.
    val own = ownParty.getOrNull(selectedIndex) ?: ownParty[startIndex]
    // Move matchups are recomputed only when the paired mons change, not on every recomposition.
    val ownVsFoe = remember(own, foe) { own.withMovesVs(foe) }
    val foeVsParty = remember(foe, ownParty) { foe.withMovesVs(ownParty) }

    if (onBack != null) {
        CompanionBackHandler(onBack = onBack)
    }

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The list and the picker share one expanded flag, so toggling either one updates both.
        OptionListWindow(
            pickerMetrics,
            Modifier.weight(1f).fillMaxHeight(),
            OptionColors.titleFill,
        ) {
            OptionListBody(
                content = optionListContent(
                    foeVsParty,
                    ownParty,
                    isFoe,
                    tables,
                    pickerMetrics,
                    labelMetrics,
                    labelMon = ownVsFoe,
                ),
                expanded = expanded,
                onExpandedChange = { expanded = it },
            )
        }
        Column(
            modifier = Modifier.width(navButtonSize).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The picker receives this box's maxHeight to size itself within the space left above
            // the back button.
            BoxWithConstraints(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopCenter,
            ) {
                DoubleBattlePicker(
                    metrics = labelMetrics,
                    ownParty = ownParty,
                    foeParty = foeParty,
                    selectedIndex = selectedIndex,
                    onSelect = { selectedIndex = it },
                    expanded = expanded,
                    onExpandedChange = { expanded = it },
                    foeIndex = foeIndex,
                    onFoeSelect = { foeSlot = it },
                    maxHeight = maxHeight,
                )
            }
            if (onBack != null) {
                BackNavButton(onBack)
            }
        }
    }
}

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
            metrics = pokemonFont,
            modifier = Modifier.align(Alignment.BottomEnd),
            iconLayers = PixelIcons.rotate,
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
    val buttonSize = navButtonSize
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

/**
 * One battler: its compact foe slot with an HP gauge under it. The gauge is a
 * [width] × [height] track in the list fill colour; the HP-coloured fill spans the
 * full height and a `hp / maxHp` fraction of the width, anchored at the top start.
 */
@Composable
private fun BattlerSlot(
    view: MonView, hideSpoilers: Boolean, metrics: GbaTextMetrics, width: Dp, height: Dp, onClick: () -> Unit
) {
    val u = metrics.u
    // Guards maxHp of zero or less, which would divide by zero, and clamps the result so an hp
    // above max or below zero stays inside the track. For example, hp 30 of maxHp 120 gives 0.25,
    // a quarter-width fill.
    val fillFraction =
        if (view.maxHp <= 0) 0f else (view.hp.toFloat() / view.maxHp).coerceIn(0f, 1f)
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        FoeSlot(view, compact = true, hideSpoilers = hideSpoilers, metrics = metrics, width = width, onClick = onClick)
        // HP gauge: clipped track, fill growing from the start edge.
        Box(
            modifier =
                Modifier.width(width)
                    .height(height)
                    .clip(PixelRoundedShape(u))
                    .background(OptionColors.listFill),
            contentAlignment = Alignment.TopStart,
        ) {
            // At a fraction of 0 this fill has zero width and only the track shows.
            Box(
                modifier =
                    Modifier.fillMaxHeight()
                        .fillMaxWidth(fillFraction)
                        .background(AppColors.hpColor(view.hp, view.maxHp))
            )
        }
    }
}

/**
 * The focused battler's page, laid out through a [SubcomposeLayout] that fills the
 * available space. When [showMatchups] is set, the type matchups are grouped as
 * weaknesses (strongest first), resistances (weakest multiplier first) and immunities.
 */
@Composable
private fun FocusPage(
    view: MonView,
    hideSpoilers: Boolean,
    label: String,
    index: Int,
    showMatchups: Boolean,
    tables: PokedexTables?,
    metrics: GbaTextMetrics,
    secondaryMetrics: GbaTextMetrics,
) {
    val u = metrics.u
    // Spoilers are masked only when the caller asks for it and the global toggle is on.
    val hidden = hideSpoilers && Spoilers.hiding
    // Vertical step between rows: the text row height plus four units.
    val rowPitch = metrics.rowHeight + u * 4
    val list =
        if (showMatchups)
            // Empty groups are dropped, so only groups with entries reach the content. Immunities
            // keep their given order.
            listOf(
                    tr("WEAK TO") to view.weaknesses.sortedByDescending { it.pct },
                    tr("RESISTS") to view.resistances.sortedBy { it.pct },
                    tr("IMMUNE TO") to view.immunities,
                )
                .filter { it.second.isNotEmpty() }
        else emptyList()
    SubcomposeLayout(Modifier.fillMaxSize()) { constraints ->
        val placeables =
            subcompose(Unit) {
                FocusPageContent(
                    view,
                    hideSpoilers,
                    label,
                    index,
                    showMatchups,
                    tables,
                    metrics,
                    secondaryMetrics,
                    hidden,
                    rowPitch,
                    list,
                    u,
                )
            }.map { it.measure(constraints) }
        // The page always reports the full max constraints as its size, whatever the content
        // measured, and stacks every placeable at the origin.
        layout(constraints.maxWidth, constraints.maxHeight) {
            placeables.forEach { it.placeRelative(0, 0) }
        }
    }
}

// The measure step that places the header, the foe facts, the moves, the matchup groups and
// the flow section on the subcomposed page.
private fun SubcomposeMeasureScope.measureFocusPage(
    u: Float,
    groups: List<Pair<String, List<MatchupEntry>>>,
    view: MonView,
    label: String,
    tables: PokedexTables?,
    menu: GbaTextMetrics,
    gba: GbaTextMetrics,
    hidden: Boolean,
    rowPitch: Float,
    showMatchups: Boolean,
    targets: Int,
    showPower: Boolean,
    constraints: Constraints,
): MeasureResult {
    val gap = (3 * u).dp.roundToPx()
    // Width is fixed to the full page while height stays unbounded, so the measured heights are
    // natural ones.
    val loose = Constraints(minWidth = constraints.maxWidth, maxWidth = constraints.maxWidth)
    val topP = subcompose("top") {
        Column(verticalArrangement = Arrangement.spacedBy((3 * u).dp)) {
            FocusHeader(view, label, tables, menu, gba, hidden)
            if (!hidden) FoeFacts(view, tables, menu, gba, true, false)
        }
    }.single().measure(loose)
    val movesP = subcompose("moves") {
        MovesPage(groups, rowPitch.dp, hidden, gba, view, u, showMatchups, targets, menu, showPower)
    }.single()
    // The moves are only measured later, so their minimum height at full width is read here to
    // reserve room before sizing the matchups.
    val sideMin = movesP.minIntrinsicHeight(constraints.maxWidth)

    // Height left for the matchups once the header and the moves' minimum height are reserved.
    val avail = constraints.maxHeight - topP.height - gap - sideMin - gap
    var matchupsP: Placeable? = null
    if (groups.isNotEmpty()) {
        val needW = rowPitch + 6 * u
        matchupsP = subcompose("matchups") {
            Column(verticalArrangement = Arrangement.spacedBy((3 * u).dp)) {
                Separator(menu, Modifier.fillMaxWidth())
                Column(
                    modifier = Modifier.padding(end = (needW).dp),
                    verticalArrangement = Arrangement.spacedBy((2f * u).dp),
                ) { groups.forEach { (c, p) -> MatchupGroup(c, p, gba, true) } }
            }
        }.single().measure(loose)
        // The matchup column doesn't fit: use the flow layout capped to the free height.
        if (matchupsP.height > avail) {
            // The flow section uses its own slot key. Its height is capped at avail, floored at 0
            // because avail goes negative when the header and moves already overflow.
            matchupsP = subcompose("flow") { MatchupPage(u, menu, groups, gba, rowPitch.dp) }.single()
                .measure(loose.copy(maxHeight = maxOf(avail, 0)))
        }
    }
    // With no groups, nothing is reserved, not even the gap.
    val matchupsGap = matchupsP?.let { it.height + gap } ?: 0
    // The moves get all the height left, not just their minimum. For example, 800 - 200 - 6 - 126
    // leaves 468.
    val topH = (constraints.maxHeight - topP.height - gap - matchupsGap).coerceAtLeast(0)
    // Fixed constraints make the moves fill exactly topH.
    val movesP2 = movesP.measure(Constraints.fixed(constraints.maxWidth, topH))
    val placedMatchups = matchupsP
    return layout(constraints.maxWidth, constraints.maxHeight) {
        placeFocusSections(topP, movesP2, gap, placedMatchups, topH)
    }
}

// Moves section of the focus page: a 2x2 grid of move rows, or a placeholder text.
@Composable
private fun MovesPage(
    matchups: List<Pair<String, List<TypeMatchup>>>, bottomInset: Dp, hidden: Boolean,
    metrics: GbaTextMetrics, view: MonView, scale: Float, showMatchup: Boolean, targets: Int,
    moveMetrics: GbaTextMetrics, showPower: Boolean
) {
    // The bottom inset is kept only when there are no matchups.
    Column(Modifier.fillMaxSize().padding(bottom = if (matchups.isEmpty()) bottomInset else 0.dp)) {
        // Hidden takes precedence, so no move data is shown even if present.
        if (hidden) {
            GbaText("???", OptionColors.muted, OptionColors.mutedShadow, metrics)
        } else if (view.moves.isEmpty()) {
            GbaText(tr("NO MOVE DATA"), OptionColors.muted, OptionColors.mutedShadow, metrics)
        } else {
            for (row in 0 until 2) {
                Row(
                    Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy((6 * scale).dp)
                ) {
                    for (col in 0 until 2) {
                        BattleMoveRow(
                            view.moves.getOrNull(row * 2 + col), showMatchup, targets, moveMetrics, metrics,
                            Modifier.weight(1f).fillMaxHeight(), showPower, true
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

/**
 * Lays the labelled matchup groups out in rows that wrap, keeping each label next to its first badge.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MatchupFlow(groups: List<Pair<String, List<TypeMatchup>>>, metrics: GbaTextMetrics, modifier: Modifier = Modifier) {
    // The minimum height follows the font scale. For example, at scale 1.0, 12sp is 12dp, giving
    // 18dp; at scale 1.5 it gives 24dp.
    val labelHeight = with(LocalDensity.current) { 12.sp.toDp() } + 6.dp // label text height + breathing room
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        groups.forEachIndexed { gi, (label, badges) ->
            val isLast = gi == groups.lastIndex
            // The label and the first badge form one no-wrap unit, so a label never ends up alone
            // at the end of a row. The label is vertically centered with the badge and has a little
            // padding to its right.
            var spanMods = Modifier.align(Alignment.CenterVertically)
            Row(modifier = spanMods, verticalAlignment = Alignment.CenterVertically) {
                val labelBox = Modifier
                    .heightIn(min = labelHeight)
                    .padding(end = 6.dp) // a little right padding before the first badge
                Box(modifier = labelBox, contentAlignment = Alignment.CenterStart) {
                    GbaText(label, optionLook.label, optionLook.labelShadow, metrics)
                }
                // Each group needs at least one badge, because first() throws on an empty list.
                val first = badges.first()
                // A single-badge group puts the gap to the next group after its only badge.
                val firstBadgeMods = if (badges.size > 1) Modifier.padding(end = 0.dp) else Modifier.padding(end = if (isLast) 0.dp else 6.dp)
                TypeBadgeWithLabel(first, firstBadgeMods)
            }
            // Remaining badges may wrap on their own; the last one carries the gap to the next group.
            val rest = badges.drop(1)
            rest.forEachIndexed { bi, matchup ->
                val extraGap = if (bi == rest.lastIndex) (if (isLast) 0.dp else 6.dp) else 0.dp
                val mods = Modifier
                    .align(Alignment.CenterVertically)
                    .padding(end = extraGap)
                Box(modifier = mods, contentAlignment = Alignment.TopStart) { TypeBadgeWithLabel(matchup) }
            }
        }
    }
}

@Composable
private fun FocusHeader(
    view: MonView,
    verdict: String,
    tables: PokedexTables?,
    metrics: GbaTextMetrics,
    labelMetrics: GbaTextMetrics,
    revealMask: Boolean = false,
) {
    val u = metrics.u
    // When masked, the ability and held item are shown as "???".
    val ability = if (revealMask) "???" else rememberFoeAbility(view, tables)
    val heldItem = if (revealMask) {
        "???"
    } else {
        // A null held item means it is unknown and falls back to "-" below, while an empty string
        // means it is known to be absent and shows the translated NONE.
        view.heldItem?.let { raw -> if (raw.isEmpty()) tr("NONE") else raw }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 36u box around a 32u icon leaves a 2u margin on each side.
        Box(
            modifier = Modifier
                .size(36 * u)
                .clip(PixelRoundedShape(4 * u))
                .background(OptionColors.listFill),
            contentAlignment = Alignment.Center,
        ) {
            MonIcon(view, 32 * u, Modifier, true)
        }
        Spacer(Modifier.width(5 * u))
        Column(
            verticalArrangement = Arrangement.spacedBy(3 * u),
            modifier = Modifier.weight(1f),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.heightIn(min = metrics.lineHeight),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.weight(1.4f),
                ) {
                    // A non-filling weight lets a long name truncate to one line so the gender
                    // mark and status badge stay visible.
                    GbaText(
                        view.name,
                        OptionColors.label,
                        OptionColors.labelShadow,
                        metrics,
                        maxLines = 1,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    GenderMark(view.genderSymbol, metrics, Modifier.padding(start = 2 * u))
                    if (view.status.isNotEmpty()) {
                        StatusBadge(view.status, Modifier.padding(start = 4 * u))
                    }
                }
                // Both rows split 1.4 to 1.8, so the ability and held-item facts line up in one
                // column. A null ability shows "-".
                FocusFact(tr("ABILITY"), ability ?: "-", labelMetrics, Modifier.weight(1.8f))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier.weight(1.4f),
                ) {
                    // Empty entries are dropped and duplicates merged, so a single-typed mon
                    // listed as the same type twice shows one badge.
                    view.types.filter { it.isNotEmpty() }.distinct().forEach { TypeBadge(it) }
                    if (verdict.isNotEmpty()) VerdictPill(tr(verdict), verdictGrey)
                }
                FocusFact(tr("HELD ITEM"), heldItem ?: "-", labelMetrics, Modifier.weight(1.8f))
            }
        }
    }
}

// Single-line label/value row; the value takes the remaining width.
@Composable
private fun FocusFact(
    label: String,
    value: String,
    units: GbaTextMetrics,
    modifier: Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GbaText(label, OptionColors.label, OptionColors.labelShadow, units, maxLines = 1)
        // The gap is four text units, scaling with the glyph metrics.
        Spacer(Modifier.width(units.u * 4))
        // Weighted children are measured after the label and spacer, so the value only gets the
        // leftover width and cannot push the label aside.
        GbaText(value, OptionColors.value, OptionColors.valueShadow, units, Modifier.weight(1f), maxLines = 1)
    }
}

// ---- Written here: the pieces the screen above calls that the tree declares nowhere ----

/** The side of a nav button: the 48 dp of a touch target. */
private val navButtonSize = 48.dp

/** The matchup entries of the focus page are the type matchups of [MonView]. */
private typealias MatchupEntry = TypeMatchup

/**
 * The left window of [BattleFocusScreen]: the foe's page ([shownFoe], its moves rated against the
 * player's battlers), or with [viewingFoeStats] the page of the player's battler in view
 * ([shownPlayer], its moves rated against the foe), with a button that flips between them when both
 * are known. [highlight] labels the foe's page with [label].
 */
@Composable
private fun battleFocusContent(
    shownPlayer: MonView?,
    shownFoe: MonView?,
    view: MonView?,
    metrics: GbaTextMetrics,
    viewingFoeStats: Boolean,
    label: String,
    pickPos: Int?,
    battlePlayer: List<MonView>,
    highlight: Boolean,
    tables: PokedexTables?,
    mlDialog: GbaTextMetrics,
    onToggleFoeStats: () -> Unit,
    onTargetChange: (Int?) -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        val shown = if (viewingFoeStats) shownPlayer else shownFoe
        when {
            shown == null -> GbaText(tr("NOT IN A BATTLE"), OptionColors.muted, OptionColors.mutedShadow, metrics)
            // Your battler: its moves rated against the one foe in view; the nav column picks it.
            viewingFoeStats -> FocusPage(shown, false, if ((pickPos ?: 0) > 0) "" else "YOU", 1, true, tables, metrics, mlDialog)
            // The foe, rated against each of your battlers.
            else -> FocusPage(shown, true, if (highlight) label else "", battlePlayer.size.coerceAtLeast(1), true, tables, metrics, mlDialog)
        }
        if (view != null && shownPlayer != null) {
            OptionButton(
                tr(if (viewingFoeStats) "Show the foe" else "Show your Pokémon"), mlDialog,
                {
                    // Back on the foe, the next look at your side starts at your first battler.
                    if (viewingFoeStats) onTargetChange(null)
                    onToggleFoeStats()
                },
                Modifier.align(Alignment.BottomEnd), iconLayers = PixelIcons.rotate,
            )
        }
    }
}

/** A numbered slot button of the nav column; [highlighted] slots carry a mark. */
@Composable
private fun NavButton(
    text: String,
    selected: Boolean,
    highlighted: Boolean,
    metrics: GbaTextMetrics,
    onClick: () -> Unit,
) {
    OptionButton(
        text, metrics, onClick, Modifier.size(navButtonSize).testTag("battle-focus-slot-$text"),
        value = selected, badge = if (highlighted) "!" else null, widthUnits = 0,
    )
}

/** The nav column's back button. */
@Composable
private fun BackNavButton(onBack: () -> Unit) {
    OptionButton(
        null, rememberGbaTextMetrics(1f), onBack, Modifier.size(navButtonSize),
        contentDescription = tr("BACK"), iconLayers = PixelIcons.arrowBack, widthUnits = 0,
    )
}

/**
 * A battler's slot, [width] square: its icon, with its level under it unless [compact]; while
 * [hideSpoilers] and spoilers are hidden it shows "?" instead of the icon.
 */
@Composable
private fun FoeSlot(
    view: MonView,
    compact: Boolean,
    hideSpoilers: Boolean,
    metrics: GbaTextMetrics,
    width: Dp,
    onClick: () -> Unit,
) {
    Column(
        Modifier.width(width).clip(PixelRoundedShape(metrics.u * 2)).background(OptionColors.listFill)
            .soundClickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(width), contentAlignment = Alignment.Center) {
            if (hideSpoilers && Spoilers.hiding) GbaText("?", OptionColors.label, OptionColors.labelShadow, metrics)
            else MonIcon(view, width)
        }
        if (!compact) GbaText("Lv${view.level}", OptionColors.value, OptionColors.valueShadow, metrics, maxLines = 1)
    }
}

/**
 * The double battle's page: with [expanded] your picked battler's page, else the foe's (rated
 * against your whole side); the button in its corner flips them.
 */
@Composable
private fun OptionListBody(
    content: @Composable (Boolean) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        content(expanded)
        OptionButton(
            tr(if (expanded) "Show the foe" else "Show your Pokémon"), rememberGbaTextMetrics(1f),
            { onExpandedChange(!expanded) }, Modifier.align(Alignment.BottomEnd), iconLayers = PixelIcons.rotate,
        )
    }
}

/** The two pages [OptionListBody] flips between: the foe [foe] and your [labelMon]. */
private fun optionListContent(
    foe: MonView,
    party: List<MonView>,
    isFoe: Boolean,
    tables: PokedexTables?,
    metrics: GbaTextMetrics,
    labelMetrics: GbaTextMetrics,
    labelMon: MonView,
): @Composable (Boolean) -> Unit = { yours ->
    if (yours) FocusPage(labelMon, false, "YOU", 1, true, tables, metrics, labelMetrics)
    else FocusPage(foe, true, if (isFoe) "FOE" else "", party.size, true, tables, metrics, labelMetrics)
}

/**
 * The double battle's slot column: your battlers above the foes, in slots that share [maxHeight]
 * (at most a nav button each). A tap on one of yours shows it, on a foe shows that foe.
 */
@Composable
private fun DoubleBattlePicker(
    metrics: GbaTextMetrics,
    ownParty: List<MonView>,
    foeParty: List<MonView>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    foeIndex: Int,
    onFoeSelect: (Int) -> Unit,
    maxHeight: Dp,
) {
    val count = (ownParty.size + foeParty.size).coerceAtLeast(1)
    val side = minOf(navButtonSize, (maxHeight - 4.dp * (count - 1) - 8.dp) / count)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        ownParty.forEachIndexed { i, mon ->
            Box(Modifier.background(if (expanded && i == selectedIndex) OptionColors.tabSelectedFill else Color.Transparent).testTag("battle-focus-own-$i")) {
                FoeSlot(mon, true, false, metrics, side) { onSelect(i); onExpandedChange(true) }
            }
        }
        Spacer(Modifier.height(4.dp))
        foeParty.forEachIndexed { i, mon ->
            Box(Modifier.background(if (!expanded && i == foeIndex) OptionColors.tabSelectedFill else Color.Transparent).testTag("battle-focus-foe-$i")) {
                FoeSlot(mon, true, true, metrics, side) { onFoeSelect(i); onExpandedChange(false) }
            }
        }
    }
}

/**
 * The focus page's own layout: [measureFocusPage] over the header, the facts, the moves and the
 * matchup groups [list]; the moves and matchups keep a [rowPitch] corner free for the flip button.
 */
@Composable
private fun FocusPageContent(
    view: MonView,
    hideSpoilers: Boolean,
    label: String,
    index: Int,
    showMatchups: Boolean,
    tables: PokedexTables?,
    metrics: GbaTextMetrics,
    secondaryMetrics: GbaTextMetrics,
    hidden: Boolean,
    rowPitch: Dp,
    list: List<Pair<String, List<TypeMatchup>>>,
    u: Dp,
) {
    SubcomposeLayout(Modifier.fillMaxSize().testTag(if (hideSpoilers) "battle-focus-foe" else "battle-focus-you")) { constraints ->
        measureFocusPage(
            u.value, list, view, label, tables, metrics, secondaryMetrics, hidden, rowPitch.value,
            showMatchups, index, true, constraints,
        )
    }
}

/** The level and HP of [view] (with [showHp]), and its battle stats where read (with [showStats]). */
@Composable
private fun FoeFacts(
    view: MonView,
    tables: PokedexTables?,
    metrics: GbaTextMetrics,
    valueMetrics: GbaTextMetrics,
    showHp: Boolean,
    showStats: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(metrics.u * 2)) {
        Row(horizontalArrangement = Arrangement.spacedBy(metrics.u * 4)) {
            FocusFact(tr("LEVEL"), "${view.level}", valueMetrics, Modifier.weight(1f))
            if (showHp) FocusFact(tr("HP"), "${view.hp}/${view.maxHp}", valueMetrics, Modifier.weight(1f))
        }
        val stats = view.battleStats?.takeIf { showStats && it.size >= 5 }
        if (stats != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(metrics.u * 4)) {
                listOf("ATK", "DEF", "SPE", "SP.ATK", "SP.DEF").forEachIndexed { i, name ->
                    FocusFact(tr(name), "${stats[i]}", valueMetrics, Modifier.weight(1f))
                }
            }
        }
    }
}

/** One matchup group: its [label] and the badges of [entries], wrapping when [wrap]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MatchupGroup(label: String, entries: List<MatchupEntry>, metrics: GbaTextMetrics, wrap: Boolean) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        maxItemsInEachRow = if (wrap) Int.MAX_VALUE else entries.size + 1,
    ) {
        GbaText(label, OptionColors.label, OptionColors.labelShadow, metrics, Modifier.align(Alignment.CenterVertically))
        entries.forEach { TypeBadgeWithLabel(it, Modifier.align(Alignment.CenterVertically)) }
    }
}

/**
 * One move of the focus page in its cell: name, type and PP, with [showPower] its power, and with
 * [showMatchup] how it lands on each of the first [targets] rated foes. No move: a dash.
 */
@Composable
private fun BattleMoveRow(
    move: MoveView?,
    showMatchup: Boolean,
    targets: Int,
    nameMetrics: GbaTextMetrics,
    metrics: GbaTextMetrics,
    modifier: Modifier,
    showPower: Boolean,
    framed: Boolean,
) {
    val u = metrics.u
    Column(
        modifier.then(if (framed) Modifier.clip(PixelRoundedShape(u * 3)).background(OptionColors.listFill) else Modifier)
            .padding(u * 3),
        verticalArrangement = Arrangement.spacedBy(u * 2),
    ) {
        if (move == null) {
            GbaText("-", OptionColors.muted, OptionColors.mutedShadow, nameMetrics)
            return@Column
        }
        GbaText(move.name, OptionColors.label, OptionColors.labelShadow, nameMetrics, maxLines = 1)
        Row(horizontalArrangement = Arrangement.spacedBy(u * 3), verticalAlignment = Alignment.CenterVertically) {
            TypeBadge(move.type)
            val pp = if (move.maxPp > 0) "${move.pp}/${move.maxPp}" else "${move.pp}"
            GbaText("PP $pp", OptionColors.value, OptionColors.valueShadow, metrics, maxLines = 1)
            if (showPower && move.power > 0) GbaText("${tr("POW")} ${move.power}", OptionColors.value, OptionColors.valueShadow, metrics, maxLines = 1)
        }
        if (showMatchup && move.vs.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(u * 2)) {
                move.vs.take(targets.coerceAtLeast(1)).forEach { MultiplierChip(it.label, it.pct) }
            }
        }
    }
}

/** The ability of [view]: the name the reader gave, else the ROM's name for its id. */
@Composable
private fun rememberFoeAbility(view: MonView, tables: PokedexTables?): String? =
    remember(view.abilityName, view.abilityId, tables) {
        view.abilityName?.takeIf { it.isNotBlank() }
            ?: tables?.let { PokedexSource.abilityName(it, view.abilityId) }
    }

/**
 * The companion's BATTLE page with the battle focus setting on ([CompanionSettings.battleFocus]):
 * [BattleFocusScreen] on the snapshot's battle, the foe in view picked in its nav column.
 */
@Composable
internal fun BattleFocusPage(snapshot: SnapshotView) {
    var foe by rememberSaveable { mutableIntStateOf(0) }
    val foes = snapshot.battleOpponent
    val slot = foe.takeIf { it in foes.indices } ?: 0
    BattleFocusScreen(
        view = foes.getOrNull(slot), party = snapshot.party, battlePlayer = snapshot.battlePlayer,
        playerBattlers = snapshot.playerBattlers, highlight = true, onBack = null, opponents = foes,
        initialSlot = slot, label = if (snapshot.isTrainerBattle == false) "WILD" else "FOE",
        onSlotSelected = { foe = it }, tables = snapshot.pokedex?.tables,
        doubleBattle = snapshot.isDoubleBattle, secondBattlers = foes,
    )
}
