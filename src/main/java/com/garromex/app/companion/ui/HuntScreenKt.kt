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
