package com.garromex.app.companion.data

/** The summary mode value of the pick-a-move screen. */
const val SUMMARY_MODE_SELECT_MOVE = 3

/** Turns the pushed memory-read fields into at most one [MoveLearningPrompt] per prompt instance. */
class MoveLearningWatch {

    /** Clears the watch's state (last-seen fields, pending "fresh", on-screen latch), so the next
     *  read establishes a new baseline. */
    fun reset() {
        // Uses the same lock as check, so a read never sees half-cleared state.
        synchronized(lock) {
            started = false
            lastLevelMove = 0
            lastMenuMove = 0
            fresh = false
            onScreen = false
            summaryWasUp = false
        }
    }

    private val lock = Any()

    /** Last-seen values of both move fields. */
    private var lastLevelMove = 0
    private var lastMenuMove = 0

    /** A new prompt instance started and has not been reported yet. */
    private var fresh = false
    /** A prompt of the current instance is already being shown; it ends only when the summary
     *  leaves the pick-a-move mode. */
    private var onScreen = false
    private var summaryWasUp = false
    private var started = false

    /**
     * One push's summary fields → at most one prompt per instance.
     * The move is whichever of [levelMove]/[menuMove] matches [newMove]. The summary counts as up
     * when [mode] equals [selectMode], such a move exists and [monIndex] is a valid party slot.
     * An instance starts when the summary comes up, or when a move field changes to a non-zero value;
     * the prompt keeps being returned until the summary goes down.
     */
    fun check(levelMove: Int, menuMove: Int, mode: Int, newMove: Int, monIndex: Int, partySize: Int,
              selectMode: Int = SUMMARY_MODE_SELECT_MOVE): MoveLearningPrompt? =
        synchronized(lock) {
            // When both fields match newMove, levelMove wins.
            val field = if (levelMove > 0 && newMove == levelMove) levelMove
                        else if (menuMove > 0 && newMove == menuMove) menuMove else 0
            // A partySize of 0 never counts as up.
            val selMode = mode == selectMode && field > 0 && monIndex in 0 until partySize

            // The first read only sets the baseline, so move values already present then do not
            // count as changes.
            if (!started) { started = true; lastLevelMove = levelMove; lastMenuMove = menuMove }
            // Changed into pick-a-move this read: a new instance.
            if (selMode && !summaryWasUp) fresh = true
            // This is recorded on every read, so only the down-to-up edge sets fresh.
            summaryWasUp = selMode

            // A move field changed to a non-zero value: a new instance; the new values become the baseline.
            if (levelMove != lastLevelMove || menuMove != lastMenuMove) {
                // A field dropping to 0 only updates the baseline and starts no instance.
                val changed = if (levelMove != lastLevelMove && levelMove > 0) levelMove
                              else if (menuMove != lastMenuMove && menuMove > 0) menuMove
                              else 0
                lastLevelMove = levelMove
                lastMenuMove = menuMove
                if (changed > 0) fresh = true
            }

            // Leaving pick-a-move also clears a pending instance, so a change seen while the
            // summary is down is never shown later.
            if (!selMode) { onScreen = false; fresh = false; null }
            else if (fresh || onScreen) { fresh = false; onScreen = true; MoveLearningPrompt(monIndex, field) }
            else null
        }
}
