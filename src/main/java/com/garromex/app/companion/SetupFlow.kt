/*
 * Steps a wizard through a fixed list of distinct steps, and exposes the current visit and the
 * active and busy flags as Compose state. next and back act only for the Visit currently shown.
 * Each moves one step or ends the flow with COMPLETE or BACK, and select calls entered for each
 * new visit.
 */
package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class SetupFlow<S>(
    steps: List<S>,
    fromSettings: Boolean = false,
    private val entered: (S) -> Unit = {},
    private val exited: (Exit) -> Unit = {},
) {
    enum class Exit { COMPLETE, BACK }
    // This is a plain class, so each visit is a distinct object, even a repeat visit to the same
    // step. accepts then rejects buttons from an earlier page.
    class Visit<S>(val step: S)

    val steps = steps.toList().also {
        /**
         * Distinct steps keep indexOf, and so index, unambiguous.
         */
        require(it.isNotEmpty() && it.distinct().size == it.size) { "Setup needs distinct steps" }
    }
    var visit by mutableStateOf(Visit(this.steps.first()))
        private set
    var active by mutableStateOf(true)
        private set
    var busy by mutableStateOf(false)
    var fromSettings by mutableStateOf(fromSettings)

    val step: S get() = visit.step
    val index: Int get() = steps.indexOf(step)
    // This is true on the first step when the flow was opened from settings. There, back ends the
    // flow with BACK instead of moving.
    val canGoBack: Boolean get() = index > 0 || fromSettings
    val last: Boolean get() = index == steps.lastIndex

    fun next(page: Visit<S>) {
        if (!accepts(page)) return
        if (last) finish(Exit.COMPLETE) else select(steps[index + 1])
    }

    fun back(page: Visit<S>) {
        if (!accepts(page)) return
        if (index == 0) finish(Exit.BACK) else select(steps[index - 1])
    }

    fun select(step: S) {
        require(step in steps) { "Unsupported setup step" }
        // The change is ignored when the flow is closed or busy, or already on that step. entered
        // is never called for the first step set at construction.
        if (active && !busy && step != this.step) {
            visit = Visit(step)
            entered(step)
        }
    }

    fun close() {
        active = false
    }

    private fun accepts(page: Visit<S>): Boolean = active && !busy && page === visit

    // The flow closes before notifying, so exited sees it inactive and any later next or back does
    // nothing.
    private fun finish(reason: Exit) {
        close()
        exited(reason)
    }
}
