/*
 * Draws a card of move-learning advice in the top-right corner of the HUD. MoveLearningOverlay
 * checks the visibility flags and hands off to MoveLearningHudCard. That card reads the pending
 * learning, the party member and the tables from the snapshot, and computes the advice on the IO
 * dispatcher. It then replaces LocalDensity with a whole-pixel scale and renders a forget/learn
 * line or a single verdict line.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

import com.garromex.app.companion.FieldHudPart
import com.garromex.app.companion.FieldHudStyle
import com.garromex.app.companion.data.MoveAdvice
import com.garromex.app.companion.data.MoveLearning
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.Verdict
import com.garromex.app.companion.data.lookupMove
import com.garromex.app.companion.data.typeName
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppColors

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The move-learning advice card over the game HUD: shown while [active] and not [suppressed],
 *  a move learning is pending, and the HUD [style] shows move advice. */
@Composable
internal fun MoveLearningOverlay(
    active: Boolean,
    suppressed: Boolean,
    snapshot: SnapshotView,
    style: FieldHudStyle,
) {
    if (!active || suppressed) return
    if (snapshot.moveLearning != null && style.shows(FieldHudPart.MOVE_ADVICE)) {
        MoveLearningHudCard(snapshot, style)
    }
}

@Composable
fun MoveLearningHudCard(
    snapshot: SnapshotView,
    style: FieldHudStyle,
    modifier: Modifier = Modifier,
) {
    // Each of these guards ends the composable without drawing anything: when no learning is
    // pending, when partyIndex falls outside the party, when no pokedex tables exist, or when
    // MoveLearning cannot advise with the given tables.
    val learning = snapshot.moveLearning ?: return
    val mon = snapshot.party.getOrNull(learning.partyIndex) ?: return
    val tables = snapshot.pokedex?.tables ?: return
    if (!MoveLearning.advises || !MoveLearning.available(tables, snapshot.guideTables)) return
    // The state restarts whenever tables, mon or the learned move changes, and it starts again
    // from null.
    val advice by produceState<MoveAdvice?>(null, tables, mon, learning.move) {
        // The value is cleared first, so the advice for the previous key is not shown while the
        // new advice is computed.
        value = null
        value = withContext(Dispatchers.IO) {
            MoveLearning.advise(tables, mon, learning.move)
        }
    }
    // The card stays hidden until advise has returned a non-null result.
    val loaded = advice ?: return
    val baseDensity = LocalDensity.current
    // Snap the HUD to whole pixels per 16 units, shifted by the configured size step.
    val requestedTextScale =
        (with(baseDensity) { 20.dp.toPx() } / 16f).roundToInt().coerceAtLeast(2) + style.size.step
    // As an example, at a base density of 2.625, 20.dp is 52.5 px, 52.5/16 rounds to 3, and a size
    // step of -2 gives 1. That value is raised back to 2, so the scale never drops below 2
    // whatever the step is.
    val safeTextScale = requestedTextScale.coerceAtLeast(2)
    // With this density, 20.dp measures exactly safeTextScale*16 px. For a scale of 3, the density
    // is 2.4, so 20.dp is 48 px. The user's fontScale is copied over unchanged.
    val density = remember(safeTextScale, baseDensity.fontScale) {
        Density(
            density = safeTextScale * 16f / 20f,
            fontScale = baseDensity.fontScale,
        )
    }
    // Every dp value below this point, including the 12.dp padding and the 260.dp cap, is measured
    // with the snapped density instead of the device density.
    CompositionLocalProvider(
        LocalDensity provides density,
        LocalHudLook provides style.look,
    ) {
        // BoxWithConstraints supplies maxWidth, so the card is capped at 260.dp or at the
        // available width minus 24.dp, whichever is smaller.
        BoxWithConstraints(modifier.fillMaxSize()) {
            // u is the text unit from the metrics, and all of the card's padding, spacing and
            // panel sizes are multiples of it.
            val textMetrics = rememberGbaTextMetrics()
            val u = textMetrics.u
            val ink = ink
            val forget = loaded.forget
            val replacement = learning.move
            Column(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 12.dp, end = 12.dp)
                    .widthIn(max = minOf(260.dp, maxWidth - 24.dp))
                    .wrapContentWidth(Alignment.End)
                    .hudPanel(u, 4)
                    .padding(horizontal = 6 * u, vertical = 4 * u),
                verticalArrangement = Arrangement.spacedBy(u * 2),
                horizontalAlignment = Alignment.End,
            ) {
                GbaText(tr("MOVE REPLACEMENT"), ink.muted, ink.shadow, textMetrics, maxLines = 1)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A positive forget id takes precedence over the verdict. With any other
                    // value, the verdict chooses among SKIP, LEARNED and a plain LEARN.
                    if (forget > 0) {
                        GbaText(tr("FORGET"), ink.muted, ink.shadow, textMetrics)
                        Spacer(Modifier.width(u * 2))
                        GbaText(lookupMove(forget).name, typeColor(ink, forget), ink.shadow, textMetrics)
                        Spacer(Modifier.width(u * 5))
                        GbaText(tr("LEARN"), ink.muted, ink.shadow, textMetrics)
                        Spacer(Modifier.width(u * 2))
                        GbaText(lookupMove(replacement).name, typeColor(ink, replacement), ink.shadow, textMetrics)
                    } else if (loaded.verdict == Verdict.SKIP) {
                        GbaText(tr("SKIP"), ink.muted, ink.shadow, textMetrics)
                        Spacer(Modifier.width(u * 2))
                        GbaText(lookupMove(replacement).name, typeColor(ink, replacement), ink.shadow, textMetrics)
                    } else if (loaded.verdict == Verdict.KNOWN) {
                        GbaText(tr("LEARNED"), ink.muted, ink.shadow, textMetrics)
                        Spacer(Modifier.width(u * 2))
                        GbaText(lookupMove(replacement).name, typeColor(ink, replacement), ink.shadow, textMetrics)
                    } else {
                        GbaText(tr("LEARN"), ink.muted, ink.shadow, textMetrics)
                        Spacer(Modifier.width(u * 2))
                        GbaText(lookupMove(replacement).name, typeColor(ink, replacement), ink.shadow, textMetrics)
                    }
                }
            }
        }
    }
}

/**
 * The move's type is looked up by its name in AppColors.typeColors, and the plain text ink is used
 * when that name has no colour entry.
 */
private fun typeColor(ink: HudInk, moveId: Int): Color =
    AppColors.typeColors[typeName(lookupMove(moveId).type)] ?: ink.text
