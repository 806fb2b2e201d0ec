/*
 * Shows the cheat codes of one library game and lets the user switch them on or off, add, import
 * and remove them. Choosing a game starts an effect that reads the ROM's cheat key and DS flag on
 * the IO dispatcher, then opens a started GameCheats session backed by the CheatStore for that
 * key. Edits change that session in place, so each one bumps an integer revision that the body
 * reads to force recomposition. The body builds setting rows for the master switch, the game and
 * the codes, then draws the add form, game picker, remove confirmation or import notice as local
 * state asks.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.garromex.app.Prefs
import com.garromex.app.SettingsActivity
import com.garromex.app.cheats.CheatStore
import com.garromex.app.companion.GameCheats
import com.garromex.app.companion.data.RomIdentityReader
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okio.Path
import okio.Path.Companion.toPath

/**
 * When importFile is null the IMPORT FILE button is left out; label turns a game path into its
 * display text.
 */
@Composable
fun LibraryCheatsPage(
    games: List<String>,
    selectedGame: String?,
    label: (String) -> String,
    filesDir: Path,
    prefs: Prefs,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    importFile: ((onPicked: (String?) -> Unit) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Keyed on selectedGame, so a new selection from the caller resets the choice; a selection not
    // in games falls back to the first game, and an empty list gives null.
    var game by remember(selectedGame) {
        mutableStateOf(selectedGame?.takeIf { it in games } ?: games.firstOrNull())
    }
    var picker by remember { mutableStateOf(false) }
    var crc by remember { mutableStateOf<String?>(null) }
    var store by remember { mutableStateOf<GameCheats?>(null) }
    var isDs by remember { mutableStateOf(false) }
    var removeMode by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    // Index into the current cheat list that is waiting for the remove confirmation.
    var confirmRemove by remember { mutableStateOf<Int?>(null) }
    // Title and message of the dialog shown after an import.
    var notice by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Bumped after every change to the session, since the session's list is changed in place.
    var rev by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Reruns whenever game changes; clearing crc and store first makes the page show LOADING
    // instead of the previous game's codes.
    LaunchedEffect(game) {
        crc = null
        store = null
        removeMode = false
        // With no game the state stays cleared and the list shows NO GAMES IN THE LIBRARY.
        val path = game ?: return@LaunchedEffect
        val okioPath = path.toPath()
        val id = withContext(Dispatchers.IO) {
            // The game screen's key (a zipped ROM's inner ROM): eight lowercase hex digits. If the
            // read fails, crc stays null, so the list shows LOADING and the buttons stay disabled.
            runCatching { SettingsActivity.cheatCrcOf(java.io.File(path)) }.getOrNull()
        }
        // A failed read counts as not DS, so the add form is not set up for Action Replay DS.
        val ds = withContext(Dispatchers.IO) {
            runCatching { RomIdentityReader.forPath(okioPath).isNds() }.getOrDefault(false)
        }
        crc = id
        isDs = ds
        // A session is only opened when the key was read; it is started on the IO dispatcher
        // before it is put into state.
        store = id?.let { c ->
            withContext(Dispatchers.IO) {
                GameCheats(
                    true,
                    { CheatStore.forCrc(filesDir, c) },
                    { false },
                    {},
                    ds,
                ).apply { start() }
            }
        }
        // Triggers a recomposition so the new session's list is read.
        rev++
    }

    // Reading the revision makes in-place edits of the session recompose.
    rev
    // Empty while no session is open.
    val cheats = store?.list ?: emptyList()

    if (adding) {
        CompanionBackHandler { adding = false }
        // The form numbers the new code after the existing ones, e.g. three cheats give a draft
        // number of 4.
        val draftNumber = cheats.size + 1
        CheatAddForm(
            m = m,
            small = small,
            actionReplayDs = isDs,
            cheatNumber = draftNumber,
            onCancel = { adding = false },
            onAdd = { cheat ->
                store?.add(cheat)
                rev++
                adding = false
            },
            modifier = modifier.fillMaxSize(),
        )
        // Returning here draws only the form, so the list, buttons and dialogs are hidden while
        // adding.
        return
    }

    val master = prefs.cheatsEnabled
    // Gates ADD CODE and IMPORT FILE until a session for the chosen game is open.
    val hasGame = game != null && crc != null && store != null

    fun onOff(on: Boolean): String = tk(if (on) "ON" else "OFF")

    val rows = buildList {
        add(
            SettingRow(
                label = tk("CHEATS"),
                value = onOff(master),
                subtitle = "GameShark, Action Replay and CodeBreaker codes",
                onClick = {
                    prefs.cheatsEnabled = !master
                    rev++
                },
            ),
        )
        add(
            SettingRow(
                label = tk("GAME"),
                value = game?.let(label) ?: tk("NONE"),
                onClick = { if (games.isNotEmpty()) picker = true },
            ),
        )
        add(groupTitle(tk("CODES")))
        // Checked in order: no game, then key not read yet, then an empty list, then the codes.
        when {
            game == null ->
                add(SettingRow(tk("NO GAMES IN THE LIBRARY"), null, enabled = false, onClick = {}))
            crc == null ->
                add(SettingRow(tk("LOADING…"), null, enabled = false, onClick = {}))
            cheats.isEmpty() ->
                add(SettingRow(tk("NO CHEATS FOR THIS GAME"), null, enabled = false, onClick = {}))
            else -> {
                // orig is the cheat's position in the session list, which setEnabled and remove
                // use.
                cheats.forEachIndexed { orig, c ->
                    if (removeMode) {
                        add(
                            SettingRow(
                                label = c.name,
                                value = tk("REMOVE"),
                                onClick = { confirmRemove = orig },
                            ),
                        )
                    } else {
                        // Each code row gets the master switch as its enabled flag, and its click
                        // flips the cheat and bumps the revision.
                        add(
                            SettingRow(
                                label = c.name,
                                value = onOff(c.enabled),
                                enabled = master,
                                onClick = {
                                    store?.setEnabled(orig, !c.enabled)
                                    rev++
                                },
                            ),
                        )
                    }
                }
            }
        }
    }

    Column(modifier.fillMaxSize()) {
        OptionListWindow(
            metrics = m,
            modifier = Modifier.fillMaxWidth(),
        ) {
            GbaText(
                text = tr(
                    "A cheat can break a save, so the save is backed up every time a game starts " +
                        "(RESTORE BACKUP in its library menu). Achievements pause while a cheat is on.",
                ),
                color = OptionColors.muted,
                shadow = OptionColors.mutedShadow,
                metrics = small,
                modifier = Modifier.padding(horizontal = m.u * 4),
                maxLines = Int.MAX_VALUE,
            )
        }
        Spacer(Modifier.height(m.u * 4))
        OptionListWindow(
            metrics = m,
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            // The click on a row index is forwarded to that row's own onClick.
            GroupedRows(rows, m, -1, { i -> rows[i].onClick() })
        }
        Spacer(Modifier.height(m.u * 4))
        Row(
            horizontalArrangement = Arrangement.spacedBy(m.u * 4),
            verticalAlignment = Alignment.Top,
        ) {
            OptionButton(
                label = tk("ADD CODE"),
                metrics = m,
                onClick = {
                    removeMode = false
                    adding = true
                },
                active = hasGame,
            )
            if (importFile != null) {
                OptionButton(
                    label = tk("IMPORT FILE"),
                    metrics = m,
                    onClick = {
                        // The import goes into the session that is open when the button is pressed.
                        val target = store ?: return@OptionButton
                        importFile { p ->
                            if (p != null) {
                                // Runs in the page's coroutine scope, so it is cancelled if the
                                // page leaves the composition.
                                scope.launch {
                                    val res = withContext(Dispatchers.IO) {
                                        // Imports into the session captured when the button was
                                        // pressed, even if another game was picked since.
                                        target.import(p)
                                    }
                                    // Refreshes the list after the import and shows the outcome
                                    // built from the result.
                                    rev++
                                    notice = cheatImportNotice(res)
                                }
                            }
                        }
                    },
                    active = hasGame,
                )
            }
            Spacer(Modifier.weight(1f))
            // The REMOVE/DONE toggle is shown only while there are codes.
            if (cheats.isNotEmpty()) {
                OptionButton(
                    label = if (removeMode) tk("DONE") else tk("REMOVE"),
                    metrics = m,
                    onClick = { removeMode = !removeMode },
                )
            }
        }
    }

    // The picker opens on the current game, or the first one if none is chosen.
    if (picker && games.isNotEmpty()) {
        OptionSelector(
            title = tr("GAME"),
            options = games,
            selected = game ?: games.first(),
            label = label,
            m = m,
            onPick = {
                game = it
                picker = false
            },
            onDismiss = { picker = false },
        )
    }

    // The stored index may no longer exist after the list changed; in that case the request is
    // dropped.
    confirmRemove?.let { idx ->
        val name = cheats.getOrNull(idx)?.name
        if (name == null) {
            confirmRemove = null
        } else {
            // After a removal that empties the list, remove mode is turned off, since the
            // REMOVE/DONE toggle is hidden then.
            OptionConfirm(
                title = tr("REMOVE CHEAT?"),
                message = name,
                confirmLabel = tr("REMOVE"),
                m = m,
                onConfirm = {
                    store?.remove(idx)
                    confirmRemove = null
                    if (store?.list.isNullOrEmpty()) removeMode = false
                    rev++
                },
                onDismiss = { confirmRemove = null },
            )
        }
    }

    // Both OK and dismiss clear the notice.
    notice?.let { (title, message) ->
        OptionConfirm(
            title = title,
            message = message,
            confirmLabel = tr("OK"),
            m = m,
            onConfirm = { notice = null },
            onDismiss = { notice = null },
        )
    }
}
