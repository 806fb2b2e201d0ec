package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.garromex.app.companion.ShinyHunts
import com.garromex.app.companion.StateSlots
import com.garromex.app.companion.data.Hunt
import com.garromex.app.companion.data.HuntMethod
import com.garromex.app.companion.data.PokedexSource
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.speciesName
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

private fun selectedIndex(selectedIndex: MutableState<Int>): Int = selectedIndex.value

private fun setSelectedIndex(selectedIndex: MutableState<Int>, value: Int) {
    selectedIndex.value = value
}

private fun showPicker(showPicker: MutableState<Boolean>): Boolean = showPicker.value

private fun setShowPicker(showPicker: MutableState<Boolean>, value: Boolean) {
    showPicker.value = value
}

private fun pick(pick: MutableState<HuntPick?>): HuntPick? = pick.value

private fun confirm(confirm: MutableState<Triple<String, String, () -> Unit>?>): Triple<String, String, () -> Unit>? =
    confirm.value

@Composable
private fun settingRows(
    rows: List<SettingRow>,
    metrics: GbaTextMetrics,
    state: MutableState<Int>,
) {
    // Keep the remembered cursor inside the current row list.
    val index = selectedIndex(state).coerceIn(0, rows.lastIndex)
    // rows must not be empty; with none, lastIndex is -1 and coerceIn throws.
    GroupedRows(
        rows,
        metrics,
        index,
        { i ->
            setSelectedIndex(state, i)
            // The cursor is stored before onClick runs, so whatever the action opens, the clicked
            // row stays selected.
            rows[i].onClick()
        },
        labelWeight = 0.6f,
        onIndexChanged = { i -> setSelectedIndex(state, i) },
    )
}

private fun onMethodPicked(
    view: SnapshotView,
    pick: MutableState<HuntPick?>,
    showPicker: MutableState<Boolean>,
    method: HuntMethod,
) {
    // Every handler drops the pending pick first, so none is left once the hunt changes.
    setPick(pick, null)

    // The first battle opponent, if any, becomes the new hunt's target.
    val opp = view.battleOpponent.firstOrNull()
    setShowPicker(showPicker, false)
    // With no battle opponent the hunt starts untargeted, with species 0 and an empty name.
    ShinyHunts.newHunt(
        method,
        opp?.species ?: 0,
        opp?.let { speciesName(it.species) } ?: "",
        0,
    )
}

private fun onMethodChanged(hunt: Hunt, pick: MutableState<HuntPick?>, method: HuntMethod) {
    setPick(pick, null)
    ShinyHunts.update(hunt.copy(method = method))
}

private fun onTargetChanged(hunt: Hunt, pick: MutableState<HuntPick?>, speciesId: Int) {
    setPick(pick, null)
    // Species 0 means no target, so the name is blanked rather than looked up.
    ShinyHunts.update(
        hunt.copy(target = speciesId, targetName = if (speciesId == 0) "" else speciesName(speciesId))
    )
}

private fun onCountChanged(hunt: Hunt, pick: MutableState<HuntPick?>, count: Int) {
    setPick(pick, null)
    ShinyHunts.update(hunt.copy(count = count))
}

private fun onGameChanged(hunt: Hunt, pick: MutableState<HuntPick?>, gameId: Int) {
    setPick(pick, null)
    ShinyHunts.update(hunt.copy(game = gameId))
}

private fun onEarlierAction(
    pick: MutableState<HuntPick?>,
    showPicker: MutableState<Boolean>,
    confirm: MutableState<Triple<String, String, () -> Unit>?>,
    active: HuntPick,
    action: EarlierAction,
) {
    setPick(pick, null)
    // active must be a HuntPick.Earlier here, or the cast fails. Continue resumes at once and
    // closes the picker, while delete only runs once confirmed and leaves the picker open.
    if (action == EarlierAction.CONTINUE) {
        ShinyHunts.resume((active as HuntPick.Earlier).hunt)
        setShowPicker(showPicker, false)
    } else setConfirm(confirm,
        Triple(
            tr("DELETE THIS HUNT?"),
            tr("Forgets this hunt and its count for good."),
            { ShinyHunts.delete((active as HuntPick.Earlier).hunt) },
        )
    )
}

private fun runConfirm(confirm: MutableState<Triple<String, String, () -> Unit>?>, action: () -> Unit) {
    // The dialog is cleared before the action runs, so an action that sets a new confirmation
    // keeps it.
    setConfirm(confirm, null)
    action()
}

@Composable
private fun HuntDashboard(
    hunt: Hunt,
    index: Int,
    metrics: GbaTextMetrics,
    slots: StateSlots,
    onPickMethod: () -> Unit,
    onPickTarget: () -> Unit,
    onPickCount: () -> Unit,
    onPickGame: () -> Unit,
) {
    val u = metrics.u
    val bigMetrics = rememberGbaTextMetrics(3f)
    val smallMetrics = rememberGbaTextMetrics(1f)
    val tables = LocalPartyDex.current
    // Sprite of the hunted species, only when the dex tables are loaded and a target is set.
    val picture = if (tables != null && hunt.target != 0) {
        rememberRomBitmap(tables, hunt.target, PokedexSource::cachedHuntSprite, PokedexSource::huntSprite)
    } else {
        null
    }
    // Dashboard rows are 30% taller than list rows, for example 20 becomes 26.
    val rowHeight = metrics.rowHeight * 1.3f
    Column(Modifier.fillMaxSize()) {
        OptionTitleWindow(
            tk("SHINY HUNT"),
            metrics,
            subtitle = methodLabel(hunt.method),
            compact = true,
        )
        WindowGap(metrics)
        OptionListWindow(metrics, Modifier.fillMaxWidth().weight(1f)) {
            HuntDashboardRows(
                u, slots, onPickMethod, onPickTarget, hunt, metrics, picture, bigMetrics,
                index, smallMetrics, onPickGame, rowHeight, onPickCount,
            )
        }
    }
}

// The history card and party strip of this version, on its hunt record (shinySpecies, legSpecies, ...).
/**
 * ⚕ Shiny-hunt tool, in the motif. Counts wild encounters, resets or hatched
 * eggs, and stops the game's fast-forward the moment a shiny shows.
 */
/** One history entry, phone-identical: slot plate, facts, finished tag. */
@Composable
private fun HuntDetail(h: Hunt, metrics: GbaTextMetrics) {
    // This is the default label pair, used wherever the shiny setium treatment does not apply.
    val fg = OptionColors.label; val sh = OptionColors.labelShadow
    // The SAME section grammar as the live hunt — the shiny plate on the
    // standard ground (same size band), slot · saved art inside, CAUGHT in
    // the header's slot, footer arrows near the series grain — so the tablet
    // detail IS the live hunt's skin, not a parallel component. Incomplete
    // tail: the trailing section swaps to the live progress layout.
    val shiny = h.shinySpecies.isNotEmpty()
    // The status match ignores case, so "INCOMPLETE" and "Incomplete" both count. Any other status
    // falls through to the shiny art or the empty window.
    val incomplete = h.status.equals("incomplete", ignoreCase = true)
    HuntStage(
        metrics,
        { mod ->
            OptionTitleWindow(
                if (shiny) h.shinySpecies.take(12).uppercase() else "✦  #${h.species}  ✦",
                metrics, Modifier.fillMaxWidth(), "", null,
                if (shiny) { packed, _ -> "P${1 and 0xF}" to packed.shl(4) } else null,
                trailing = {
                    // A CONFIRMED mark on a FOUND hunt, not an implied one:
                    // "Caught" states what actually happened, and ours means
                    // the game-catch check matched a run species to a party
                    // member (the "not verified" judgment lives in the web app,
                    // which decides its own half). An incomplete tail has
                    // nothing to mark — its trailing IS the party. No received
                    // mark: a trade is not a shiny caught.
                    if (!shiny || incomplete) null
                    else ({
                        // The CAUGHT mark shows only on a shiny, complete hunt. Passing null
                        // leaves the header's trailing slot empty.
                        GbaText("\u271B CAUGHT", OptionColors.setium, OptionColors.setiumShadow, metrics)
                    })
                })
        },
        { mod ->
            if (incomplete) {
                // With zero legs the heading reads INCOMPLETE instead of a count. The strip below
                // then draws nothing.
                val n = h.legSpecies.size
                OptionListWindow(metrics, mod, 0L, 0, {
                    Column(Modifier.fillMaxWidth().padding(horizontal = metrics.u * 2, vertical = metrics.u)) {
                        GbaText(
                            if (n > 0) "CAUGHT $n BEFORE THE SHINY" else "INCOMPLETE",
                            OptionColors.setium, OptionColors.setiumShadow, metrics,
                        )
                        // The list is passed in stored order. The strip itself flips it to newest
                        // first.
                        HuntPartyStrip(h.legSpecies, HuntPartyColor.Green, metrics)
                    }
                })
            } else if (shiny && h.shinySpecies.isNotEmpty())
                // The art key is the String hash of the shiny species widened to Long, so the same
                // name always gets the same art. Two different names can still share a key.
                HuntArtSection(h.shinySpecies.hashCode().toLong(), metrics, withSlot = true, modifier = mod)
            else OptionListWindow(metrics, mod, 0L, 0, {})
        },
        { mod ->
            val n = h.specials.size
            OptionListWindow(metrics, mod, 0L, 0, {
                Column(Modifier.fillMaxWidth().padding(horizontal = metrics.u * 2, vertical = metrics.u)) {
                    // With no specials the count is dropped and the heading reads SHINY LEG alone.
                    GbaText(
                        if (n > 0) "SHINY LEG $n OF $n" else "SHINY LEG",
                        // Keep the rhythm: the shiny shell once the forme's in,
                        // else the shared window body treatment.
                        if (shiny) OptionColors.setium else fg,
                        if (shiny) OptionColors.setiumShadow else sh,
                        metrics,
                    )
                    Text(
                        if (shiny) "${h.species.let { speciesName(it) }.uppercase()}${h.shinySpecies.lowercase()}"
                        else "—", fg, metrics,
                    )
                }
            })
        },
        footer = { fm ->
            // Phone-identical fields, read-only: same rows, same order, the
            // hub's chrome language — the list does what it can with depth
            // (legs trace in full without fit's scale-down cap).
            GbaText(
                "#${h.species} ${speciesName(h.species)}  ·  ${fmtN(h.encounters)} seen  ·  ${humanElapsed(h.elapsedMs)}",
                fg, sh, fm, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        },
        blink = false, alert = true, footerTone = FrameTone.Sass,
    )
}

/**
 * Party colors compose — the hunt's tiny annex, and the proof a composition
 * scheme survives dark mode. Dark mode splits status across colors CLOSE TO
 * ONE ANOTHER (warm-aqua frame for running, coral-rose alerts, setium only
 * for the shiny moment), so an independent color for the catch line
 * collides: the button needed aqua, and aqua read as "this is running."
 * Treat the party as ANOTHER FRAME instead — a quiet LINE, same grammar as
 * the frame around it: GREEN for caught legs on the trace (the addendum's
 * own color logic, transposed: green = a good thing happened), never lit.
 * Composes anywhere — the live catch leg, or a history entry. Empty: the
 * caller hides the annex entirely (no text, a pure no-op).
 */
internal enum class HuntPartyColor { Green } // announced by its neighbors — nothing blinks additionally

@Composable
internal fun HuntPartyStrip(trace: List<Int>, color: HuntPartyColor, metrics: GbaTextMetrics) {
    // Returning before the Row means an empty trace takes no padding or height at all.
    if (trace.isEmpty()) return // the annex, a pure no-op: nothing caught, nothing shown
    val u = metrics.u
    // This is a `when` expression over the enum, so adding a HuntPartyColor value will not compile
    // until it gets an accent here.
    val accent = when (color) {
        HuntPartyColor.Green -> accentGreen(false)
    }
    // asReversed is a reversed view, not a copy. A trace of [A, B, C] reads C B A, so the latest
    // catch sits leftmost.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4 * u, vertical = u),
        horizontalArrangement = Arrangement.spacedBy(2 * u, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Newest leg FIRST: any party plus the trace fits the band no matter
        // how long it grows, and the fresh catch is always the leftmost.
        trace.asReversed().forEach { s ->
            Text("✦${speciesName(s)}", accent, metrics, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

