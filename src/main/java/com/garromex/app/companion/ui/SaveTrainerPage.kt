/*
 * Builds the trainer summary screen from a PcBoxesState and a TrainerBagEditor: a trainer window,
 * a Pokédex window and, when Gen 3 save data is loaded, an event-ticket window. TrainerPage
 * measures the space it is given, chooses a side-by-side or stacked layout, and passes the
 * nullable Gen 3 data down so each window can show or hide its Gen 3 rows. None of the windows
 * change save data themselves; each editable row or button only sets state.editing to an Editing
 * value, and whatever observes that state performs the edit. onMissing is passed straight through
 * to a single optional button.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.garromex.app.companion.data.save.Gen3Event
import com.garromex.app.companion.data.save.Gen3SaveData
import com.garromex.app.companion.data.save.TrainerBagEditor
import com.garromex.app.companion.i18n.groupedNumber
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/**
 * The layout test compares width against height times 1.1: 800×700 gives 800 > 770, so two
 * columns; 700×700 gives 700 > 770 false, so the stacked column. m supplies the spacing unit m.u
 * and the main text size; small is used for the dex buttons and the event note.
 */
@Composable
fun TrainerPage(
    state: PcBoxesState,
    bag: TrainerBagEditor,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    modifier: Modifier,
    onMissing: (() -> Unit)? = null,
) {
    // Gen 3 save data is only used when a Gen 3 editor is loaded.
    val data = if (state.gen3 != null) state.data3 else null
    // Wide: trainer on the left, dex and events stacked on the right.
    // Narrow: the same windows stacked top-to-bottom.
    BoxWithConstraints(modifier) {
        // Two columns only when the space is more than 1.1 times wider than tall.
        if (maxWidth > maxHeight * 1.1f) {
            // Both branches use the same gap of four m.u units, so the spacing does not change
            // when the layout switches.
            val gap = m.u * 4f
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                // The trainer window takes 0.4 of the row's width.
                TrainerWindow(
                    state, bag, data, m,
                    Modifier.weight(0.4f).let {
                        // It fills the row's height only when the events window exists; otherwise
                        // it keeps its content height beside a right column that holds only the
                        // dex window.
                        if (data != null) it.fillMaxHeight() else it
                    },
                )
                // fillMaxHeight gives the right column a bounded height, so the events window's
                // weight(1f) can take whatever height the dex window leaves.
                Column(
                    modifier = Modifier.weight(0.6f).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(gap),
                ) {
                    DexWindow(state, bag, m, small, Modifier.fillMaxWidth(), onMissing)
                    // Without Gen 3 data the right column holds only the dex window.
                    if (data != null)
                        EventsWindow(state, data, m, small, Modifier.weight(1f).fillMaxWidth())
                }
            }
        } else {
            val gap = m.u * 4f
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(gap),
            ) {
                // Stacked, the trainer and dex windows keep their natural heights and the events
                // window below them takes the remaining height through its weight.
                TrainerWindow(state, bag, data, m, Modifier.fillMaxWidth())
                DexWindow(state, bag, m, small, Modifier.fillMaxWidth(), onMissing)
                if (data != null) {
                    EventsWindow(
                        state, data, m, small,
                        Modifier.weight(1f).fillMaxWidth(),
                    )
                }
            }
        }
    }
}

// Trainer window: name, ID, play time and money, plus coins for Gen 3 saves.
@Composable
private fun TrainerWindow(
    state: PcBoxesState,
    editor: TrainerBagEditor,
    data: com.garromex.app.companion.data.save.Gen3SaveData?,
    m: GbaTextMetrics,
    modifier: Modifier,
) {
    // The name and ID come from state.data, while time, money and coins come from the editor or
    // the Gen 3 data.
    val parsed = state.data
    OptionListWindow(m, modifier) {
        Column {
            PanelHeader(tr("TRAINER"), m)
            // The rows scroll when the window is shorter than its content.
            Column(
                modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
            ) {
                // Name and ID are display-only; their onClick does nothing and they show no
                // chevron.
                OptionLine(tk("NAME"), parsed.trainerName, false, m, labelWidth = 0.5f, divider = true, onClick = {})
                OptionLine(
                    tk("ID No."), id5(parsed.trainerId), false, m,
                    labelWidth = 0.5f, divider = true, striped = true, onClick = {},
                )
                // OptionLine returns Unit, so the let result is non-null exactly when playTime
                // exists, and noTime is true only when there is no play time. With time, the rows
                // are NAME plain, ID shaded, TIME plain, MONEY shaded, COINS plain; without time,
                // MONEY is plain and COINS shaded.
                val noTime = editor.playTime?.let { t ->
                    OptionLine(tk("TIME"), t, false, m, labelWidth = 0.5f, divider = true, onClick = {})
                } == null
                // Zebra shading alternates by row, so it shifts with the optional time row.
                OptionLine(
                    tk("MONEY"),
                    "¥${groupedNumber(editor.money)}",
                    false, m,
                    labelWidth = 0.5f,
                    divider = data != null,
                    showChevron = true,
                    striped = !noTime,
                    onClick = { state.editing = PcBoxesState.Editing.Money },
                )
                // Coins exist only for Gen 3 saves. This is the last row, so it has no divider,
                // and the money row draws one only when this row follows it.
                if (data != null) {
                    OptionLine(
                        tk("COINS"),
                        groupedNumber(data.coins.toLong()),
                        false, m,
                        labelWidth = 0.5f,
                        showChevron = true,
                        striped = noTime,
                        onClick = { state.editing = PcBoxesState.Editing.Coins },
                    )
                }
            }
        }
    }
}

// Pokédex window: regional and national seen/caught counts, plus quick-fill actions.
@Composable
private fun DexWindow(
    state: PcBoxesState,
    editor: TrainerBagEditor,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    modifier: Modifier,
    onMissing: (() -> Unit)?,
) {
    // All counts and the optional region label come from the editor's dex, not from the parsed
    // save.
    val dex = editor.dex
    OptionListWindow(m, modifier) {
        Column {
            PanelHeader(tr("POKéDEX"), m)
            // The regional row appears only when the dex has a region label; the national row is
            // shaded only in that case, so shading still alternates.
            dex.regionLabel?.let { region ->
                OptionLine(
                    tk(region),
                    tr("{0} SEEN · {1} CAUGHT", dex.regionalSeen, dex.regionalCaught),
                    false, m,
                    labelWidth = 0.3f, divider = true, onClick = {},
                )
            }
            OptionLine(
                tk("NATIONAL"),
                tr("{0} SEEN · {1} CAUGHT", dex.seen, dex.caught),
                false, m,
                labelWidth = 0.3f,
                striped = (dex.regionLabel != null),
                onClick = {},
            )
            // Each action only selects a dex edit; the editing state handles the rest.
            Row(
                modifier = Modifier.fillMaxWidth().padding(m.u * 3f),
                horizontalArrangement = Arrangement.spacedBy(m.u * 3f),
            ) {
                // The buttons share the row width equally by weight: three buttons without
                // onMissing, four with it.
                for ((label, action) in listOf(
                    tk("ADD MINE") to PcBoxesState.DexAction.REGISTER_OWNED,
                    tk("ALL SEEN") to PcBoxesState.DexAction.ALL_SEEN,
                    tk("ALL CAUGHT") to PcBoxesState.DexAction.ALL_CAUGHT,
                )) {
                    OptionButton(
                        label = label,
                        metrics = small,
                        onClick = { state.editing = PcBoxesState.Editing.Dex(action) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Shown only when the host supplies a handler.
                if (onMissing != null) {
                    OptionButton(
                        label = tk("MISSING"),
                        metrics = small,
                        onClick = onMissing,
                        modifier = Modifier.weight(1f),
                        value = true,
                    )
                }
            }
        }
    }
}

// Event-ticket window: one row per ticket for the save's format, showing its state.
@Composable
private fun EventsWindow(
    state: PcBoxesState,
    data: com.garromex.app.companion.data.save.Gen3SaveData,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    modifier: Modifier,
) {
    // If the format has no tickets, the list is empty, so no rows and no note are drawn.
    val events = Gen3Event.forFormat(data.format)
    OptionListWindow(m, modifier) {
        Column {
            PanelHeader(tr("EVENT TICKETS"), m)
            Column(
                modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
            ) {
                // state.gen3!! depends on TrainerPage creating this window only when data is
                // non-null, which happens only when state.gen3 is non-null. With three tickets,
                // rows 0 and 1 get dividers and only row 1 is shaded.
                events.forEachIndexed { i, event ->
                    val s = state.gen3!!.eventState(event)
                    // Every row except the last is text-shifted, odd-indexed rows are shaded, and
                    // only tickets still available get the chevron.
                    OptionLine(
                        bagItemLabel(event.item),
                        tk(
                            when (s) {
                                // The when covers all three states, so each ticket shows exactly
                                // one of GET, IN BAG or USED.
                                Gen3Event.State.AVAILABLE -> "GET"
                                Gen3Event.State.HAS -> "IN BAG"
                                Gen3Event.State.DONE -> "USED"
                            },
                        ),
                        false, m,
                        labelWidth = 0.62f,
                        divider = (i < events.lastIndex),
                        showChevron = s == Gen3Event.State.AVAILABLE,
                        striped = (i % 2 == 1),
                        onClick = { state.editing = PcBoxesState.Editing.Event(event) },
                    )
                }
                // One format note under the list, taken from the first ticket.
                events.firstOrNull()?.let { ev ->
                    GbaText(
                        text = ev.note(data.format),
                        color = OptionColors.muted, shadow = OptionColors.mutedShadow,
                        metrics = small,
                        modifier = Modifier.padding(m.u * 4f, m.u * 2f),
                        maxLines = Int.MAX_VALUE,
                    )
                }
            }
        }
    }
}
