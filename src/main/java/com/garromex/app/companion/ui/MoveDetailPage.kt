/*
 * Renders a mon's move page: a fixed list of four move slots, with an arrow drawn on the selected
 * one, beside a scrollable card of facts about the move at the selected index. Clicking a filled
 * slot reports its index through onSelect, and the caller passes the choice back as selected, so
 * the page holds no selection state itself. The fact card looks up stats by move id and builds a
 * matchup chart for the move's type from the active type table. Its effect text comes from the
 * game's own description on 3DS games, or otherwise from moveEffectWords.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.times

import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.MoveStats
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.TypeMatchup
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.activeTypeNames
import com.garromex.app.companion.data.formatMultiplier
import com.garromex.app.companion.data.isN3ds
import com.garromex.app.companion.data.moveKind
import com.garromex.app.companion.data.moveStats
import com.garromex.app.companion.data.ownMoveFacts
import com.garromex.app.companion.data.typeIdOf
import com.garromex.app.companion.data.typeMultiplierPct
import com.garromex.app.companion.data.typeName
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppColors
import com.garromex.app.companion.ui.theme.CellColors
import com.garromex.app.companion.ui.theme.gbaFocusRing

import java.util.HashSet
import kotlin.math.max

/**
 * The mon's four move slots on the left and the facts of the selected move on the right.
 */
@Composable
fun MoveDetailPage(
    mon: MonView,
    selected: Int,
    onSelect: (Int) -> Unit,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    modifier: Modifier = Modifier,
) {
    // cells may be null. The list rows then fall back to listFill and divider instead of the
    // palette's alternating colours and line.
    val cells = OptionColors.cells
    Row(
        modifier = modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(4 * m.u),
        verticalAlignment = Alignment.Top,
    ) {
        // The list takes 42% of the row width and the fact card takes the rest. The loop always
        // runs over indices 0 to 3, so a mon with fewer moves still shows four rows, and getOrNull
        // turns the missing ones into empty slots.
        HeadedBlock(tr("MOVES"), small, Modifier.weight(0.42f).fillMaxHeight(), 144 * m.u) { describes ->
            (0..3).forEach { i ->
                val move = mon.moves.getOrNull(i)
                // The selected row always gets rowSelected. Other rows alternate by index when a
                // palette exists: rows 0 and 2 use cells.a, and rows 1 and 3 use cells.b.
                val background = if (i == selected) OptionColors.rowSelected
                    else if (cells != null) (if (i % 2 == 0) cells.a else cells.b) else OptionColors.listFill
                val isSelected = i == selected
                // top is set only for row 0, and only when the block's describes flag is false.
                // bottom is set only for row 3.
                val modifier = cappedRow(m.u).fillMaxWidth().cell(
                    background,
                    cells?.line ?: OptionColors.divider,
                    m.u,
                    top = i == 0 && !describes,
                    bottom = i == 3,
                )
                // The lambda captures the loop index i, so a click reports the slot position
                // rather than the move.
                MovePick(move, isSelected, m, small, modifier) { onSelect(i) }
            }
        }
        // When the selected index has no move, a spacer of the same weight takes the card's place,
        // so the list keeps its 42% share.
        mon.moves.getOrNull(selected)?.let { MoveFacts(it, m, small, Modifier.weight(0.58f).fillMaxHeight()) }
            ?: Spacer(Modifier.weight(0.58f))
    }
}

/** One row of the move list; an empty slot is not clickable. */
@Composable
private fun MovePick(
    move: MoveView?,
    isSelected: Boolean,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val u = m.u
    // One remembered interaction source is shared by the focus tracking below and by
    // soundClickable. Focus on the clickable therefore lights the focus ring.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val style = OptionColors.style
    val accent = style?.arrow ?: OptionColors.label
    // drawWithContent paints the arrow after the row's content, so the arrow sits on top of it.
    val framed = modifier.gbaFocusRing(focused, PixelRoundedShape(3 * u)).drawWithContent {
        drawContent()
        if (isSelected) {
            // A right-pointing pixel arrow near the row's right edge.
            val half = u.toPx(); val length = half * 7
            // midY is the top of the first column, placed so that column is centred on 30% of the
            // row height. tip is five units in from the right edge.
            val tip = size.width - half * 5; val midY = size.height * 0.3f - length / 2
            for (i in 0..3) {
                val offset = i * half
                // Each of the four columns is one unit wide. Each steps one unit right and one
                // unit down and is two units shorter, giving lengths 7, 5, 3 and 1 units. All four
                // stay centred on the same line, which forms a right-pointing triangle whose point
                // ends at tip plus four units.
                drawRect(accent, Offset(tip + offset, midY + offset), Size(half, length - i * 2 * half))
            }
        }
    }
    // The kind icon is passed as MoveCell's trailing content. MoveCell skips it for an empty slot.
    MoveCell(
        move, m, small,
        // A slot with no move is not a button.
        framed.then(if (move != null) Modifier.soundClickable(interaction, null, onClick = onClick) else Modifier),
    ) { MoveKindIcon(it, m) }
}

/** Fact card of the selected move: type, power, accuracy, PP, priority, effect and the
 * types it hits, the last only for damaging moves. */
@Composable
private fun MoveFacts(move: MoveView, m: GbaTextMetrics, small: GbaTextMetrics, modifier: Modifier) {
    val u = m.u
    // A type with no entry in typeColors draws the name in the plain value colour.
    val type = AppColors.typeColors[move.type] ?: OptionColors.value
    // remember keys keep the stats lookup tied to the move id and the chart tied to the type. Both
    // are recomputed only when those change, not on every recomposition.
    val stats = remember(move.id) { moveStats(move.id) }
    // When kind is null, the TYPE row shows only the type badge.
    val kind = moveKind(move)
    val chart = remember(move.type) { attackChart(move.type) }
    // Without a palette of cell colours, build one from the option colours.
    val cells = OptionColors.cells ?: CellColors(
        OptionColors.divider, OptionColors.listFill, OptionColors.well,
        OptionColors.value, Color.White, OptionColors.valueShadow,
    )
    // The shown maximum is never below the current PP.
    val stockMaxPp = stats?.pp ?: 0
    // For example, stats PP 10 and current PP 15 shows 15/15. With no stats, the maximum becomes
    // the current PP. Only when both are 0 does the row fall back to a bare number.
    val maxPp = max(stockMaxPp, move.pp)

    // Label and value content of each fact row.
    val fields = buildList<Pair<String, @Composable () -> Unit>> {
        add(tr("TYPE") to @Composable {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                TypeBadge(move.type)
                kind?.let {
                    MoveKindIcon(move, m)
                    // When LocalShortCompanion is true, the kind label text is dropped and only
                    // the icon stays.
                    if (!LocalShortCompanion.current) {
                        Spacer(Modifier.width(3 * u))
                        GbaText(tr(it.label), OptionColors.label, OptionColors.labelShadow, small, maxLines = 1)
                    }
                }
            }
        })
        add(tr("POWER") to @Composable { FactValue(powerLabel(move.power), m) })
        // No accuracy figure is shown as a dash rather than 0.
        add(tr("ACCURACY") to @Composable { FactValue(stats?.accuracy?.takeIf { it > 0 }?.toString() ?: "—", m) })
        add(tr("PP") to @Composable {
            FactValue(if (maxPp > 0) "${move.pp}/$maxPp" else move.pp.toString(), m)
        })
        // Priority only when it differs from normal.
        stats?.priority?.takeIf { it != 0 }?.let { add(tr("PRIORITY") to @Composable { FactValue(if (it > 0) "+$it" else "$it", m) }) }
    }
    // On 3DS games the owned game's own description wins over the built-in effect words.
    val ownDescription = if (isN3ds(activeGame)) ownMoveFacts?.description?.invoke(move.id) else null
    // effectWords is null when there is no own description and either stats is missing or
    // moveEffectWords has no wording. The effect block is then left out.
    val effectWords = ownDescription ?: stats?.let { moveEffectWords(it, move.power) }

    // The whole card scrolls as one column, so long effect text and matchup groups stay reachable
    // in a short space.
    Column(modifier = modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4 * u)) {
        // The card: the move's name in its type colour, then one row per fact.
        Column {
            // The name's shadow is the type colour moved 55% of the way toward black, so it tracks
            // the name's own colour.
            HeadCell(
                move.name, cells, m,
                ink = type, shadow = lerp(type, Color.Black, 0.55f),
            )
            fields.forEachIndexed { index, (key, value) ->
                val last = index == fields.size - 1
                // IntrinsicSize.Min lets both boxes use fillMaxHeight and match the taller of
                // label and value, so the divider lines stay aligned.
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Box(
                        modifier = Modifier.weight(0.42f).fillMaxHeight().cell(cells.b, cells.line, u, false, last, false, false)
                            .padding(horizontal = u * 5, vertical = u * 2),
                        contentAlignment = Alignment.CenterStart,
                    ) { GbaText(key, OptionColors.label, OptionColors.labelShadow, small, Modifier.narrowToFit(small), maxLines = 1) }
                    Box(
                        modifier = Modifier.weight(0.58f).fillMaxHeight().cell(cells.a, cells.line, u, false, last, false)
                            .padding(horizontal = u * 5, vertical = u * 2),
                        contentAlignment = Alignment.CenterStart,
                    ) { value() }
                }
            }
        }
        effectWords?.let { effect ->
            Column {
                HeadCell(tr("EFFECT"), cells, small)
                Box(
                    modifier = Modifier.fillMaxWidth().cell(cells.a, cells.line, u, top = false, bottom = true)
                        .padding(horizontal = 5 * u, vertical = 3 * u),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The game's own description gets up to five lines; the built-in wording gets
                    // three.
                    GbaText(effect, OptionColors.label, OptionColors.labelShadow, small, maxLines = if (ownDescription != null) 5 else 3)
                }
            }
        }
        // Empty groups are dropped. For example, a type that hits nothing for more than 100% shows
        // only its weak and no-effect groups.
        val parts = listOf(
            tr("SUPER EFFECTIVE ON") to chart.strong,
            tr("NOT VERY EFFECTIVE ON") to chart.weak,
            tr("NO EFFECT ON") to chart.none,
        ).filter { it.second.isNotEmpty() }
        // Moves with power 0 show no matchup section even though their chart is still built. An
        // unknown type yields an empty chart and also shows nothing.
        if (move.power > 0 && parts.isNotEmpty()) Column {
            HeadCell(tr("AGAINST TYPES"), cells, small)
            // Groups alternate between cells.a and cells.b by index, and only the last group sets
            // bottom.
            parts.forEachIndexed { index, (label, values) ->
                Box(
                    modifier = Modifier.fillMaxWidth().cell(if (index % 2 == 0) cells.a else cells.b, cells.line, u, top = false, bottom = index == parts.lastIndex)
                        .padding(horizontal = 5 * u, vertical = 3 * u),
                    contentAlignment = Alignment.TopStart,
                ) { MatchupGroup(label, values, small) }
            }
        }
    }
}

/** A single-line value in the fact card. */
@Composable
private fun FactValue(text: String, m: GbaTextMetrics) =
    GbaText(text, OptionColors.value, OptionColors.valueShadow, m, maxLines = 1)

/** Every defending type grouped by the multiplier this attacking type lands. */
private fun attackChart(typeLabel: String): AttackChart {
    val id = typeIdOf(typeLabel)
    // An id of 255 from typeIdOf yields an empty chart, so the caller shows no matchup section.
    if (id == 255) return AttackChart(emptyList(), emptyList(), emptyList())
    val strong = mutableListOf<TypeMatchup>()
    val weak = mutableListOf<TypeMatchup>()
    val none = mutableListOf<TypeMatchup>()
    val seen = HashSet<String>()
    // Sorting the keys makes every run list types in ascending id order, and each group keeps that
    // order.
    for (defending in activeTypeNames.keys.sorted()) {
        val name = activeTypeNames[defending] ?: continue
        // Types named "???" are skipped. seen.add returns false for a repeated name, so only the
        // lowest id with a given name is kept.
        if (name == "???" || !seen.add(name)) continue
        val pct = typeMultiplierPct(id, defending, 255)
        val row = TypeMatchup(typeName(defending), formatMultiplier(pct), pct)
        // Exactly 100 matches no branch, so neutral types appear in no group. For example, 200
        // goes to strong, 50 to weak, and 0 to none.
        when {
            pct == 0 -> none.add(row)
            pct > 100 -> strong.add(row)
            pct < 100 -> weak.add(row)
        }
    }
    return AttackChart(strong, weak, none)
}

/** A readable sentence for a move's effect code, or null when the effect is not described.
 * A secondary effect with a partial chance is phrased as that chance. */
fun moveEffectWords(s: MoveStats, power: Int): String? {
    // Only a chance from 1 to 99 counts as partial. An effectChance of 0 or 100 gives the
    // unconditional wording. For example, BURN_HIT with 30 reads "30% chance to burn the target.",
    // while with 100 it reads "Burns the target."
    val chance = s.effectChance.takeIf { it in 1..99 }
    // Both texts are translated before side runs, and side keeps one. The fallback of 0 is
    // therefore never shown, because side drops the chance text whenever chance is null.
    fun side(withChance: String, without: String): String = if (chance == null) without else withChance
    // Unlisted effect codes, and HIT on a move with no power, return null. The caller then shows
    // no effect block.
    return when (s.effect) {
        "ATTACK_UP" -> tr("Raises the user's Attack.")
        "POISON" -> tr("Poisons the target.")
        "RECOIL" -> tr("The user is hurt by some of the damage it deals.")
        "EVASION_UP" -> tr("Raises the user's evasion.")
        "RESTORE_HP" -> tr("Restores half of the user's HP.")
        "ACCURACY_DOWN_HIT" -> side(tr("{0}% chance to lower the target's accuracy.", chance ?: 0), tr("Lowers the target's accuracy."))
        "QUICK_ATTACK" -> tr("Strikes first.")
        "BURN_HIT" -> side(tr("{0}% chance to burn the target.", chance ?: 0), tr("Burns the target."))
        "HIGH_CRITICAL" -> tr("Lands a critical hit more often.")
        "PARALYZE_HIT" -> side(tr("{0}% chance to paralyze the target.", chance ?: 0), tr("Paralyzes the target."))
        "ACCURACY_DOWN" -> tr("Lowers the target's accuracy.")
        "HIT" -> if (power > 0) tr("Plain damage, nothing more.") else null
        "OHKO" -> tr("Knocks the target out in one hit, if it lands.")
        "REST" -> tr("The user sleeps for two turns and recovers fully.")
        "TRAP" -> tr("Traps the target and hurts it for a few turns.")
        "FLINCH_HIT" -> side(tr("{0}% chance to make the target flinch.", chance ?: 0), tr("Makes the target flinch."))
        "SLEEP" -> tr("Puts the target to sleep.")
        "TOXIC" -> tr("Badly poisons the target: the damage grows each turn.")
        "DEFENSE_UP" -> tr("Raises the user's Defense.")
        "CONFUSE_HIT" -> side(tr("{0}% chance to confuse the target.", chance ?: 0), tr("Confuses the target."))
        "PROTECT" -> tr("Protects the user from moves this turn.")
        "FREEZE_HIT" -> side(tr("{0}% chance to freeze the target.", chance ?: 0), tr("Freezes the target."))
        "DEFENSE_DOWN_HIT" -> side(tr("{0}% chance to lower the target's Defense.", chance ?: 0), tr("Lowers the target's Defense."))
        "SPECIAL_DEFENSE_DOWN_HIT" -> side(tr("{0}% chance to lower the target's Sp. Def.", chance ?: 0), tr("Lowers the target's Sp. Def."))
        "ATTACK_DOWN_HIT" -> side(tr("{0}% chance to lower the target's Attack.", chance ?: 0), tr("Lowers the target's Attack."))
        "DEFENSE_DOWN" -> tr("Lowers the target's Defense.")
        "DEFENSE_UP_2" -> tr("Sharply raises the user's Defense.")
        "SPEED_DOWN" -> tr("Lowers the target's Speed.")
        "SPEED_UP_2" -> tr("Sharply raises the user's Speed.")
        "DOUBLE_HIT" -> tr("Hits twice in a row.")
        "ATTACK_DOWN" -> tr("Lowers the target's Attack.")
        "ATTACK_UP_2" -> tr("Sharply raises the user's Attack.")
        "MULTI_HIT" -> tr("Hits two to five times in a row.")
        "LEVEL_DAMAGE" -> tr("Deals damage equal to the user's level.")
        "CONFUSE" -> tr("Confuses the target.")
        "ALWAYS_HIT" -> tr("Never misses.")
        "SPEED_DOWN_HIT" -> side(tr("{0}% chance to lower the target's Speed.", chance ?: 0), tr("Lowers the target's Speed."))
        "POISON_HIT" -> side(tr("{0}% chance to poison the target.", chance ?: 0), tr("Poisons the target."))
        "ABSORB" -> tr("Restores the user's HP by half the damage dealt.")
        "PARALYZE" -> tr("Paralyzes the target.")
        else -> null
    }
}

/**
 * One move slot as a cell's content: the move's name over its type and PP, then [trailing] for
 * the move (its kind icon on the move page). A slot with no move shows a dash.
 */
@Composable
internal fun MoveCell(
    move: MoveView?,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    modifier: Modifier,
    trailing: @Composable (MoveView) -> Unit = {},
) {
    // The padding is applied to the given modifier, so the caller's background and borders wrap
    // the padded content.
    Row(modifier.padding(horizontal = 5 * m.u, vertical = 2 * m.u), verticalAlignment = Alignment.CenterVertically) {
        if (move == null) {
            GbaText("—", OptionColors.muted, OptionColors.mutedShadow, m, Modifier.weight(1f))
            // return@Row leaves only the Row's content lambda. An empty slot shows just the dash,
            // and trailing is never called for it.
            return@Row
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(m.u)) {
            // narrowToFit squeezes a long name sideways instead of cutting it off.
            GbaText(move.name, OptionColors.label, OptionColors.labelShadow, m, Modifier.narrowToFit(m), maxLines = 1)
            Row(verticalAlignment = Alignment.CenterVertically) {
                TypeBadge(move.type)
                Spacer(Modifier.width(3 * m.u))
                // When maxPp is 0, only the current PP is shown, with no slash.
                GbaText(if (move.maxPp > 0) "${tr("PP")} ${move.pp}/${move.maxPp}" else "${tr("PP")} ${move.pp}",
                    OptionColors.muted, OptionColors.mutedShadow, small, maxLines = 1)
            }
        }
        trailing(move)
    }
}

/** One group of the move's matchups: its [label], then the badges of the types in [values]. */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun MatchupGroup(label: String, values: List<TypeMatchup>, small: GbaTextMetrics) {
    Column(verticalArrangement = Arrangement.spacedBy(2 * small.u)) {
        GbaText(label, OptionColors.label, OptionColors.labelShadow, small, maxLines = 1)
        // FlowRow wraps badges onto further lines when a group holds more types than fit across
        // the card.
        androidx.compose.foundation.layout.FlowRow(
            horizontalArrangement = Arrangement.spacedBy(2 * small.u),
            verticalArrangement = Arrangement.spacedBy(2 * small.u),
        ) { values.forEach { TypeBadge(it.type) } }
    }
}

/**
 * Lays one line of text out at its own width and, where the space is narrower, squeezes it
 * sideways to the space (from its start) instead of cutting it.
 */
internal fun Modifier.narrowToFit(m: GbaTextMetrics): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints.copy(minWidth = 0, maxWidth = Constraints.Infinity))
    // The text is first measured with unbounded width to find its natural width. The shown width
    // is then capped at the available maximum when that maximum is bounded.
    val width = if (constraints.hasBoundedWidth) minOf(placeable.width, constraints.maxWidth) else placeable.width
    // For example, text 120 px wide in a 90 px space gets scale 0.75. The width check avoids
    // dividing by zero for empty content.
    val scale = if (placeable.width > width && placeable.width > 0) width.toFloat() / placeable.width else 1f
    // The reported width never drops below the minimum width, and the height stays the measured
    // height.
    layout(maxOf(width, constraints.minWidth), placeable.height) {
        // Scaling on a layer leaves the layout size untouched. An origin at the left edge,
        // half-way down, keeps the text's start fixed while it shrinks toward it.
        placeable.placeWithLayer(0, 0) {
            scaleX = scale
            transformOrigin = TransformOrigin(0f, 0.5f)
        }
    }
}
