package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.Spoilers
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.TurnOrder
import com.garromex.app.companion.data.withMovesVs
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppColors

// The battle info page, written as ordinary composables from the fragments the tree keeps of it
// (BattleInfoScreenLambda*: sideColumnContent, teamSlotRow, monPanelContent, moveListItem ...,
// which pass the Composer by hand and stay out).

/**
 * The battle info page: a side column with your battlers and the foes, each with its HP, and the
 * panel of the picked one (the foe in view first): its level, types, status, the turn order of a
 * single battle when [cheats] shows the what-if numbers, and its moves rated against the other side.
 */
@Composable
fun BattleInfoScreen(snapshot: SnapshotView, cheats: Boolean, modifier: Modifier = Modifier) {
    val m = rememberGbaTextMetrics()
    val small = rememberGbaTextMetrics(0.75f)
    val yours = snapshot.battlePlayer
    val foes = snapshot.battleOpponent
    // Picked slot: the foes come after your battlers; the first foe by default.
    var picked by rememberSaveable { mutableIntStateOf(yours.size) }
    val all = yours + foes
    val slot = picked.takeIf { it in all.indices } ?: 0
    val isPlayer = slot < yours.size
    // Each side's moves rated against the other side.
    val mon = remember(all, slot) { all.getOrNull(slot)?.let { it.withMovesVs(if (isPlayer) foes else yours) } }
    val turnOrder = infoTurnOrder(yours, foes, cheats)
    Row(modifier.fillMaxSize().testTag("battle-info"), horizontalArrangement = Arrangement.spacedBy(m.u * 4)) {
        OptionListWindow(m, Modifier.weight(0.4f).fillMaxHeight()) {
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(m.u * 2)) {
                SideColumn(tr("YOUR SIDE"), yours, 0, slot, m, small) { picked = it }
                SideColumn(tr(if (snapshot.isTrainerBattle == false) "WILD" else "FOES"), foes, yours.size, slot, m, small) { picked = it }
            }
        }
        OptionListWindow(m, Modifier.weight(0.6f).fillMaxHeight()) {
            if (mon == null) GbaText(tr("NOT IN A BATTLE"), OptionColors.muted, OptionColors.mutedShadow, m)
            else MonPanel(mon, isPlayer, m, small, turnOrder)
        }
    }
}

/** One side's title over its battlers' rows; the rows' slots start at [first]. */
@Composable
private fun SideColumn(
    label: String,
    mons: List<MonView>,
    first: Int,
    picked: Int,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onPick: (Int) -> Unit,
) {
    GbaText(label, OptionColors.label, OptionColors.labelShadow, small)
    mons.forEachIndexed { i, mon -> TeamSlotRow(mon, first + i == picked, m, small) { onPick(first + i) } }
}

/** A battler's row: icon, name, level and HP bar; the picked one is filled. */
@Composable
private fun TeamSlotRow(mon: MonView, selected: Boolean, m: GbaTextMetrics, small: GbaTextMetrics, onClick: () -> Unit) {
    val u = m.u
    Row(
        Modifier.fillMaxWidth().clip(PixelRoundedShape(u * 2))
            .background(if (selected) OptionColors.tabSelectedFill else Color.Transparent)
            .soundClickable(onClick = onClick).padding(u * 2),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(u * 3),
    ) {
        MonIcon(mon, u * 24)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(u)) {
            GbaText(mon.shownName, OptionColors.label, OptionColors.labelShadow, m, maxLines = 1)
            GbaText("Lv${mon.level}", OptionColors.value, OptionColors.valueShadow, small, maxLines = 1)
            HpBar(mon, u)
        }
    }
}

/** The HP gauge: a track with the HP-coloured share of `hp / maxHp`. */
@Composable
private fun HpBar(mon: MonView, u: androidx.compose.ui.unit.Dp) {
    val share = if (mon.maxHp <= 0) 0f else (mon.hp.toFloat() / mon.maxHp).coerceIn(0f, 1f)
    Box(Modifier.fillMaxWidth().height(u * 3).clip(PixelRoundedShape(u)).background(OptionColors.listFill)) {
        Box(Modifier.fillMaxHeight().fillMaxWidth(share).background(AppColors.hpColor(mon.hp, mon.maxHp)))
    }
}

/**
 * The picked battler's panel: name, level, HP, types and status, the single battle's [turnOrder],
 * and its moves; a foe's moves and HP stay hidden while spoilers are.
 */
@Composable
private fun MonPanel(mon: MonView, isPlayer: Boolean, m: GbaTextMetrics, small: GbaTextMetrics, turnOrder: TurnOrder?) {
    val u = m.u
    val hidden = !isPlayer && Spoilers.hiding
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(u * 2), verticalArrangement = Arrangement.spacedBy(u * 3)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(u * 3)) {
            MonIcon(mon, u * 32)
            Column(verticalArrangement = Arrangement.spacedBy(u * 2)) {
                GbaText(mon.shownName, OptionColors.label, OptionColors.labelShadow, m, maxLines = 1)
                val hp = if (hidden) "" else "  HP ${mon.hp}/${mon.maxHp}"
                GbaText("Lv${mon.level}$hp", OptionColors.value, OptionColors.valueShadow, small, maxLines = 1)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    mon.types.filter { it.isNotEmpty() }.distinct().forEach { TypeBadge(it) }
                    StatusBadge(mon.status)
                    turnOrder?.let { turnOrderTag(it) }?.let { (text, color) -> VerdictPill(text, color) }
                }
            }
        }
        Separator(m, Modifier.fillMaxWidth())
        when {
            hidden -> GbaText("???", OptionColors.muted, OptionColors.mutedShadow, m)
            mon.moves.isEmpty() -> GbaText(tr("NO MOVE DATA"), OptionColors.muted, OptionColors.mutedShadow, m)
            else -> mon.moves.forEach { MoveListItem(it, m, small) }
        }
    }
}

/** A move's row: name, type, PP and power, and how it lands on each battler of the other side. */
@Composable
private fun MoveListItem(move: MoveView, m: GbaTextMetrics, small: GbaTextMetrics) {
    val u = m.u
    Column(
        Modifier.fillMaxWidth().clip(PixelRoundedShape(u * 2)).background(OptionColors.listFill).padding(u * 3),
        verticalArrangement = Arrangement.spacedBy(u * 2),
    ) {
        GbaText(move.name, OptionColors.label, OptionColors.labelShadow, m, maxLines = 1)
        Row(horizontalArrangement = Arrangement.spacedBy(u * 3), verticalAlignment = Alignment.CenterVertically) {
            TypeBadge(move.type)
            val pp = if (move.maxPp > 0) "${move.pp}/${move.maxPp}" else "${move.pp}"
            GbaText("PP $pp", OptionColors.value, OptionColors.valueShadow, small, maxLines = 1)
            if (move.power > 0) GbaText("${tr("POW")} ${move.power}", OptionColors.value, OptionColors.valueShadow, small, maxLines = 1)
            move.vs.forEach { MultiplierChip(it.label, it.pct) }
        }
    }
}
