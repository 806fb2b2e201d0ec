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
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.Hunt
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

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

/**
 * The no-hunt state: what a hunt does, the START button and, when there are
 * any, the earlier hunts.
 */
@Composable
private fun HuntNone(
    metrics: GbaTextMetrics,
    hunts: List<Hunt>,
    onStart: () -> Unit,
    onOpen: (Hunt) -> Unit,
) {
    val u = metrics.u
    // Row 0 of the history list is its title, so the cursor starts on the first hunt.
    val cursor = rememberSaveable { mutableStateOf(1) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 640.dp)) {
            OptionTitleWindow(tk("SHINY HUNT"), metrics, Modifier, tk("NO HUNT"))
            Spacer(Modifier.height(u * 4))
            // A non-filling weight lets this window share height with the history window without
            // forcing either one to fill.
            OptionListWindow(metrics, Modifier.fillMaxWidth().weight(1f, false)) {
                Column(
                    Modifier.padding(horizontal = 8 * u, vertical = 6 * u),
                    verticalArrangement = Arrangement.spacedBy(6 * u),
                ) {
                    // Only this inner column scrolls, and its non-filling weight lets it shrink
                    // first. That way the START button stays on screen when the text runs long.
                    Column(
                        Modifier.weight(1f, false).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(6 * u),
                    ) {
                        GbaText(
                            tr("Start a hunt and the companion counts it for you: wild encounters, resets or hatched eggs. It keeps your odds and time, stops fast forward when a shiny shows up, and holds LOAD STATE for a moment so a slip can't lose it."),
                            OptionColors.label, OptionColors.labelShadow, metrics,
                            maxLines = Int.MAX_VALUE,
                        )
                    }
                    OptionButton(
                        tk("START A HUNT"), metrics, onStart,
                        Modifier.fillMaxWidth().height(metrics.rowHeight * 1.4f).focusStart(true),
                        null, true,
                    )
                }
            }
            // With no earlier hunts, the history window and its spacer are left out entirely.
            if (hunts.isNotEmpty()) {
                Spacer(Modifier.height(u * 4))
                // Keyed on metrics, so the icon factory is rebuilt only when lineHeight can
                // change. Otherwise the same lambda is reused across recompositions.
                val icon: (Int) -> @Composable () -> Unit = remember(metrics) {
                    { species ->
                        {
                            Box {
                                SpeciesIcon(
                                    huntIcon(species),
                                    metrics.lineHeight * 1.6f,
                                    Modifier.requiredSize(metrics.lineHeight * 1.6f),
                                )
                            }
                        }
                    }
                }
                // The group title must stay first in this list. The cursor's starting value of 1
                // depends on index 0 being the title.
                val rows = listOf(groupTitle(tk("EARLIER HUNTS"))) +
                    hunts.map { h -> earlierRow(h, icon) { onOpen(h) } }
                OptionListWindow(metrics, Modifier.fillMaxWidth().weight(1f, false)) {
                    OptionRowsScrollable(
                        metrics = metrics, rows = rows, cursor = cursor.value,
                        verticalArrangement = Arrangement.spacedBy(2 * metrics.u),
                        // Fill, not hug: the column only outgrows the viewport
                        // once the list really needs to scroll.
                        modifier = Modifier.fillMaxSize().padding(start = 8 * metrics.u, top = 6 * metrics.u, bottom = 3 * metrics.u),
                    )
                }
            }
        }
    }
}
