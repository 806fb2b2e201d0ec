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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garromex.app.companion.data.save.MissingDex
import com.garromex.app.companion.data.save.MonRef
import com.garromex.app.companion.data.save.TradeSide
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/**
 * Full-screen "MISSING" list. [view]'s entries are null while the other saves
 * are still being read; the filter buttons narrow the list to what the other
 * saves can send.
 */
@Composable
fun MissingPage(
    state: PcBoxesState,
    view: MissingView,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onGet: (MissingDex.Owned) -> Unit,
    onClose: () -> Unit,
) {
    // Rows that have a way get one subtitle line plus padding as extra height.
    val gap = 4
    val soloSub = subtitleMetrics(m).lineHeight + (m.u * 2)
    val all = view.entries
    // `filtered` is null exactly when `all` is, so both stay null while the other saves are read.
    val filtered = if (all == null) null else when (state.missingFilter) {
        MissingFilter.ALL -> all
        MissingFilter.CAN_COME -> all.filter { it.best?.reachable == true }
    }
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The count is left out while `all` is still null.
        ToolHeader(tk("MISSING"), "EDIT", m, all?.let { tr("{0} NOT CAUGHT", it.size) }, onClose)
        Spacer(Modifier.height(m.u * gap))
        Row(
            horizontalArrangement = Arrangement.spacedBy(m.u * gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MissingFilter.entries.forEach { f ->
                val label = when (f) {
                    MissingFilter.ALL -> "ALL"
                    MissingFilter.CAN_COME -> "IN MY SAVES"
                }
                val onFilter = { state.missingFilter = f }
                OptionButton(tk(label), m, onFilter, Modifier.focusStart(state.missingFilter == f), value = state.missingFilter == f)
            }
            Spacer(Modifier.weight(1f))
            // Counted over `all`, not `filtered`, so the number stays the same whichever filter is
            // on.
            if (all != null) BackdropText(tr("{0} CAN COME", all.count { it.best?.reachable == true }), small)
        }
        Spacer(Modifier.height(m.u * gap))
        OptionListWindow(m, Modifier.weight(1f).fillMaxWidth()) {
            // Messages sit inside the list window so the frame stays while
            // nothing can be listed.
            when {
                all == null -> Message(tr("Reading your other saves…"), m)
                all.isEmpty() -> Message(tr("Every Pokémon this Pokédex lists is caught."), m)
                // The `!!` cannot fail: this branch runs only after `all == null` was ruled out,
                // and `filtered` is null only when `all` is.
                filtered!!.isEmpty() -> Message(tr("None of your other saves can send one of them yet."), m)
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keys must be unique, since Compose throws on a duplicate key, so each
                    // species may appear only once.
                    itemsIndexed(filtered, key = { _, o -> o.species }) { i, o ->
                        val species = MissingDex.speciesName(state.editor, o.species)?.caps() ?: "#${o.species}"
                        OptionLine(
                            "No.${o.number.toString().padStart(3, '0')} $species",
                            o.best?.let { whereIn(it, state, view.sources) } ?: tk("NONE"),
                            false,
                            m,
                            rowHeight = if (o.best != null) m.rowHeight + soloSub else m.rowHeight,
                            labelWidth = 0.55f,
                            focusable = o.best?.reachable == true,
                            subtitle = o.best?.let { wayLine(it, view.sources) },
                            striped = i % 2 == 1,
                            onClick = { o.best?.takeIf { it.reachable }?.let(onGet) },
                        )
                    }
                }
            }
        }
    }
}

/** One-window note shown inside the list window, top-start aligned. */
@Composable
private fun Message(text: String, m: GbaTextMetrics) {
    Box(Modifier.fillMaxWidth().padding(m.u * 4), contentAlignment = Alignment.TopStart) {
        GbaText(text, OptionColors.label, OptionColors.labelShadow, m, maxLines = Int.MAX_VALUE)
    }
}

/**
 * The MISSING list's second line: which save has one and how it gets here.
 * [sources] names the other saves. A blocker, when present, replaces the line.
 */
internal fun wayLine(o: MissingDex.Owned, sources: List<TradeSide>): String {
    // `o.source` indexes `sources`, and an index outside it throws.
    val name = sources[o.source].label
    val base = when (o.way) {
        MissingDex.Way.TRADE -> tr("{0} · Lv{1} · TRADE", name, o.level)
        MissingDex.Way.PAL_PARK -> tr("{0} · Lv{1} · PAL PARK", name, o.level)
        MissingDex.Way.EVOLVES -> tr("{0} · {1} Lv{2} evolves in the trade", name, monLabel(o.mon), o.level)
        MissingDex.Way.TRADE_BACK -> tr("Your {0} Lv{1} · trade it to {2} and back", monLabel(o.mon), o.level, name)
        MissingDex.Way.POKE_TRANSFER -> tr("{0} · Lv{1} · POKÉ TRANSFER", name, o.level)
    }
    // A blocker keeps the save's name, so the reason reads as "name: blocker".
    return o.blocker?.let { "$name: $it" } ?: base
}

/** Where the mon sits: PARTY, or its box's name (read from the player's own
 *  save for a trade-back, else from the source save), falling back to "BOX n". */
internal fun whereIn(o: MissingDex.Owned, state: PcBoxesState, sources: List<TradeSide>): String = when (val at = o.at) {
    is MonRef.Party -> tr("PARTY")
    is MonRef.Pc -> {
        // A trade-back mon already sits in the player's own save, so its box name comes from
        // `state.editor`.
        val d = (if (o.way == MissingDex.Way.TRADE_BACK) state.editor else sources[o.source].editor).data
        // Boxes are zero-based, so a blank name for box 0 shows as "BOX 1".
        d.boxName(at.at.box).ifBlank { "BOX ${at.at.box + 1}" }
    }
}
