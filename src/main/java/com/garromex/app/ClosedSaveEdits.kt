/*
 * Runs save writes and two-game trades one at a time, each after journal recovery, and refuses the
 * operation when recovery fails. The lock is in the companion, so every instance shares it. A
 * trade checks both sides, writes the journal, writes both files, then recovers again.
 */
package com.garromex.app

import com.garromex.app.companion.data.StateFiles
import com.garromex.app.companion.i18n.tr

/** Save writes and trades, serialized by one lock and preceded by journal recovery. */
internal class ClosedSaveEdits(
    private val files: SaveEditFiles,
    private val journal: SaveTradeJournal,
    private val accept: (SaveTradeJournal.Side) -> Boolean,
    private val states: (String) -> StateFiles,
) {
    fun recover(): Boolean = synchronized(lock) { recoverLocked() }

    fun write(edit: SaveEditFiles.Edit, state: () -> StateFiles): SaveEditFiles.Result =
        synchronized(lock) {
            if (!recoverLocked()) recoveryFailed() else files.write(edit, state)
        }

    fun trade(
        a: SaveTradeJournal.Side,
        b: SaveTradeJournal.Side,
    ): SaveEditFiles.Result = synchronized(lock) {
        // This is checked before recovery, so a same-file trade is refused without touching the
        // journal.
        if (a.edit.path == b.edit.path) {
            SaveEditFiles.Result.Failed(tr("Both games use the same save file"))
        } else if (!recoverLocked()) {
            recoveryFailed()
        } else if (!journal.unchanged(a) || !journal.unchanged(b)) {
            SaveEditFiles.Result.Failed(tr("The save changed since it was opened - open it again"))
        } else if (runCatching {
                check(accept(a) && accept(b))
                journal.write(a, b)
            }.isFailure
        ) {
            SaveEditFiles.Result.Failed(tr("Can't write the save"))
        } else {
            // Even after writeBoth, a failed follow-up recovery replaces its result with the
            // recovery error.
            files.writeBoth(a.edit, b.edit).let { result ->
                if (recoverLocked()) result else recoveryFailed()
            }
        }
    }

    /**
     * Each recovered entry is finished against the StateFiles looked up by its stateKey.
     */
    private fun recoverLocked(): Boolean = journal.recover(accept) { files.finishFresh(states(it.stateKey)) }

    private fun recoveryFailed(): SaveEditFiles.Result.Failed =
        SaveEditFiles.Result.Failed(recoveryError())

    companion object {
        fun recoveryError(): String =
            tr("Couldn't finish recovering the interrupted save trade. Open the app again to retry.")
        private val lock = Any()
    }
}
