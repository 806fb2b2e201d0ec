package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.time.TimeSource

/**
 * Session registry for background work that lives outside any single screen,
 * with its progress held in shared Compose state so any surface can observe it.
 *
 * Tasks are single-shot by id; re-registering an id drops the old handle.
 *
 * On finish, a task that was never surfaced, was hidden, or is rendered inline
 * is removed right away; only a surfaced, visible task stays to show its result.
 */
object BackgroundTasks {
    class Task internal constructor(val id: String, title: String) {
        /**
         * Monotonic, so the task's age ignores wall-clock changes.
         */
        internal val started = TimeSource.Monotonic.markNow()
        var title by mutableStateOf(title)
        var detail by mutableStateOf<String?>(null)
        var done by mutableIntStateOf(0)
        var total by mutableIntStateOf(0)
        var result by mutableStateOf<String?>(null)
            internal set
        var failed by mutableStateOf(false)
            internal set
        var hidden by mutableStateOf(false)
        internal var surfaced by mutableStateOf(false)
        /** Non-zero while the task is rendered inline by its owner. */
        internal var inline by mutableIntStateOf(0)

        /**
         * Any result, failed or not, ends running, so a finished task can stay listed while its
         * result shows.
         */
        val running get() = result == null

        /**
         * Leaving out detail keeps the current one, so callers can update the counts alone.
         */
        fun progress(done: Int, total: Int, detail: String? = this.detail) {
            this.done = done
            this.total = total
            this.detail = detail
        }
    }

    val tasks: SnapshotStateList<Task> = mutableStateListOf()

    /** Begin (or replace) the task for [id]; returns its live handle. */
    fun start(id: String, title: String): Task {
        // Ids stay unique, and Task compares by identity, so finishing a replaced handle later
        // cannot remove the new one.
        tasks.removeAll { it.id == id }
        return Task(id, title).also { tasks.add(it) }
    }

    fun running(id: String) = tasks.any { it.id == id && it.running }

    /** Record the task's result and drop it unless it still has to be shown. */
    fun finish(task: Task, result: String, failed: Boolean = false) {
        task.result = result
        task.failed = failed
        // Only a surfaced, visible, non-inline task stays to show its result.
        if (!task.surfaced || task.hidden || task.inline > 0) tasks.remove(task)
    }

    /** A running task is hidden; a finished one is removed. */
    fun dismiss(task: Task) {
        // Hiding keeps the entry; a later finish then removes it at once because it is hidden.
        if (task.running) task.hidden = true else tasks.remove(task)
    }

    fun clear() = tasks.clear()

    /** Delay, in ms, before a running task is shown. */
    const val SHOW_AFTER_MS = 1_200L

    /** How long, in ms, a finished result stays shown. */
    const val RESULT_MS = 3_500L

    /** Well-known task ids. */
    const val CLOUD = "cloud"
    const val COVERS = "covers"
}
