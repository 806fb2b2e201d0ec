/*
 * Two library dialogs built on the shared selector and confirm widgets: one picks a backup from a
 * list, the other asks before loading a save file into a game, with all text passed through tr.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import com.garromex.app.companion.i18n.tr

/**
 * The options are list indices rather than the items, so both the label and onPick look the item
 * up in files; an empty list gives no options.
 */
@Composable
fun <T> LibraryRestoreBackupDialog(
    files: List<T>,
    label: (T) -> String,
    m: GbaTextMetrics,
    onPick: (T) -> Unit,
    onDismiss: () -> Unit
) = OptionSelector(tr("RESTORE BACKUP"), files.indices.toList(), -1, { label(files[it]) }, m, { onPick(files[it]) }, onDismiss)

// backup names where the current save goes; null means the game has no save yet.
@Composable
fun LibraryLoadSaveDialog(game: String, source: String, backup: String?, m: GbaTextMetrics, notGbaFile: Boolean = false, keepCurrentInBackup: Boolean = false, onDismiss: () -> Unit, onConfirm: () -> Unit) = OptionConfirm(
    tr("LOAD SAVE?"),
    when {
        // keepCurrentInBackup changes the wording only when backup is non-null, saying the current
        // save goes into backup rather than being renamed to it. The start-from-this-save note is
        // always appended, and the format warning only when notGbaFile is true.
        backup != null && keepCurrentInBackup -> tr("{0}: replace its save with {1}? The current save is kept in {2}.", game, source, backup)
        backup != null -> tr("{0}: replace its save with {1}? The current save is kept, renamed to {2}.", game, source, backup)
        else -> tr("{0} has no save yet: use {1} as its save?", game, source)
    } + " " + tr("The game starts from this save next time, not from where you left off.") + if (notGbaFile) " " + tr("This doesn't look like a GBA save file.") else "",
    tr("LOAD"), m, onConfirm, onDismiss,
)
