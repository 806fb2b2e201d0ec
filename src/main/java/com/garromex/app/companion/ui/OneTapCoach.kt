/*
 * Builds the battle coach hints and draws them. rememberOneTapNumbers computes a OneTapNumbers
 * only when a move can be sent, both sides are present and gen1Buttons is off. oneTapNumbers
 * gathers turn order, the foe's hardest hit, a coach sentence, a better switch-in, per-move
 * outcomes and both speeds. OneTapStrip, CoachRow, CoachOrderPill and OutcomeTag render those
 * values. Spoilers.hiding is checked throughout: when set, order, outcomes and speeds are left
 * out, and a one-hit knockout is worded as a possibility.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.data.CoachPlan
import com.garromex.app.companion.data.CoachVerdict
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.TurnOrder
import com.garromex.app.companion.data.TurnOutcome
import com.garromex.app.companion.data.battleSpeed
import com.garromex.app.companion.data.coachPlan
import com.garromex.app.companion.data.hardestHit
import com.garromex.app.companion.data.moveWhatIf
import com.garromex.app.companion.data.switchRank
import com.garromex.app.companion.data.turnOrder
import com.garromex.app.companion.i18n.tr

private val CoachBulbLit = Color(0xFFF8C800)

/**
 * Spoilers.hiding is one of the remember keys, so the cached numbers are rebuilt when the spoiler
 * setting flips, not only when the battle inputs change.
 */
@Composable
fun rememberOneTapNumbers(
    yourSide: MonView?,
    foeSide: MonView?,
    party: List<MonView>,
    active: List<MonView>,
    canSend: Boolean,
): OneTapNumbers? = remember(yourSide, foeSide, party, active, canSend, Spoilers.hiding) {
    if (canSend && yourSide != null && foeSide != null && !gen1Buttons)
        oneTapNumbers(yourSide, foeSide, party, active) else null
}

fun oneTapNumbers(
    you: MonView,
    foe: MonView,
    party: List<MonView>,
    active: List<MonView>,
): OneTapNumbers {
    // Plan, switch ranks, threat and move outcomes are rated against the preview of the foe, while
    // turn order and speeds read foe directly.
    val preview = foeForPreview(foe)
    val order = if (Spoilers.hiding) null else turnOrder(you, foe)
    val threat = threatWords(foe, you)
    val plan = coachPlan(you, preview)
    // The rank for staying in is the bar a switch candidate must beat; a null stay lets any tier-2
    // candidate through.
    val stay = switchRank(you, preview, true)
    // Best sendable party member, only if it rates tier 2+ and beats staying in.
    val better = party.filter { canSendIn(it, active) }
        .mapNotNull { m -> switchRank(m, preview)?.let { m to it } }
        .maxByOrNull { it.second }
        ?.takeIf { (_, r) -> r.tier >= 2 && (stay == null || r > stay) }
        ?.first
    // Entries line up by index with you.moves. A move with no PP left, or whose what-if gives no
    // result, becomes a null entry rather than being dropped.
    val outcomes = if (Spoilers.hiding) emptyList() else you.moves.map { move -> move.takeIf { it.pp > 0 }?.let { moveWhatIf(you, preview, it)?.outcome } }
    // A pair of (yours, theirs) exists only when both battle speeds are known; if either is
    // missing the speed line is null.
    val speedLine = if (Spoilers.hiding) null else battleSpeed(you)?.let { yours ->
        battleSpeed(foe)?.let { theirs -> yours to theirs }
    }
    // With no coach plan there are no words; better still travels on its own in the result.
    val words = plan?.let { coachWords(it, better) }
    return OneTapNumbers(order, threat, words, outcomes, better, foe, speedLine)
}

fun threatWords(foe: MonView, you: MonView): String? {
    // Null comes back when there is no hardest hit or its maxPct is zero or below, so a foe that
    // cannot hurt you shows no threat text.
    val worst = hardestHit(foeForPreview(foe), you)?.second ?: return null
    return if (worst.maxPct <= 0) null else damageWords(worst)
}

fun coachWords(plan: CoachPlan, better: MonView? = null): String {
    val base = coachLine(plan, better)
    // The accuracy note is added only below 100% and never on a LOSES verdict. For example,
    // accuracy 85 with WINS gives the base line followed by "It hits 85% of the time."
    return if (plan.accuracy < 100 && plan.verdict != CoachVerdict.LOSES)
        "$base ${tr("It hits {0}% of the time.", plan.accuracy)}" else base
}

private fun coachLine(plan: CoachPlan, better: MonView?): String {
    val m = plan.move
    // While hiding spoilers, KO_NOW drops "before it can move", because that phrase would reveal
    // turn order.
    if (Spoilers.hiding && plan.verdict == CoachVerdict.KO_NOW)
        return tr("{0} can knock it out in one hit.", m)
    return when (plan.verdict) {
        CoachVerdict.KO_NOW -> tr("{0} knocks it out before it can move.", m)
        // A one-hit win gets its own wording. Multi-hit lines fall back to 0 when foeHits is
        // unknown.
        CoachVerdict.WINS -> if (plan.hits == 1)
            tr("{0} knocks it out, and it can't beat you first.", m)
        else
            tr("{0} wins: {1} hits, it needs {2} on you.", m, plan.hits, plan.foeHits ?: 0)
        // better is non-null only when oneTapNumbers found a sendable member of tier 2 or higher
        // that outranks staying in.
        CoachVerdict.LOSES -> if (better != null)
            tr("Careful: it beats you first. {0} would do better.", better.shownName)
        else
            tr("Careful: it beats you before {0} does. Think about switching.", m)
        CoachVerdict.CLOSE ->
            tr("{0} in {1} hits, it needs {2}: a close race.", m, plan.hits, plan.foeHits ?: 0)
        CoachVerdict.UNKNOWN -> if (plan.hits == 1)
            tr("{0} can knock it out in one hit.", m)
        else
            tr("{0} is your best hit: {1} hits to knock it out.", m, plan.hits)
    }
}

@Composable
fun CoachRow(text: String, modifier: Modifier = Modifier) {
    val g = rememberGbaTextMetrics(1f)
    // The minimum height keeps the row at 34dp even when the text fits on one line; maxLines = 2
    // lets a long coach line wrap once.
    OptionListWindow(g, modifier.fillMaxWidth().heightIn(min = 34.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(g.u * 4),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CoachBulb(OptionColors.labelShadow, g)
            GbaText(text, OptionColors.label, OptionColors.labelShadow, g, maxLines = 2)
        }
    }
}

@Composable
fun OneTapStrip(
    n: OneTapNumbers,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // Compact mode shrinks the metrics to 0.75 and draws a bare row on the backdrop with no
    // window. It shows only the order pill and a one-line threat, then returns before the full
    // layout.
    val g = rememberGbaTextMetrics(if (compact) 0.75f else 1f)
    if (compact) {
        Row(
            modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(g.u * 3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CoachOrderPill(n.order)
            n.threat?.let { threat ->
                GbaText(
                    tr("ITS BEST HIT ON YOU {0}", threat),
                    OptionColors.onBackdrop,
                    OptionColors.onBackdropShadow,
                    g,
                    maxLines = 1,
                )
            }
        }
        return
    }
    OptionListWindow(g, modifier.fillMaxWidth()) {
        Column(
            verticalArrangement = Arrangement.spacedBy(g.u * 2),
            horizontalAlignment = Alignment.Start,
        ) {
            // The foe line needs n.foe. Speeds are printed foe first, so the template receives
            // theirs before yours.
            n.foe?.let { foe ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(g.u * 3),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GbaText(foe.shownName, OptionColors.label, OptionColors.labelShadow, g, maxLines = 1)
                    GbaText(
                        tr("HP {0}/{1}", foe.hp, foe.maxHp),
                        OptionColors.value,
                        OptionColors.valueShadow,
                        g,
                        maxLines = 1,
                    )
                    n.speeds?.let { (yours, theirs) ->
                        GbaText(
                            tr("SPEED {0} VS YOUR {1}", theirs, yours),
                            OptionColors.label,
                            OptionColors.labelShadow,
                            g,
                            maxLines = 1,
                        )
                    }
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(g.u * 3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CoachOrderPill(n.order)
                n.threat?.let { threat ->
                    GbaText(
                        tr("ITS BEST HIT ON YOU {0}", threat),
                        OptionColors.value,
                        OptionColors.valueShadow,
                        g,
                    )
                }
            }
        }
    }
}

@Composable
fun CoachOrderPill(order: TurnOrder?) {
    // A null order, which is what hiding spoilers produces, draws no pill at all.
    when (order) {
        TurnOrder.YOU_FIRST -> VerdictPill(tr("YOU MOVE FIRST"), verdictColor(200))
        TurnOrder.FOE_FIRST -> VerdictPill(tr("IT MOVES FIRST"), verdictColor(50))
        TurnOrder.TIE -> VerdictPill(tr("SPEED TIE"), verdictGrey)
        null -> {}
    }
}

@Composable
fun CoachBulb(shadow: Color, m: GbaTextMetrics, size: Dp = m.u) {
    ShadowedPixelIcon(PixelIcons.bulb, CoachBulbLit, shadow, m, pixelSize = size)
}

/**
 * The strip shows only when there is an order or a threat to display. Under spoiler hiding the
 * order is null, so the strip depends on the threat alone.
 */
fun stripShown(n: OneTapNumbers?): Boolean =
    n != null && (n.order != null || n.threat != null)

private val STRIP_ROOM = 260.dp

/**
 * Compact is chosen when the device is compact or the room is under 260dp. For example, 240dp of
 * room gives true even on a non-compact device.
 */
fun stripCompact(room: Dp, deviceCompact: Boolean): Boolean =
    deviceCompact || room < STRIP_ROOM

@Composable
fun OutcomeTag(o: TurnOutcome) {
    VerdictPill(outcomeTagWords(o), outcomeColor(o))
}

/** SURVIVE reads as SAFE; every other outcome uses the shared outcome words. */
fun outcomeTagWords(o: TurnOutcome): String =
    if (o == TurnOutcome.SURVIVE) tr("SAFE") else outcomeWords(o, false)
