package com.garromex.app.game

import com.garromex.app.companion.data.FfMenuWatch
import com.garromex.app.companion.data.GameCalls
import com.garromex.app.companion.data.InProcessReader
import com.garromex.app.companion.data.MemoryReader
import com.garromex.app.companion.data.RegionMapWatch
import com.garromex.app.companion.data.ShopWatch

/**
 * Per-game work queued for frame boundaries and the observed screen
 * state (field, menu, region map) that gates it.
 *
 * Two classes of posted work:
 *  - plain jobs ([post]) run after any serviced frame;
 *  - forward-only jobs ([postForward]) run only after a frame the
 *    engine advanced, and wait otherwise.
 */
class GameSession(
    private val calls: GameCalls,
    private val callSafe: () -> Boolean,
    private val failed: (String, Throwable) -> Unit,
) {
    private class PostedJob(val forwardOnly: Boolean, val run: () -> Unit)

    /** What the engine did this frame. */
    enum class FrameWork { ADVANCING, HELD, REWINDING }

    /** The player has been free on the field for [FIELD_SETTLE_FRAMES]
     *  consecutive observed frames. */
    @Volatile var onField = false
        private set

    /** A menu (other than a shop) is open, or the DS menu is. */
    @Volatile var menuOpen = false
        private set

    /** The region map is open. */
    @Volatile var mapOpen = false
        private set

    private val lock = Any()
    private val posted = ArrayDeque<PostedJob>()
    private val fields = ArrayDeque<FieldJob>()
    private var open = true
    private var fieldFrames = 0

    /** Queue [job] for the next frame boundary. */
    fun post(job: () -> Unit) = enqueue(PostedJob(forwardOnly = false, run = job))

    /** Queue [job] for the next frame boundary after a frame the engine
     *  advanced. */
    fun postForward(job: () -> Unit) = enqueue(PostedJob(forwardOnly = true, run = job))

    private fun enqueue(job: PostedJob) {
        synchronized(lock) { if (open) posted.addLast(job) }
    }

    /** Queue `run(calls, busy)` for an advancing frame after [delayFrames]
     *  frames. On GBA it first waits up to [CALL_WAIT_FRAMES] frames for
     *  [callSafe], then runs anyway. `busy` is true when [inBattle] is set
     *  or the player is not free on the field. */
    fun requestField(inBattle: Boolean, delayFrames: Int = 0,
                     run: (GameCalls, busy: Boolean) -> Unit) {
        synchronized(lock) { if (open) fields.addLast(FieldJob(inBattle, delayFrames, run)) }
    }

    /** Run posted jobs; unless rewinding, then apply patches, and after an
     *  advancing frame run field jobs. */
    fun servicePending(
        work: FrameWork,
        gba: Boolean,
        gbOnField: () -> Boolean,
        applyPatches: () -> Unit = {},
    ) {
        servicePosted(work)
        // A rewinding frame runs posted work only; patches and field jobs wait for a frame that is
        // not rewound.
        if (work == FrameWork.REWINDING) return
        applyPatches()
        // Field jobs count their delay and wait only in advancing frames.
        if (work == FrameWork.ADVANCING) serviceField(gba, gbOnField())
    }

    fun servicePosted(
        work: FrameWork = FrameWork.ADVANCING,
    ) {
        var i = 0
        // Only jobs queued before this call are considered, so a job that posts another defers it
        // to the next frame.
        synchronized(lock) { i = posted.size }
        // Index of the next job to look at; skipped forward-only jobs stay queued.
        var n = 0
        repeat(i) {
            val job = synchronized(lock) {
                // A close while jobs run stops the rest of this pass.
                val front = if (open) posted.getOrNull(n) else null
                if (front == null) return@synchronized null
                if (front.forwardOnly && work != FrameWork.ADVANCING) {
                    // A skipped forward-only job keeps its place ahead of later jobs.
                    n++
                    return@synchronized null
                }
                posted.removeAt(n)
            }
            // Jobs run outside the lock so they can post or request more work. One failure is
            // reported and does not stop the others.
            job?.let { runCatching { it.run() }.onFailure { e -> failed("emu job failed", e) } }
        }
    }

    fun serviceField(gba: Boolean, gbOnField: Boolean) {
        var n = 0
        // A requeued job goes to the back and is not seen again in this pass.
        synchronized(lock) { n = fields.size }
        repeat(n) {
            val job = synchronized(lock) { if (open) fields.removeFirstOrNull() else null }
            if (job == null) return@repeat
            if (job.delay > 0) { job.delay--; requeue(job); return@repeat }
            // On GBA, wait for a safe call moment, but only up to the deadline.
            if (gba && job.waited < CALL_WAIT_FRAMES && !callSafe()) {
                job.waited++
                requeue(job)
                return@repeat
            }
            // GBA decides busy from the menu and map gates, other systems from gbOnField.
            val busy = job.inBattle || !(if (gba) !menuOpen && !mapOpen else gbOnField)
            runCatching { job.run(calls, busy) }
                .onFailure { failed("field item job failed", it) }
        }
    }

    private fun requeue(job: FieldJob) {
        synchronized(lock) { if (open) fields.addLast(job) }
    }

    /** Observe the region map and menus through [reader]. */
    fun observeScreens(gba: Boolean, dsMenu: Boolean = false, reader: MemoryReader = InProcessReader) {
        mapOpen = if (gba) RegionMapWatch.isOpen(reader) else false
        // This reads as (gba and menu and not shop) or dsMenu. The menu watch is ticked only on
        // GBA.
        menuOpen = gba && FfMenuWatch.tick(reader) && !ShopWatch.isOpen(reader) || dsMenu
    }

    /**
     * One field observation per frame. A fade frame leaves the count
     * unchanged; any other non-field frame resets it. [onField] becomes
     * true after [FIELD_SETTLE_FRAMES] consecutive field frames. While
     * [flying], text and overlay scenes also count as field.
     */
    fun observeField(screen: Boolean, wideScene: Int, battleState: Int, holdPicture: Boolean, flying: Boolean = false) {
        // A fade frame returns before any update, so onField keeps its last value.
        if (wideScene == SCENE_FADE) return
        fieldFrames = when {
            !screen || holdPicture || battleState != 0 -> 0
            wideScene == -1 || wideScene == SCENE_FIELD ||
                (flying && (wideScene == SCENE_TEXT || wideScene == SCENE_OVERLAY)) ->
                (fieldFrames + 1).coerceAtMost(FIELD_SETTLE_FRAMES)
            else -> 0
        }
        onField = fieldFrames >= FIELD_SETTLE_FRAMES
    }

    /** Clear observed gate state and reopen the session for the next machine. */
    fun reset() {
        // Reopening after close means work posted while closed stays dropped.
        close()
        synchronized(lock) { open = true }
    }

    /** Drop queued work and stale observations; further work is ignored
     *  until [reset]. */
    fun close() {
        synchronized(lock) {
            open = false
            posted.clear()
            fields.clear()
        }
        // These gate flags are cleared outside the lock. Readers see them through @Volatile.
        onField = false
        menuOpen = false
        mapOpen = false
        fieldFrames = 0
    }

    private class FieldJob(
        val inBattle: Boolean,
        var delay: Int,
        val run: (GameCalls, busy: Boolean) -> Unit,
    ) {
        var waited = 0 // frames spent waiting for a safe game state
    }

    companion object {
        /** About 2 s of waiting for a safe call moment before running anyway. */
        private const val CALL_WAIT_FRAMES = 120
        /** About a third of a second of continuous field frames. */
        private const val FIELD_SETTLE_FRAMES = 20
        // Scene ids: field=0, text=1, overlay=2, fade=5.
        private const val SCENE_FIELD = 0
        private const val SCENE_TEXT = 1
        private const val SCENE_OVERLAY = 2
        private const val SCENE_FADE = 5
    }
}
