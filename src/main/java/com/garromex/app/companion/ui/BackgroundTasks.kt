package com.garromex.app.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.garromex.app.companion.i18n.tr
import kotlin.time.TimeSource
import kotlinx.coroutines.delay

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

// Background-task indicator: tasks still running after a short grace period show in a window at
// the bottom of the screen, except those a dialog shows inline.

// Height of a bottom-anchored element the task window has to stay clear of; null outside
// BackgroundTasksOver.
private val LocalTaskClearance = staticCompositionLocalOf<MutableState<Dp>?> { null }

// Reports this element's height as the clearance kept below the task window; resets it to 0 when
// the element leaves composition.
fun Modifier.clearsBackgroundTasks(): Modifier = composed {
    // Outside BackgroundTasksOver the modifier does nothing.
    val clearance = LocalTaskClearance.current ?: return@composed this
    val density = LocalDensity.current
    // Resetting on dispose lets the window drop back to the screen bottom once the element is
    // gone.
    DisposableEffect(clearance) { onDispose { clearance.value = 0.dp } }
    onSizeChanged { clearance.value = with(density) { it.height.toDp() } }
}

// Draws the content with the task window on top, anchored bottom-centre above the reported clearance.
@Composable
fun BackgroundTasksOver(content: @Composable () -> Unit) {
    // A single value shared by every clearsBackgroundTasks element, so the last size reported
    // wins.
    val clearance = remember { mutableStateOf(0.dp) }
    CompositionLocalProvider(LocalTaskClearance provides clearance) {
        Box(Modifier.fillMaxSize()) {
            content()
            BackgroundTaskWindow(Modifier.align(Alignment.BottomCenter).padding(bottom = clearance.value))
        }
    }
}

/** Marks the task with this id as shown inline while this is composed, so the background
 * window leaves it out. */
@Composable
fun ShowsTaskInline(id: String) {
    // With repeated ids the newest task is marked; with no match nothing is marked.
    val task = BackgroundTasks.tasks.lastOrNull { it.id == id } ?: return
    // Keyed on the task so a replacement with the same id gets its own count; several dialogs can
    // each add one.
    DisposableEffect(task) {
        task.inline++
        onDispose { task.inline-- }
    }
}

// Starts a grace timer per task and removes finished tasks after a few seconds; draws the
// surfaced, visible tasks that no dialog shows inline.
@Composable
fun BackgroundTaskWindow(modifier: Modifier = Modifier) {
    val tasks = BackgroundTasks.tasks                   // snapshot-state list, drives recomposition
    // Iterates a copy because the removal effect below changes the live list, which would
    // otherwise break this loop.
    tasks.toList().forEach { task ->
        LaunchedEffect(task) {
            // Grace measured from the task's start rather than from composition,
            // so a relaunched effect doesn't restart it.
            val remaining = 1200L - task.started.elapsedNow().inWholeMilliseconds
            // A task that started 500 ms ago waits 700 ms more; one older than 1200 ms surfaces at
            // once.
            if (remaining > 0) delay(remaining)
            if (task.running) task.surfaced = true      // still going → grace over, card drawn
        }
        val finished = task.result
        // Keyed on the result so this relaunches when the task finishes; while the result stays
        // null it does nothing.
        LaunchedEffect(task, finished) {
            if (task.result != null) {              // finished → remove after a few seconds
                delay(3500)
                BackgroundTasks.tasks.remove(task)
            }
        }
    }
    // Any dialog still showing the task inline keeps it out of the window.
    val visible = tasks.filter { it.surfaced && !it.hidden && it.inline == 0 }
    if (visible.isEmpty()) return

    val m = rememberGbaTextMetrics(1f)
    val sub = subtitleMetrics(m)
    // Padded off the screen edges and capped at 420 dp wide.
    Box(modifier.padding(horizontal = 12.dp, vertical = 10.dp).widthIn(max = 420.dp).fillMaxWidth()) {
        OptionListWindow(m, Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(horizontal = 4 * m.u)) {
                visible.forEachIndexed { idx, task ->
                    if (idx > 0) Spacer(Modifier.height(4 * m.u))
                    TaskLines(task, m, sub)
                }
                // Note shown while anything is still running.
                if (visible.any { it.running }) {
                    Spacer(Modifier.height(3 * m.u))
                    GbaText(tr("You can keep using the app: this goes on in the background."),
                        OptionColors.muted, OptionColors.mutedShadow, sub, maxLines = 2)
                }
            }
        }
    }
}

// One task: title, count and dismiss button; result or detail; progress bar for counted work.
@Composable
private fun TaskLines(task: BackgroundTasks.Task, m: GbaTextMetrics, sub: GbaTextMetrics) {
    // Once a result is set it replaces the detail.
    val detail = task.result ?: task.detail
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GbaText(task.title, OptionColors.label, OptionColors.labelShadow, m, Modifier.weight(1f))
            // Count for counted work only.
            if (task.running && task.total > 0) {
                GbaText("${task.done} / ${task.total}",
                    OptionColors.value, OptionColors.valueShadow, m)
            }
            // Dismiss button; not focusable.
            Box(Modifier.padding(start = 4 * m.u).focusProperties { canFocus = false }.clickable { BackgroundTasks.dismiss(task) }.padding(2 * m.u)) {
                ShadowedPixelIcon(PixelIcons.close, OptionColors.label,
                    OptionColors.labelShadow, m)
            }
        }
        // Failed tasks use the value colours instead of the label colours.
        detail?.let { GbaText(it, if (task.failed) OptionColors.value else OptionColors.label,
            if (task.failed) OptionColors.valueShadow else OptionColors.labelShadow, sub, maxLines = 2) }
        // Progress only for counted work.
        if (task.running && task.total > 0) {
            Spacer(Modifier.height(2 * m.u))
            // The total > 0 guard rules out dividing by zero; 3 done of 12 fills a quarter of the
            // bar.
            SetupProgressBar(task.done.toFloat() / task.total, m)
        }
    }
}
