package com.garromex.app

import androidx.compose.runtime.Composable

import com.garromex.app.companion.SharedStatesBrowser
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.SharedStatesModel
import com.garromex.app.companion.ui.SharedStatesFolderPage
import com.garromex.app.companion.ui.SharedStatesGamePage
import com.garromex.app.companion.ui.SharedStatePreview
import com.garromex.app.companion.ui.SharedSettingsFilePage
import com.garromex.app.companion.ui.SharedSettingsFileText
import com.garromex.app.companion.ui.sharedStateLabel

import okio.Path.Companion.toOkioPath

/** Folder, slot list, preview, and import/export screens. */

fun stateLabel(slot: Int): String = sharedStateLabel(slot)

/**
 * Project the desktop [StatesBrowser] models onto the shared screens' own types.
 */
private fun StatesBrowser.State.toShared(): SharedStatesBrowser.StateEntry =
    SharedStatesBrowser.StateEntry(slot, file.toOkioPath(), thumb?.toOkioPath(), savedAt, bytes)

/**
 * A missing ROM becomes a null path, and the states keep their order.
 */
private fun StatesBrowser.Game.toShared(): SharedStatesBrowser.GameStates = SharedStatesBrowser.GameStates(
    key = key,
    dir = dir.toOkioPath(),
    name = name,
    romPath = rom?.absolutePath,
    states = states.map { it.toShared() },
    bytes = bytes,
)

/**
 * The save-states folder page: which folder is active, plus one row per game. [onOpenGame] receives the desktop
 * [StatesBrowser.Game] the tapped row maps back to.
 */
@Composable
fun StatesFolderPage(
    model: StatesModel,
    index: Int,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onChangeFolder: () -> Unit,
    onUseDefault: () -> Unit,
    onCopyPath: () -> Unit,
    onOpenGame: (StatesBrowser.Game) -> Unit,
) {
    // Taps come back as shared entries, so this maps each one to its desktop game by key. If keys
    // repeat, the last game wins. With no games loaded the map is empty and taps do nothing.
    val byKey = model.games?.associateBy { it.key }.orEmpty()
    // The folder is shown shortened, and a null games list stays null instead of becoming empty.
    SharedStatesFolderPage(
        model = SharedStatesModel(
            rootDisplay = shortPath(model.root.absolutePath),
            custom = model.custom,
            games = model.games?.map { it.toShared() },
            moving = model.moving,
        ),
        revision = index,
        m = m,
        small = small,
        onChange = onChangeFolder,
        onReset = onUseDefault,
        onCopy = onCopyPath,
        onOpenGame = { game -> byKey[game.key]?.let(onOpenGame) },
    )
}

/**
 * The slot page for one game. [onOpen] receives the desktop [StatesBrowser.State] the tapped slot maps back to.
 */
@Composable
fun StatesGamePage(
    game: StatesBrowser.Game,
    index: Int,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onOpen: (StatesBrowser.State) -> Unit,
    onDeleteAll: () -> Unit,
) {
    // Slots map back the same way: a repeated slot keeps its last state, and a tapped slot with no
    // entry is ignored.
    val bySlot = game.states.associateBy { it.slot }
    SharedStatesGamePage(
        game = game.toShared(),
        dirDisplay = shortPath(game.dir.absolutePath),
        revision = index,
        m = m,
        small = small,
        onOpen = { slot -> bySlot[slot.slot]?.let(onOpen) },
        onDeleteAll = onDeleteAll,
    )
}

/**
 * The import/export page for the settings file.
 */
@Composable
fun SettingsFilePage(
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    enabled: Boolean,
    path: String,
    onExport: () -> Unit,
    onImport: () -> Unit,
) {
    SharedSettingsFilePage(m, small, !enabled, path, onExport, onImport)
}

/**
 * The preview of one save state, opened from a slot.
 */
@Composable
fun StatePreview(
    game: StatesBrowser.Game,
    state: StatesBrowser.State,
    index: Int,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    SharedStatePreview(game.toShared(), state.toShared(), index, m, small, onDelete, onDismiss)
}

/**
 * The settings file note, drawn by the shared screens.
 */
@Composable
fun SettingsFileText(small: GbaTextMetrics) {
    SharedSettingsFileText(small)
}
