package com.garromex.app.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.data.MonStats
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.StatKind
import com.garromex.app.companion.data.Verdict
import com.garromex.app.companion.data.natureName
import com.garromex.app.companion.data.typeLabel
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/** The sections of the mon detail page, in the order of its tab row. */
internal enum class MonDetailTab(val label: String) { INFO("INFO"), STATS("STATS"), MOVES("MOVES"), LEARN("LEARN") }

/**
 * The detail page of one mon, opened from the PARTY page and the BOXES page (a tap on the mon that
 * already holds the cursor): its name and level over a row of tabs. INFO lists the mon's facts,
 * STATS its stats ([MonStatsSection]), MOVES its four moves beside the facts of the picked one
 * ([MoveDetailPage]) and, given a [learn] context (the game's Pokédex tables), LEARN the moves it
 * can learn next or from the bag's machines ([CanLearnSection]) beside its moves, where the move a
 * picked one would replace is marked ([ForgetTag]). An egg shows no tabs. The title's back arrow
 * and the companion's BACK ([back]) call [onClose].
 */
@Composable
internal fun MonDetailScreen(
    view: MonView,
    learn: LearnContext?,
    back: CompanionBack?,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val m = rememberGbaTextMetrics()
    val small = rememberGbaTextMetrics(1f)
    back?.Handler(true, onClose)
    var tab by remember(view.personality, view.species) { mutableStateOf(MonDetailTab.INFO) }
    val tabs = MonDetailTab.entries.filter { it != MonDetailTab.LEARN || learn != null }
    // The page stands over the one it opened from and takes the taps meant for it.
    Column(
        modifier.fillMaxSize().clickable(remember { MutableInteractionSource() }, null) {}.testTag("mon-detail"),
        verticalArrangement = Arrangement.spacedBy(m.u * 4),
    ) {
        OptionTitleWindow(
            view.shownName, m, Modifier.fillMaxWidth(),
            title2 = if (view.isEgg) null else tr("LV {0}", view.level), onBack = onClose,
            content = { MonIcon(view, m.lineHeight * 1.5f) },
        )
        if (view.isEgg) {
            OptionListWindow(m, Modifier.fillMaxWidth().weight(1f)) {
                GbaText(tr("AN EGG"), OptionColors.label, OptionColors.labelShadow, m, Modifier.padding(m.u * 4))
            }
            return@Column
        }
        Row(horizontalArrangement = Arrangement.spacedBy(m.u * 4), verticalAlignment = Alignment.Top) {
            tabs.forEach { t ->
                OptionButton(tk(t.label), m, onClick = { tab = t }, value = tab == t,
                    modifier = Modifier.testTag("mon-detail-tab-${t.name}"))
            }
        }
        val frame = Modifier.fillMaxWidth().weight(1f)
        when (tab) {
            MonDetailTab.INFO -> MonInfoSection(view, small, frame)
            MonDetailTab.STATS -> OptionListWindow(m, frame) { MonStatsSection(view, small, Modifier.fillMaxSize()) }
            MonDetailTab.MOVES -> {
                var move by remember(view.personality) { mutableIntStateOf(0) }
                MoveDetailPage(view, move, { move = it }, m, small, frame)
            }
            MonDetailTab.LEARN -> learn?.let { MonLearnSection(view, it, m, small, frame) }
        }
    }
}

/** INFO: the species, types, held item, ability, nature, experience and ailment, one line each. */
@Composable
private fun MonInfoSection(view: MonView, m: GbaTextMetrics, modifier: Modifier) {
    val rows = buildList {
        if (view.renamed) add(tk("NAME") to view.name)
        add(tk("TYPE") to view.types.joinToString(" / ") { typeLabel(it) })
        add(tk("ITEM") to (view.heldItem ?: tk("NONE")))
        view.abilityName?.let { add(tk("ABILITY") to it) }
        view.stats?.takeIf { it.nature >= 0 }?.let { add(tk("NATURE") to natureName(it.nature)) }
        add(tk("HP") to "${view.hp}/${view.maxHp}")
        view.exp?.let { add(tk("EXP") to it.total.toString()); add(tk("TO NEXT LV") to it.toNext.toString()) }
        view.partyAilment.takeIf { it.isNotEmpty() }?.let { add(tk("STATUS") to it) }
    }
    OptionListWindow(m, modifier) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            rows.forEachIndexed { i, (label, value) ->
                OptionLine(label, value, false, m, labelWidth = 0.4f, focusable = false, striped = i % 2 == 1, onClick = {})
            }
        }
    }
}

/**
 * The mon's stats as the reader gives them ([MonView.stats]): per stat its value, its IV (DV on
 * the Game Boy) with a bar against the stat model's top, and its EV (stat experience on the Game
 * Boy). The stat the nature raises is marked +, the one it lowers -. Gen 1's one Special stat is
 * shown once. Without stats a line says they are not read.
 */
@Composable
internal fun MonStatsSection(view: MonView, m: GbaTextMetrics, modifier: Modifier = Modifier) {
    val stats: MonStats? = view.stats
    if (stats == null || stats.stats.size < 6) {
        Box(modifier.padding(m.u * 4)) {
            GbaText(tr("This game's stats are not read."), OptionColors.muted, OptionColors.mutedShadow, m, maxLines = 2)
        }
        return
    }
    // Nature indices skip HP, so adding 1 lines them up with the stat list, where 0 is HP.
    val up = if (stats.kind == StatKind.GBA && stats.nature >= 0) stats.nature / 5 + 1 else -1
    val down = if (stats.kind == StatKind.GBA && stats.nature >= 0) stats.nature % 5 + 1 else -1
    val order = if (stats.kind == StatKind.GEN1) listOf(0, 1, 2, 3, 4) else listOf(0, 1, 2, 4, 5, 3)
    val bar = OptionColors.value
    val well = OptionColors.divider
    Column(
        modifier.verticalScroll(rememberScrollState()).padding(horizontal = m.u * 4, vertical = m.u * 2),
    ) {
        Row(Modifier.fillMaxWidth().height(m.rowHeight), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(0.34f))
            listOf(tk("STAT"), tk(if (stats.kind.dvs) "DV" else "IV"), "", tk("EV")).forEachIndexed { i, it ->
                Box(Modifier.weight(if (i == 2) 0.2f else 0.15f), contentAlignment = Alignment.Center) {
                    GbaText(it, OptionColors.groupTitleText, OptionColors.groupTitleShadow, m)
                }
            }
        }
        order.forEach { i ->
            val mark = if (up == down) "" else when (i) { up -> " +"; down -> " -"; else -> "" }
            Row(Modifier.fillMaxWidth().height(m.rowHeight), verticalAlignment = Alignment.CenterVertically) {
                val label = if (stats.kind == StatKind.GEN1 && i == 4) tk("SPECIAL") else statLabel(i)
                GbaText(label + mark, if (mark.isEmpty()) OptionColors.label else OptionColors.value,
                    if (mark.isEmpty()) OptionColors.labelShadow else OptionColors.valueShadow, m, Modifier.weight(0.34f))
                StatFigure(stats.stats.getOrNull(i), m, Modifier.weight(0.15f), emphasized = true)
                val iv = stats.ivs.getOrNull(i)
                StatFigure(iv, m, Modifier.weight(0.15f))
                Box(Modifier.weight(0.2f).height(m.u * 4).padding(horizontal = m.u * 2).drawBehind {
                    drawStatBars(size.width, bar, iv ?: 0, stats.kind.ivMax, well)
                })
                StatFigure(stats.evs.getOrNull(i), m, Modifier.weight(0.15f))
            }
        }
    }
}

/** One figure of the stats grid, centred in its column; a missing one as a dash. */
@Composable
private fun StatFigure(value: Int?, m: GbaTextMetrics, modifier: Modifier, emphasized: Boolean = false) {
    Box(modifier, contentAlignment = Alignment.Center) {
        GbaText(value?.toString() ?: "—", if (emphasized) OptionColors.value else OptionColors.label,
            if (emphasized) OptionColors.valueShadow else OptionColors.labelShadow, m)
    }
}

/** A stat bar [width] wide: the [background] well, then [value] of [max] of it in [color]. */
internal fun DrawScope.drawStatBars(width: Float, color: Color, value: Int, max: Int, background: Color) {
    drawRect(background, Offset.Zero, Size(width, size.height))
    if (max > 0) drawRect(color, Offset.Zero, Size(width * (value.coerceIn(0, max).toFloat() / max), size.height))
}

/**
 * LEARN: what the mon can learn ([CanLearnSection] on the learn context's options) beside its
 * moves; a picked option that would replace a known move marks that move with [ForgetTag].
 */
@Composable
private fun MonLearnSection(view: MonView, learn: LearnContext, m: GbaTextMetrics, small: GbaTextMetrics, modifier: Modifier) {
    val options = rememberLearnOptions(learn, view)
    var candidate by remember(view.personality) { mutableIntStateOf(0) }
    val forget = options?.firstOrNull { it.move == candidate }?.advice
        ?.takeIf { it.verdict == Verdict.REPLACE }?.forget ?: 0
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(m.u * 4), verticalAlignment = Alignment.Top) {
        OptionListWindow(m, Modifier.weight(0.58f).fillMaxHeight()) {
            // CanLearnSection hands its last two figures to Spoilers.moveAhead as the species and
            // the level the player has seen it reach.
            CanLearnSection(options, candidate, { candidate = it }, learn.showHints, m, small, Modifier.fillMaxSize(),
                currentLevel = view.species, badge = Spoilers.knownLevel(view.species))
        }
        OptionListWindow(m, Modifier.weight(0.42f).fillMaxHeight()) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(m.u * 2)) {
                GbaText(tk("MOVES"), OptionColors.groupTitleText, OptionColors.groupTitleShadow, small)
                (0..3).forEach { i ->
                    val move = view.moves.getOrNull(i)
                    MoveCell(move, m, small, Modifier.fillMaxWidth()) {
                        if (forget != 0 && it.id == forget) { Spacer(Modifier.width(m.u * 3)); ForgetTag() }
                    }
                }
            }
        }
    }
}
