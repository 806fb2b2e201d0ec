/*
 * Draws a heads-up layout with the party column on the left, a right panel that shows battle or
 * field details depending on the snapshot's inBattle flag, and optional fact strips in the gap
 * between them. Every composable reads from one HudParts value: its snapshot, its text metrics m
 * with the base unit u, its style flags and its wild list. The strip builders return lists of
 * WingFact, and WingBar filters them and lays them out. Two long-running producers feed the top
 * strip: a clock that wakes at each minute boundary, and a level-cap check that repeats every
 * three seconds on Dispatchers.Default.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.times
import com.garromex.app.companion.DeviceBattery
import com.garromex.app.companion.FieldHudPart
import com.garromex.app.companion.data.LevelCap
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.MoveVsFoe
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.gameCase
import com.garromex.app.companion.data.spriteAsset
import com.garromex.app.companion.i18n.groupedNumber
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Wings style: the party on the left, the field or battle panel on the right, and a strip of
 * facts above and below the space between them. A strip is left out when its band is too
 * short for one line.
 */
@Composable
internal fun WingsLayout(
    parts: HudParts,
    sideW: Dp,
    topH: Dp,
    topRightW: Dp,
    bottomH: Dp,
    clock: ((Long) -> String)?,
) {
    // u is the base unit. Every padding, gap and size in this layout is a multiple of it, so
    // changing the metrics scales the whole layout.
    val u = parts.m.u
    val inBattle = parts.snapshot.inBattle
    Box(Modifier.fillMaxSize()) {
        WingParty(parts, inBattle, Modifier.align(Alignment.TopStart).width(sideW).fillMaxHeight().padding(3 * u))
        Box(Modifier.align(Alignment.TopEnd).width(topRightW).fillMaxHeight().padding(3 * u)) {
            if (inBattle) WingBattle(parts) else WingField(parts)
        }
        // A strip needs one text line plus WingBar's 3u vertical padding above and below. With
        // lineHeight 8dp and u 1dp, minBar is 14dp, so a 12dp band gets no strip.
        val minBar = parts.m.lineHeight + 6 * u
        if (topH >= minBar) {
            // The start and end padding push the strip past both wings with a 3u margin.
            // fillMaxWidth then takes only the width that is left between them.
            WingBar(
                parts,
                Modifier.align(Alignment.TopStart).padding(start = sideW + 3 * u, end = topRightW + 3 * u).fillMaxWidth().height(topH)
            ) { topBarItems(parts, clock) }
        }
        if (bottomH >= minBar) {
            WingBar(
                parts,
                Modifier.align(Alignment.BottomStart).padding(start = sideW + 3 * u, end = topRightW + 3 * u).fillMaxWidth().height(bottomH)
            ) { if (inBattle) battleBarItems(parts) else fieldBarItems(parts) }
        }
    }
}

/**
 * One strip of facts laid out in a single row, spread to the band's edges. Every fact but the
 * last may shrink; empty facts are dropped and an empty strip draws nothing.
 */
@Composable
private fun WingBar(parts: HudParts, modifier: Modifier, items: @Composable () -> List<WingFact>) {
    val u = parts.m.u
    // items() runs inside composition, so the state it reads recomposes this strip. Filtering
    // drops facts whose text is empty, such as a clock-and-battery fact when both parts are
    // missing.
    val facts = items().filter { it.text.isNotEmpty() }
    if (facts.isEmpty()) return
    Box(modifier, contentAlignment = Alignment.Center) {
        Row(
            hudPanel(Modifier.fillMaxWidth(), u).padding(horizontal = 6 * u, vertical = 3 * u),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The last fact has no weight, so it is measured first at full width. The earlier
            // facts use weight(1f, fill = false), which lets each one take at most its share of
            // the space that remains.
            facts.forEachIndexed { i, f ->
                if (i > 0) Spacer(Modifier.width(8 * u))
                GbaText(
                    f.text,
                    if (f.accent) ink.accent else ink.text,
                    if (f.accent) ink.accentShadow else ink.shadow,
                    parts.m,
                    if (i == facts.lastIndex) Modifier else Modifier.weight(1f, fill = false),
                )
            }
        }
    }
}

/**
 * Builds up to four facts: the map section name (accented), the clock with the battery level, the
 * next boss, and the level cap.
 */
@Composable
private fun topBarItems(parts: HudParts, clock: ((Long) -> String)?): List<WingFact> {
    val s = parts.snapshot
    // The section name is used only while connected. Otherwise it becomes empty, and the takeIf
    // below drops that fact.
    val sec = (if (s.connected) s.location.mapSecName else null) ?: ""
    val time = rememberWingClock(clock)
    // The battery status is collected from a state flow. When it is null, only the time is shown.
    val battery by DeviceBattery.status.collectAsState()
    val cap = rememberNextCap(s)
    // After uppercasing, each capital E with acute accent is turned back into its lowercase form.
    // Time and battery are joined with two spaces, for example "14:05  87%".
    return listOf(
        sec.takeIf { it.isNotEmpty() }?.let { WingFact(gameCase(it).uppercase().replace('\u00C9', '\u00E9'), true) },
        listOf(time, battery?.let { "${it.percent}%" })
            .filterNotNull().joinToString("  ")
            .let { WingFact(it, false) },
        cap?.let { WingFact("${tr("NEXT BOSS")} ${it.boss.uppercase()}", false) },
        cap?.let { WingFact("${tr("LEVEL CAP")} ${tr("Lv{0}", it.level)}", false) },
    ).filterNotNull()
}

/**
 * Builds the field strip from three facts: wild species caught here, Pokédex counts, and money.
 */
@Composable
private fun fieldBarItems(parts: HudParts): List<WingFact> {
    val s = parts.snapshot
    // distinctBy keeps the first entry for each species, so that entry's caught flag is the one
    // counted. Entries A (caught), A and B give 1/2.
    val wild = (parts.wild ?: emptyList()).distinctBy { it.species }
    val dex = s.pokedex
    return listOf(
        wild.takeIf { it.isNotEmpty() }?.let { WingFact("${tr("HERE")} ${it.count { w -> w.caught }}/${it.size}", false) },
        dex?.let { WingFact("${tr("CAUGHT")} ${it.caught.size}  ${tr("SEEN")} ${it.seen.size}", false) },
        s.money?.let { WingFact("$" + groupedNumber(it), false) },
    ).filterNotNull()
}

@Composable
private fun battleBarItems(parts: HudParts): List<WingFact> {
    val s = parts.snapshot
    // Without an opponent the list is empty, so WingBar draws no strip.
    val foe = s.battleOpponent.firstOrNull() ?: return emptyList()
    val best = bestMove(s)
    return listOf(
        WingFact("${tr("FOE")} ${foe.name} ${tr("Lv{0}", foe.level)}", true),
        best?.let { (m, p) -> WingFact("${tr("BEST")} ${m.name} ${p.label}", false) },
        catchHint(s)?.let { WingFact(it, false) },
    ).filterNotNull()
}

/**
 * Pairs each player move that has power above zero with its first matchup entry, then picks the
 * highest pct. Moves at 50 and 200 give the 200 one, and on a tie the earlier move wins. The
 * result is null when there is no battler or no damaging move.
 */
private fun bestMove(s: SnapshotView): Pair<MoveView, MoveVsFoe>? =
    s.battlePlayer.firstOrNull()?.moves?.mapNotNull { m -> m.vs.firstOrNull()?.takeIf { m.power > 0 }?.let { m to it } }
        ?.maxByOrNull { it.second.pct }

/** Catch advice for a single wild battle; null in any other battle. */
private fun catchHint(s: SnapshotView): String? {
    // A null isTrainerBattle counts as a trainer battle here; only an explicit false is treated as
    // wild.
    if (s.isTrainerBattle != false || s.isDoubleBattle) return null
    val foe = s.battleOpponent.firstOrNull() ?: return null
    // Half HP or less, or asleep or frozen.
    val weak = (foe.maxHp > 0 && foe.hp * 2 <= foe.maxHp) ||
        foe.status == "SLP" || foe.status == "FRZ"
    // With hp 20 of 40, 40 <= 40 gives the good-chance text. With hp 21, 42 > 40 gives the weaken
    // text. With maxHp 0, only sleep or freeze counts as weak.
    return tr(if (weak) "CATCH: GOOD CHANCE" else "CATCH: WEAKEN IT FIRST")
}

/**
 * Clock text that refreshes at each minute boundary, formatted by [format] or, without one,
 * as the device's local hours and minutes.
 */
@Composable
private fun rememberWingClock(format: ((Long) -> String)?): String {
    // plainClock is the fallback when no format is passed.
    val text: (Long) -> String = format ?: ::plainClock
    // The first value is computed right away, so the first frame already shows a time. Keying on
    // text restarts the loop whenever the formatter changes.
    val time by produceState(text(Clock.System.now().toEpochMilliseconds()), text) {
        while (true) {
            // At 45.3 seconds past the minute, ms.mod gives 45,300, so the delay is 14,700 ms. mod
            // never goes negative for a positive divisor.
            val ms = Clock.System.now().toEpochMilliseconds()
            value = text(ms)
            // Wait until the next whole minute.
            delay(60_000L - ms.mod(60_000L))
        }
    }
    return time
}

/**
 * Formats as zero-padded 24-hour hours and minutes in the system time zone, so 9:05 becomes
 * "09:05".
 */
private fun plainClock(millis: Long): String {
    val t = Instant.fromEpochMilliseconds(millis).toLocalDateTime(TimeZone.currentSystemDefault())
    return "${t.hour.toString().padStart(2, '0')}:${t.minute.toString().padStart(2, '0')}"
}

/** The next level cap, rechecked every three seconds off the main thread. */
@Composable
private fun rememberNextCap(s: SnapshotView): LevelCap.Cap? {
    // Keyed on the game only; the loop reads the newest snapshot through the updated state.
    val latest by rememberUpdatedState(s)
    // The value starts as null, so the cap facts are absent until the first check finishes.
    // Changing the game restarts the loop, and leaving composition cancels it.
    val cap by produceState<LevelCap.Cap?>(null, s.game) {
        while (true) {
            // LevelCap runs on Dispatchers.Default, and its result is assigned back to the state
            // in the producer's scope.
            value = withContext(Dispatchers.Default) { if (LevelCap.applies(latest)) LevelCap.next(latest) else null }
            delay(3_000)
        }
    }
    return cap
}

/** The party column: six slots, the active battler highlighted. */
@Composable
private fun WingParty(parts: HudParts, inBattle: Boolean, modifier: Modifier) {
    // When the style hides the party, nothing is drawn and the left band stays empty.
    if (!parts.style.shows(FieldHudPart.PARTY)) return
    val u = parts.m.u
    // Smaller text for the cards.
    val tag = rememberGbaTextMetrics(0.75f)
    // The first entry of playerBattlers is compared with each slot index. Outside battle it is
    // null, so no slot matches.
    val highlight = if (inBattle) parts.snapshot.playerBattlers.firstOrNull() else null
    // Six rows share the height evenly.
    Column(
        hudPanel(modifier, u).padding(3 * u),
        verticalArrangement = Arrangement.spacedBy(2 * u),
        horizontalAlignment = Alignment.Start
    ) {
        GbaText(tr("PARTY"), ink.accent, ink.accentShadow, parts.m, Modifier.padding(start = 2 * u))
        // Always six slots are drawn. Each has weight(1f), so with the fixed 2u gaps they split
        // the height evenly. Slots past the end of the party show the empty drawing.
        repeat(6) { i ->
            val mon = parts.party.getOrNull(i)
            val cell = Modifier
                .fillMaxWidth().weight(1f).clipToBounds()
                .background(if (i == highlight) ink.cellOn else ink.cell, PixelRoundedShape(2 * u))
            if (mon == null) WingEmptySlot(cell, u)
            else WingMonCard(mon, parts.m, tag, cell.soundClickable { parts.open(FieldHudPanel.SUMMARY, i) })
        }
    }
}

@Composable
private fun WingMonCard(m: MonView, metrics: GbaTextMetrics, tag: GbaTextMetrics, modifier: Modifier) {
    val u = metrics.u
    // The icon comes first, and the text column takes the remaining width through weight(1f).
    Row(modifier.padding(horizontal = 2 * u, vertical = u), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        HudMonIcon(m, hudIconSize(metrics), u)
        Column(
            Modifier.padding(start = 2 * u).weight(1f),
            verticalArrangement = Arrangement.spacedBy(u),
            horizontalAlignment = Alignment.Start
        ) {
            // An egg shows only its label; the level, HP bar and HP figures appear only for
            // non-eggs.
            GbaText(if (m.isEgg) tr("EGG") else m.name, ink.text, ink.shadow, tag)
            if (!m.isEgg) {
                GbaText(tr("Lv{0}", m.level), ink.muted, ink.shadow, tag)
                HudHpBar(m.hp, m.maxHp, Modifier.fillMaxWidth().height(5 * u))
                GbaText("${m.hp}/${m.maxHp}", ink.text, ink.shadow, tag, Modifier.align(Alignment.End))
            }
        }
    }
}

@Composable
private fun WingEmptySlot(modifier: Modifier, u: Dp) {
    val divider = ink.divider
    Box(modifier, contentAlignment = Alignment.Center) {
        // The circle's radius is half the 10u box minus one stroke, so 5u minus u gives 4u and the
        // line stays inside. A horizontal line runs across the center, and a filled dot of 1.5
        // strokes sits at the middle.
        Canvas(Modifier.size(10 * u)) {
            val stroke = u.toPx()
            val r = size.minDimension / 2 - stroke
            drawCircle(divider, r, center, style = Stroke(stroke))
            drawLine(divider, Offset(center.x - r, center.y), Offset(center.x + r, center.y), stroke)
            drawCircle(divider, stroke * 1.5f, center)
        }
    }
}

/** Right wing outside battle: mini map, wild list, status, balls and buttons. */
@Composable
private fun WingField(parts: HudParts) {
    val u = parts.m.u
    val tag = rememberGbaTextMetrics(0.75f)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Mini map width in units, never below 24.
        val cells = ((maxWidth / u).toInt() - 12).coerceAtLeast(24)
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(3 * u), horizontalAlignment = Alignment.CenterHorizontally) {
            Column(
                Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(3 * u),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The mini map appears only when parts.map is set, and tapping it opens the map
                // panel.
                if (parts.map) {
                    HudMiniMap(parts.snapshot, cells, cells * 3 / 4, parts.m, Modifier, 2) { parts.open(FieldHudPanel.MAP, 0) }
                }
                val wild = (parts.wild ?: emptyList()).distinctBy { it.species }
                // The wild panel needs both a non-empty species list and a style that shows the
                // wild part.
                if (wild.isNotEmpty() && parts.style.shows(FieldHudPart.WILD)) {
                    // weight(1f, fill = false) lets the panel shrink to the height left under the
                    // map, and clipToBounds cuts off rows that do not fit.
                    Column(
                        hudPanel(Modifier.fillMaxWidth().weight(1f, fill = false).clipToBounds(), u)
                            .soundClickable { parts.open(FieldHudPanel.WILD, 0) }
                            .padding(4 * u),
                        verticalArrangement = Arrangement.spacedBy(2 * u),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            GbaText(tr("HERE"), ink.accent, ink.accentShadow, parts.m)
                            GbaText("${wild.count { it.caught }}/${wild.size}", ink.text, ink.shadow, parts.m)
                        }
                        // Rows are ordered by wildSortKey, and each row shows the species art and
                        // its level range.
                        wild.sortedBy(::wildSortKey).forEach { w ->
                            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(hudItemSize(parts.m)), contentAlignment = Alignment.Center) {
                                    // Unseen species show a question mark.
                                    if (w.seen) HudSpecies(w.icon ?: spriteAsset("pokemon", w.species), hudItemSize(parts.m))
                                    else GbaText("?", ink.muted, ink.shadow, tag)
                                }
                                Spacer(Modifier.width(2 * u))
                                // Equal levels show one number. Otherwise a "min-max" text such as
                                // "3-5" is passed as the argument.
                                val lv = if (w.minLevel == w.maxLevel) tr("Lv{0}", w.minLevel) else tr("Lv{0}", "${w.minLevel}-${w.maxLevel}")
                                // Muted until caught.
                                GbaText(lv, if (w.caught) ink.text else ink.muted, ink.shadow, tag)
                            }
                        }
                    }
                }
            }
            // The upper column has weight(1f), so the status, balls and buttons below always keep
            // their natural height at the bottom of the wing.
            HudStatus(parts, joinBelow = true)
            if (parts.ballsRow) HudBalls(parts, true)
            HudButtons(parts, artIndent = false, columns = 2)
        }
    }
}

/** Right wing in battle: up to two foes, the player's lead and its moves. */
@Composable
private fun WingBattle(parts: HudParts) {
    val s = parts.snapshot
    val u = parts.m.u
    val tag = rememberGbaTextMetrics(0.75f)
    // Stacked from the bottom up.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(3 * u, Alignment.Bottom),
        horizontalAlignment = Alignment.Start
    ) {
        // Only an explicit false gives the wild label; null or true gives the trainer label.
        val wild = s.isTrainerBattle == false
        // At most the first two opponents get a card.
        s.battleOpponent.take(2).forEach { foe ->
            WingBattler(foe, tr(if (wild) "WILD" else "TRAINER"), parts.m, tag, foe = true)
        }
        s.battlePlayer.firstOrNull()?.let { mine ->
            WingBattler(mine, tr("YOU"), parts.m, tag, foe = false)
            if (mine.moves.isNotEmpty()) {
                Column(
                    hudPanel(Modifier.fillMaxWidth(), u).padding(3 * u),
                    verticalArrangement = Arrangement.spacedBy(2 * u),
                    horizontalAlignment = Alignment.Start
                ) {
                    mine.moves.forEach { move ->
                        val color = AppColors.typeColors[move.type] ?: ink.muted
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            // The bar is 2u wide and one text line tall, in the move's type color.
                            Box(Modifier.width(2 * u).height(parts.m.lineHeight).background(color))
                            Spacer(Modifier.width(2 * u))
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                GbaText(move.name, ink.text, ink.shadow, tag)
                                // Moves without power show STATUS instead of a matchup.
                                val line = move.vs.firstOrNull()?.label?.takeIf { move.power > 0 } ?: tr("STATUS")
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                    // The matchup text can shrink while the PP text keeps its full
                                    // width.
                                    GbaText(line, ink.muted, ink.shadow, tag, Modifier.weight(1f, fill = false))
                                    GbaText(tr("PP {0}", move.pp), ink.muted, ink.shadow, tag)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one battler card. A foe card hides the HP figures but adds up to three weakness badges;
 * the player's card shows the HP figures.
 */
@Composable
private fun WingBattler(mon: MonView, side: String, artMetrics: GbaTextMetrics, tag: GbaTextMetrics, foe: Boolean) {
    val u = artMetrics.u
    Column(
        hudPanel(Modifier.fillMaxWidth(), u).padding(3 * u),
        verticalArrangement = Arrangement.spacedBy(2 * u),
        horizontalAlignment = Alignment.Start
    ) {
        GbaText(side, ink.accent, ink.accentShadow, tag)
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            HudMonIcon(mon, hudItemSize(artMetrics), u)
            Spacer(Modifier.width(2 * u))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(u), horizontalAlignment = Alignment.Start) {
                GbaText(mon.name, ink.text, ink.shadow, tag)
                GbaText(tr("Lv{0}", mon.level), ink.muted, ink.shadow, tag)
            }
        }
        HudHpBar(mon.hp, mon.maxHp, Modifier.fillMaxWidth().height(5 * u))
        // HP figures for the player's side only.
        if (!foe) GbaText("${mon.hp}/${mon.maxHp}", ink.text, ink.shadow, tag, Modifier.align(Alignment.End))
        if (mon.types.isNotEmpty()) WingTags(mon.types, u)
        if (foe && mon.weaknesses.isNotEmpty()) {
            GbaText(tr("WEAK TO"), ink.muted, ink.shadow, tag)
            // Top three weaknesses, strongest first.
            val bad = mon.weaknesses.sortedByDescending { it.pct }.take(3)
            // Weaknesses are sorted by pct, highest first, and only their type names are passed on
            // as badges.
            WingTags(bad.map { it.type }, u)
        }
    }
}

@Composable
private fun WingTags(types: List<String>, u: Dp) {
    // FlowRow wraps badges onto a new line when the width runs out, with 2u gaps both ways.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(2 * u), verticalArrangement = Arrangement.spacedBy(2 * u)) {
        types.forEach { TypeBadge(it) }
    }
}
