/*
 * Shows the save-states browser in settings: a folder page listing games with states, one game's
 * slots, and a preview of one state. The folder used is prefs.statesDir when that is non-blank,
 * otherwise SaveStates.root. The game list is reloaded on the IO dispatcher whenever the folder or
 * the revision counter changes. Every move or delete bumps revision, so the list and the pages
 * given it read the disk again.
 */
package com.garromex.app

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.ui.GbaTextMetrics
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * SETTINGS > SAVE STATES: the states folder with every game that has states ([loadGameList]), a
 * game's slots, and one state's preview. Changing the folder moves the states made so far.
 */
@Composable
internal fun SettingsActivity.StatesBrowserScreen(m: GbaTextMetrics, small: GbaTextMetrics) {
    val defaultRoot = remember { SaveStates.root(this) }
    var custom by remember { mutableStateOf(prefs.statesDir?.takeIf { it.isNotBlank() }) }
    val root = custom?.let(::File) ?: defaultRoot
    // Passed to every page as well as keying the list load, so a change on disk redraws them all.
    var revision by remember { mutableIntStateOf(0) }
    // Null when idle, "" as a move starts, then the move's progress text such as "3 / 10".
    var moving by remember { mutableStateOf<String?>(null) }
    var open by remember { mutableStateOf<String?>(null) }
    var preview by remember { mutableStateOf<StatesBrowser.State?>(null) }
    // Stays null until the first load ends, and loads again when root or revision changes.
    val games by produceState<List<StatesBrowser.Game>?>(null, root, revision) {
        value = withContext(Dispatchers.IO) { loadGameList(root) }
    }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // A null folder is the app's own.
    val moveTo = { to: File? ->
        moving = ""
        scope.launch {
            // A null target moves the states back to the default root. Prefs and custom change
            // only after the move returns, so root switches once the states are there.
            withContext(Dispatchers.IO) { StatesBrowser.move(root, to ?: defaultRoot) { done, total -> moving = "$done / $total" } }
            prefs.statesDir = to?.absolutePath
            custom = to?.absolutePath
            moving = null
            revision++
        }
    }
    // A cancelled pick, or a URI with no original path, leaves the folder as it is.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { RomUris.originalPath(this, it) }?.let { moveTo(File(it)) }
    }
    // The folder page shows until the list holds a game whose key equals open.
    val game = games?.firstOrNull { it.key == open }
    // The settings page scrolls, and so do the states pages: they get the screen's height.
    Box(Modifier.heightIn(max = LocalConfiguration.current.screenHeightDp.dp)) {
        if (game == null) {
            StatesFolderPage(StatesModel(root, custom != null, games, moving), revision, m, small,
                onChangeFolder = { pick.launch(null) }, onUseDefault = { moveTo(null) },
                onCopyPath = { clipboard.setText(AnnotatedString(root.absolutePath)) }, onOpenGame = { open = it.key })
        } else {
            BackHandler { open = null }
            StatesGamePage(game, revision, m, small, onOpen = { preview = it }) {
                StatesBrowser.deleteGame(game)
                open = null
                revision++
            }
        }
    }
    // Copied to a local so the null check below holds while the preview is built.
    val state = preview
    if (game != null && state != null) {
        StatePreview(game, state, revision, m, small, onDelete = {
            StatesBrowser.delete(game, state)
            preview = null
            revision++
        }) { preview = null }
    }
}
