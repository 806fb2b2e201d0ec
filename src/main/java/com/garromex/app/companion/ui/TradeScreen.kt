/*
 * Draws the trade between two saves held in a TradeState: a pane per save with its party and PC
 * box, a status line with action buttons, and modal prompts on top. Taps in either pane write the
 * selection into selA or selB and clear refusal and notice. The status line then shows the first
 * message that applies: a refusal, a blocker, a notice, or text built from the planned trade kind
 * or a pending trip. Buttons only set state flags or call state methods, and saving and leaving
 * reach the caller through onSave and onBack.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garromex.app.companion.data.save.MonRef
import com.garromex.app.companion.data.save.MonSave
import com.garromex.app.companion.data.save.SaveMon
import com.garromex.app.companion.data.save.TradeBack
import com.garromex.app.companion.data.save.TradeEvolution
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/**
 * The trade screen: both saves side by side, each with its party and PC box, and the trade
 * controls underneath. The status line and the buttons only show what [TradeState] has decided.
 */
@Composable
fun TradeScreen(
    state: TradeState,
    m: GbaTextMetrics,
    onBack: () -> Unit,
    onSave: () -> Unit,
    busy: Boolean = false,
    /** Icon loaders for each side; the names button only shows when at least one is set. */
    loaderA: MonIconLoader? = null,
    loaderB: MonIconLoader? = null,
) {
    // Two text scales: cardText at full size for the status line, small at 0.8 for the labels
    // inside both panes.
    val cardText = rememberGbaTextMetrics(1.0f)
    val small = rememberGbaTextMetrics(0.8f)
    // Recomputed on every recomposition from save A's rules against both saves; a non-null result
    // outranks the state's own blocker and any trip blocker below.
    val blocker = state.a.rules.linkBlocker(state.a, state.b)

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AppBackdrop()

        Column(Modifier.fillMaxSize().padding(16.dp)) {
            // Back is routed through state.back so the state can step in before onBack runs; while
            // busy the tap is ignored entirely.
            ToolHeader(
                tk("TRADE"),
                "TRADE",
                m,
                detail = "${state.a.label} · ${state.b.label}",
                onBack = { if (!busy) state.back(onBack) },
            )
            Spacer(Modifier.height(m.u * 4))

            // weight(1f) gives the panes all the height left after the header, the spacers and the
            // button row.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // Side by side while clearly wider than tall, stacked otherwise.
                val wide = maxWidth > maxHeight * 1.1f

                // Pane for save A: box picks go to boxA and selections to selA, and each selection
                // clears refusal and notice so the status line can fall through to a fresh
                // message.
                @Composable
                fun lane(modifier: Modifier) {
                    TradeSidePane(
                        save = state.dataA,
                        label = state.a.label,
                        box = state.boxA,
                        onPickBox = { state.boxA = it },
                        selected = state.selA,
                        onSelect = { state.selA = it; state.refusal = null; state.notice = null },
                        data = state.revision,
                        metrics = m,
                        small = small,
                        loader = loaderA,
                        modifier = modifier,
                        wide = wide,
                    )
                }
                // Mirror of lane for save B, using boxB, selB and loaderB.
                @Composable
                fun laneB(modifier: Modifier) {
                    TradeSidePane(
                        save = state.dataB,
                        label = state.b.label,
                        box = state.boxB,
                        onPickBox = { state.boxB = it },
                        selected = state.selB,
                        onSelect = { state.selB = it; state.refusal = null; state.notice = null },
                        data = state.revision,
                        metrics = m,
                        small = small,
                        loader = loaderB,
                        modifier = modifier,
                        wide = wide,
                    )
                }
                // For example, 1000 by 800 gives 1000 > 880, so the panes sit in a Row; 900 by 850
                // gives 900 > 935 as false, so they stack in a Column.
                if (wide) {
                    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(m.u * 4)) {
                        lane(Modifier.weight(1f).fillMaxHeight())
                        laneB(Modifier.weight(1f).fillMaxHeight())
                    }
                } else {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(m.u * 4)) {
                        lane(Modifier.weight(1f).fillMaxWidth())
                        laneB(Modifier.weight(1f).fillMaxWidth())
                    }
                }
            }
            Spacer(Modifier.height(m.u * 4))

            Row(horizontalArrangement = Arrangement.spacedBy(m.u * 4), verticalAlignment = Alignment.CenterVertically) {
                // kind and trip are read once into locals so the checks below and the button
                // choice all see the same values.
                val kind = state.kind
                val trip = state.trip
                // TradeBack.blocker is only consulted while a trip is pending; with no trip,
                // tripBlock is null.
                val tripBlock = trip?.let { TradeBack.blocker(trip.home, trip.at, trip.partner) }
                // away is the first non-null of the link blocker, the state's blocker and the trip
                // blocker, and any non-null value disables the main button.
                val away = blocker ?: state.blocker ?: tripBlock
                // Priority runs refusal, then away, then notice, then a message chosen from what
                // is selected or planned, ending with the general instructions.
                val target = state.refusal
                    ?: away
                    ?: state.notice
                    ?: when {
                        kind != null -> when (kind) {
                            // The !! assumes monA is set whenever kind is SEND_TO_B; if it is null
                            // here, the call throws during composition.
                            TradeState.Kind.SEND_TO_B -> tr("{0} goes to {1}", monLabel(state.monA!!), state.b.label)
                            TradeState.Kind.SEND_TO_A -> tr("{0} goes to {1}", monLabel(state.monB!!), state.a.label)
                            TradeState.Kind.SWAP -> tr("{0} for {1}", monLabel(state.monA!!), monLabel(state.monB!!))
                        }
                        // With no trade planned but a trip pending, the status line explains the
                        // trade-and-back choice, naming the species from the evolution's into
                        // field in the mon's game.
                        trip != null -> tr(
                            "{0} evolves in {1}: pick where it goes, or TRADE AND BACK to bring it home as {2}",
                            monLabel(trip.mon), trip.partner.label,
                            speciesLabel(trip.evolution.into, trip.mon.game),
                        )
                        // Only one side chosen so far: the prompt asks for a destination on the
                        // other save.
                        state.monA != null && state.selB == null ->
                            tr("{0}: now pick where it goes in {1}", monLabel(state.monA!!), state.b.label)
                        state.monB != null && state.selA == null ->
                            tr("{0}: now pick where it goes in {1}", monLabel(state.monB!!), state.a.label)
                        // Nothing selected but earlier trades are unsaved.
                        state.changed -> tr("Not saved yet")
                        else -> tr("Pick a Pokémon on one side, then a Pokémon or an empty slot on the other: party or PC")
                    }
                // The status line always takes the height of two lines.
                Box(
                    Modifier.weight(1f).height(cardText.lineHeight * 2),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // maxLines = 2 matches the box height fixed at two line heights, so longer
                    // messages are cut rather than pushing the buttons.
                    GbaText(target, OptionColors.onBackdrop, OptionColors.onBackdropShadow, cardText, maxLines = 2)
                }
                // With a trip pending and no trade planned, the main button offers the round trip.
                if (kind == null && trip != null) {
                    // Only sets confirmBack; the dialog further down does the work. It stays
                    // disabled while any blocker applies or while busy.
                    OptionButton(tk("TRADE AND BACK"), m, onClick = { state.confirmBack = true },
                        value = true, active = away == null && !busy)
                } else {
                    // Labelled TRADE for a swap and SEND for a one-way move; it can only be
                    // pressed once a kind is planned and nothing blocks.
                    OptionButton(tk(if (kind == TradeState.Kind.SWAP) "TRADE" else "SEND"), m,
                        onClick = { state.start() }, value = true,
                        active = kind != null && away == null && !busy)
                }
                // The names button appears only when at least one side has an icon loader.
                if (loaderA != null || loaderB != null) {
                    MonNamesButton(m)
                }
                // UNDO ALL and SAVE are enabled only when state.changed is true and nothing is
                // busy.
                OptionButton(tk("UNDO ALL"), m, onClick = { state.undoAll() },
                    active = state.changed && !busy)
                OptionButton(tk("SAVE"), m, onClick = { state.confirmSave = true }, value = true,
                    active = state.changed && !busy)
            }
        }

        // A non-null evolving list opens the prompt; both answers call perform with the evolve
        // flag, while dismissing only clears evolving, so no trade is performed.
        state.evolving?.let { pending ->
            EvolvePrompt(
                evolving = pending,
                metrics = m,
                onTrade = { state.perform(evolve = true) },
                onKeep = { state.perform(evolve = false) },
                onDismiss = { state.evolving = null },
            )
        }
        // trip is read again here; if it is null while confirmBack is true, no dialog is drawn and
        // the flag stays set.
        if (state.confirmBack) {
            val trip = state.trip
            if (trip != null) {
                OptionConfirm(
                    title = tk("TRADE AND BACK?"),
                    message = tr(
                        "{0} goes to {1}, evolves into {2} there, and comes straight back to {3}. Both Pokédexes register it.",
                        monLabel(trip.mon), trip.partner.label,
                        speciesLabel(trip.evolution.into, trip.mon.game), trip.home.label,
                    ),
                    confirmLabel = tk("TRADE AND BACK"),
                    m = m,
                    onConfirm = { state.tradeBack() },
                    onDismiss = { state.confirmBack = false },
                )
            }
        }
        // The flag is cleared before onSave runs, so the dialog closes even if the save takes a
        // while.
        if (state.confirmSave) {
            OptionConfirm(
                title = tk("SAVE BOTH?"),
                message = tr("Both saves are written the way the game saves, each backed up to garromex-backups first. If the second can't be written, the first is put back, so no Pokémon is lost or copied."),
                confirmLabel = tk("SAVE"),
                m = m,
                onConfirm = { state.confirmSave = false; onSave() },
                onDismiss = { state.confirmSave = false },
            )
        }
        // Confirming clears the flag and then leaves through onBack without saving.
        if (state.confirmDiscard) {
            OptionConfirm(
                title = tk("DISCARD CHANGES?"),
                message = tr("The trades you made aren't saved. Leave without saving them?"),
                confirmLabel = tk("DISCARD"),
                m = m,
                onConfirm = { state.confirmDiscard = false; onBack() },
                onDismiss = { state.confirmDiscard = false },
            )
        }
    }
}

/**
 * One trader's half of the screen: party on top, their PC box underneath.
 */
@Composable
private fun TradeSidePane(
    save: MonSave,
    label: String,
    box: Int,
    onPickBox: (Int) -> Unit,
    selected: MonRef?,
    onSelect: (MonRef?) -> Unit,
    data: Int,
    metrics: GbaTextMetrics,
    small: GbaTextMetrics,
    loader: MonIconLoader?,
    modifier: Modifier,
    wide: Boolean,
) {
    // Party strip on top at its natural height, with the box grid taking the remaining height
    // through weight(1f).
    Column(modifier, verticalArrangement = Arrangement.spacedBy(metrics.u * 3)) {
        // Tapping the selected party slot again passes null and clears the selection; any other
        // tap selects that slot. No party slot is drawn as linked.
        PartyStrip(
            save = save,
            small = small,
            loader = loader,
            label = tr("{0} · PARTY", label),
            cols = 6,
            highlight = { it == selected },
            linked = { false },
            onToggle = { ref -> onSelect(if (ref == selected) null else ref) },
            modifier = Modifier.fillMaxWidth(),
        )
        // PC slots are wrapped as MonRef.Pc so they compare against the same selected value as
        // party refs, and a repeated tap on the selected slot clears it the same way.
        BoxGrid(
            save = save,
            box = box,
            onBox = onPickBox,
            metrics = metrics,
            small = small,
            loader = loader,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            isSelected = { MonRef.Pc(it) == selected },
            // No slot is marked as linked here.
            isMoved = { false },
            onTap = { slot -> MonRef.Pc(slot).let { onSelect(if (it == selected) null else it) } },
        )
    }
}

/**
 * Lists the Pokémon that evolve when they arrive and asks whether to evolve them.
 */
@Composable
private fun EvolvePrompt(
    evolving: List<Pair<SaveMon, TradeEvolution>>,
    metrics: GbaTextMetrics,
    onTrade: () -> Unit,
    onKeep: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The overlay is capped at 520 dp wide.
    OptionOverlay(onDismiss = onDismiss, modifier = Modifier.widthIn(max = 520.dp)) {
        Column(Modifier) {
            OptionTitleWindow(tk("EVOLVING!"), metrics)
            Spacer(Modifier.height(metrics.u * 4))
            OptionListWindow(metrics, Modifier.fillMaxWidth()) {
                Column(Modifier) {
                    // One sentence per pending evolution, joined with newlines; each gives the
                    // target species in that mon's own game.
                    val lines = evolving.joinToString("\n") { (mon, evo) ->
                        tr("{0} evolves into {1} when it arrives.", monLabel(mon), speciesLabel(evo.into, mon.game))
                    }
                    // maxLines = Int.MAX_VALUE keeps every evolution line visible, however many
                    // arrive at once.
                    GbaText(
                        lines,
                        color = OptionColors.label,
                        shadow = OptionColors.labelShadow,
                        metrics = metrics,
                        modifier = Modifier.padding(horizontal = metrics.u * 8, vertical = metrics.u * 4),
                        maxLines = Int.MAX_VALUE,
                    )
                    // The two buttons split the row evenly, each 1.4 row heights tall.
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = metrics.u * 4, vertical = metrics.u * 4),
                        horizontalArrangement = Arrangement.spacedBy(metrics.u * 4),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // DON'T EVOLVE calls onKeep and EVOLVE calls onTrade, which the caller
                        // maps to perform with evolve false or true.
                        OptionButton(
                            tk("DON'T EVOLVE"), metrics, onKeep,
                            Modifier.weight(1f).height(metrics.rowHeight * 1.4f),
                        )
                        OptionButton(
                            tk("EVOLVE"), metrics, onTrade,
                            Modifier.weight(1f).height(metrics.rowHeight * 1.4f),
                            value = true,
                        )
                    }
                }
            }
        }
    }
}
