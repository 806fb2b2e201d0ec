package com.garromex.app.companion.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.TurnOutcome
import com.garromex.app.companion.data.WhatIf
import com.garromex.app.companion.data.moveWhatIf
import com.garromex.app.companion.data.switchWhatIf
import com.garromex.app.companion.i18n.tr

/** How long a press must be held before the preview shows. */
const val PREVIEW_HOLD_MS = 350L

/**
 * Drives in-place "what if" previews: [onHold] turns true once a press is held [PREVIEW_HOLD_MS]
 * without leaving the touch slop, and false once every pointer is released. A press that lifts or
 * moves away earlier is left alone. [enabled]=false returns the modifier unchanged. Watches with
 * [PointerEventPass.Initial], consumes events only while held, and reads [onHold] through
 * [rememberUpdatedState].
 */
fun Modifier.holdToPreview(
    enabled: Boolean,
    onHold: (Boolean) -> Unit,
): Modifier = if (!enabled) this else composed {
    // pointerInput is keyed on Unit and never restarts, so it calls the latest onHold through this
    // state.
    val currentOnHold by rememberUpdatedState(onHold)
    pointerInput(Unit) {
        awaitEachGesture {
            // Watches the Initial pass and accepts an already consumed down, so the hold is seen
            // before child clickables or scrollers act on it.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            val slop = viewConfiguration.touchSlop
            var early = false
            // A timeout means the hold succeeded; leaving the loop early means the press lifted,
            // vanished or dragged, and the early flag tells the two apart.
            withTimeoutOrNull(PREVIEW_HOLD_MS) {
                while (true) {
                    val e = awaitPointerEvent(PointerEventPass.Initial)
                    val c = e.changes.firstOrNull { it.id == down.id }
                    // A missing change means the first pointer is gone; moving past touch slop is
                    // left to scrolling.
                    if (c == null || !c.pressed || (c.position - down.position).getDistance() > slop) {
                        early = true; break
                    }
                }
            }
            if (early) return@awaitEachGesture
            currentOnHold(true)
            try {
                while (true) {
                    val e = awaitPointerEvent(PointerEventPass.Initial)
                    // Everything is consumed while held, so the release does not also click the
                    // row underneath.
                    e.changes.forEach { it.consume() }
                    // Ends only when every pointer is up, not just the first one.
                    if (e.changes.none { it.pressed }) break
                }
            } finally {
                currentOnHold(false)
            }
        }
    }
}

/** While spoilers are hidden, previews work from the foe without its unseen details. */
fun foeForPreview(foe: MonView): MonView =
    if (Spoilers.hiding) foe.copy(moves = emptyList()) else foe

/** Titled card with the turn verdict and the damage lines of a [WhatIf]. */
@Composable
fun WhatIfCard(
    title: String,
    w: WhatIf,
    m: GbaTextMetrics,
    modifier: Modifier = Modifier,
    switching: Boolean = false,
) {
    OptionListWindow(m, modifier) {
        Column(
            verticalArrangement = Arrangement.spacedBy(m.u),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(m.u * 3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GbaText(title, OptionColors.label, OptionColors.labelShadow, m)
                w.outcome?.let { o -> VerdictPill(outcomeWords(o, switching), outcomeColor(o)) }
            }
            w.dealt?.let { d ->
                GbaText(tr("YOU HIT {0}", damageWords(d)), OptionColors.value, OptionColors.valueShadow, m)
            }
            w.hitBack?.let { b ->
                val move = w.hitBackMove
                // The move name is appended only when known, giving "label (move)".
                val reading = if (move != null) "${b.label} ($move)" else b.label
                GbaText(tr("FOE HITS BACK {0}", reading), OptionColors.value, OptionColors.valueShadow, m)
            }
        }
    }
}

fun outcomeWords(o: TurnOutcome, switching: Boolean): String = when (o) {
    TurnOutcome.KO_FIRST -> tr("KO FIRST")
    TurnOutcome.SURVIVE -> tr(if (switching) "TAKES IT" else "YOU SURVIVE")
    TurnOutcome.MAY_FAINT -> tr("MAY FAINT")
    TurnOutcome.FAINT -> tr("FAINTS")
}

fun outcomeColor(o: TurnOutcome): Color = when (o) {
    // KO_FIRST and SURVIVE share the favourable colour; only FAINT uses the low end.
    TurnOutcome.KO_FIRST, TurnOutcome.SURVIVE -> verdictColor(200)
    TurnOutcome.MAY_FAINT -> suggestGold
    TurnOutcome.FAINT -> verdictColor(50)
}

/**
 * The held-row state, paired with the row to preview: the held row if any, else [row];
 * null when not [enabled].
 */
@Composable
fun rememberHeldRow(enabled: Boolean, row: Int?): Pair<MutableState<Int?>, Int?> {
    val held = remember { mutableStateOf<Int?>(null) }
    // A held row takes priority over the given row; disabled always yields null, even with a row
    // still held.
    return held to (held.value ?: row).takeIf { enabled }
}

/** Alignment away from a held row: bottom for rows before [firstHalf], top for the rest. */
fun awayFrom(row: Int, firstHalf: Int): Alignment =
    if (row < firstHalf) Alignment.BottomCenter else Alignment.TopCenter

/** Holds [index] open on [held] so the parent can mount its preview card in place of the menu. */
fun Modifier.holdRow(
    enabled: Boolean,
    index: Int,
    held: MutableState<Int?>,
): Modifier = holdToPreview(enabled) { h ->
    if (h) held.value = index else if (held.value == index) held.value = null
}

/** Move-row preview: what your strike would do and what the foe turn would return. */
@Composable
fun MoveWhatIfCard(
    moves: List<MoveView>,
    index: Int,
    mate: MonView?,
    foe: MonView?,
    m: GbaTextMetrics,
    modifier: Modifier = Modifier,
) {
    // Any missing move, mate or foe means no card at all.
    val move = moves.getOrNull(index) ?: return
    val a = mate ?: return
    val d = foe ?: return
    val hiding = Spoilers.hiding
    // Keyed on hiding so toggling spoilers recomputes the preview; a null what-if shows no card.
    val w = remember(hiding, move, a, d) { moveWhatIf(a, foeForPreview(d), move, !Spoilers.hiding) } ?: return
    WhatIfCard(move.name, w, m, modifier)
}

/** Switch-row preview: how the swap-in would trade with the foe. */
@Composable
fun SwitchWhatIfCard(
    mate: MonView,
    foe: MonView?,
    m: GbaTextMetrics,
    modifier: Modifier = Modifier,
) {
    val d = foe ?: return
    val hiding = Spoilers.hiding
    val w = remember(hiding, mate, d) { switchWhatIf(mate, foeForPreview(d)) } ?: return
    WhatIfCard(mate.shownName, w, m, modifier, switching = true)
}
