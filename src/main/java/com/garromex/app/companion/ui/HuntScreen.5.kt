package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garromex.app.companion.StateSlots
import com.garromex.app.companion.data.Hunt
import com.garromex.app.companion.data.HuntMethod
import com.garromex.app.companion.data.HuntOdds
import com.garromex.app.companion.data.HuntStatus
import com.garromex.app.companion.data.shinyIconAsset
import com.garromex.app.companion.data.spriteAsset
import com.garromex.app.companion.data.speciesName
import com.garromex.app.companion.i18n.groupedNumber
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

private fun selectedIndex(state: MutableState<Int>): Int = state.value
private fun setSelectedIndex(state: MutableState<Int>, i: Int) { state.value = i }
/** Grouped rows with a remembered selection; picking a row
 *  also runs that row's action. */
@Composable
private fun huntNoneGroup(list: List<SettingRow>,
                          metrics: GbaTextMetrics,
                          state: MutableState<Int>) {
    // The list must not be empty: coerceIn throws when lastIndex is -1. Clamping keeps a stored
    // index valid after the list shrinks.
    val i = selectedIndex(state).coerceIn(0, list.lastIndex)
    // Keyed on list and state so the lambda never runs a stale list's onClick.
    val select = remember(list, state) {
        { j: Int -> setSelectedIndex(state, j); list[j].onClick() }
    }
    // Moving the selection only stores it; only select also runs the row's action.
    GroupedRows(list, metrics, i, select,
        labelWeight = 0.6f,
        onSelectedChange = { k -> setSelectedIndex(state, k) })
}
/** A row for an earlier hunt: species icon, count and status. */
private fun earlierRow(h: Hunt, icon: (Int) -> @Composable () -> Unit,
                       onClick: () -> Unit): SettingRow {
    // A found shiny shows its own species; otherwise the target's.
    val species = h.found?.species ?: h.target
    // An empty found name falls back to the target label.
    val name = h.found?.name?.takeIf { it.isNotEmpty() } ?: targetLabel(h)
    val count = groupedNumber(h.count)
    return SettingRow(markText = if (species != 0) icon(species) else null,
                      label = name, value = count, onClick = onClick,
                      detail = when (h.status) {
        HuntStatus.FOUND   -> tr("FOUND · {0}", methodLabel(h.method))
        HuntStatus.ON_HOLD -> tr("ON HOLD · {0}", methodLabel(h.method))
        HuntStatus.ACTIVE  -> methodLabel(h.method)
    })
}
fun huntIcon(species: Int): String =
    shinyIconAsset(species) ?: spriteAsset("pokemon", species)
private fun targetLabel(h: Hunt): String =
    if (h.target == 0) tk("ANY SHINY")
    else h.targetName.ifEmpty { speciesName(h.target) }
fun methodLabel(m: HuntMethod): String = when (m) {
    HuntMethod.ENCOUNTERS -> tk("ENCOUNTERS")
    HuntMethod.RESETS     -> tk("RESETS")
    HuntMethod.EGGS       -> tk("EGGS")
    HuntMethod.BY_HAND    -> tk("BY HAND")
}
private fun methodLine(m: HuntMethod): String = when (m) {
    HuntMethod.ENCOUNTERS -> tk("Every wild POKéMON you meet counts")
    HuntMethod.RESETS     -> tk("A gift, a starter or a legendary: each new one after LOAD STATE counts")
    HuntMethod.EGGS       -> tk("Every egg that hatches counts")
    HuntMethod.BY_HAND    -> tk("Only + and - count")
}
private fun oddsLabel(odds: Int): String =
    tr("1 IN {0}", groupedNumber(odds))
/** Whole percent, rounded down; near-certain and tiny non-zero
 *  chances get their own labels. */
private fun percent(p: Double): String = when {
    // Truncation would show 99% for 0.9995 and 100% for 1.0, so both read 99%+.
    p >= 0.999 -> "99%+"
    // Chances between 0 and 0.01 would otherwise truncate to 0%.
    p > 0.0 && p < 0.01 -> "<1%"
    else -> "${(p * 100).toInt()}%"
}
/** The first odds milestone whose count is still ahead, or null. */
private fun nextMilestone(count: Int, odds: Int): Pair<Double, Int>? =
    listOf(0.5, 0.75, 0.9, 0.99)
        .map { it to HuntOdds.countFor(it, odds) }
        .firstOrNull { it.second > count }
private fun duration(ms: Long): String {
    // Leftover seconds are dropped; 5_430_000 ms gives 1H 30M, and minutes pad to two digits, as
    // in 05.
    val hours = ms / 3_600_000
    val minutes = (ms / 60_000 % 60).toString().padStart(2, '0')
    return tr("{0}H {1}M", hours, minutes)
}
private fun setPick(state: MutableState<HuntPick>, pick: HuntPick) { state.value = pick }
private fun setTriple(state: MutableState<Triple<String, String, (() -> Unit)?>?>, triple: Triple<String, String, (() -> Unit)?>?) { state.value = triple }
