package com.garromex.app.companion

import com.garromex.app.companion.data.InProcessReader
import com.garromex.app.companion.data.Logs
import com.garromex.app.companion.data.MemoryReader
import com.garromex.app.companion.data.RamSnapshot
import com.garromex.app.companion.data.SnapshotView
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Samples the running game's memory and publishes decoded views. At most one read is in flight;
 * requests that arrive meanwhile collapse into a single follow-up. [restart] starts a new epoch so
 * that a read begun before it cannot end the state of a newer one.
 */
internal class GameSampler private constructor(
    /**
     * Captures on the calling lane. Returns a step that decodes toward a publish step, or null
     * when nothing was captured.
     */
    private val prepareWork: () -> (() -> (() -> SnapshotView?)?)?,
    private val current: () -> Boolean,
    private val game: CoroutineDispatcher,
    private val after: (SnapshotView) -> Unit,
    private val asynchronous: Boolean,
    worker: CoroutineDispatcher,
    private val deliver: CoroutineDispatcher,
    marker: StagedSampler,
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope and every later
     * read with it.
     */
    private val scope = CoroutineScope(SupervisorJob() + worker)
    private val closed = atomic(false)
    private val dispatchQueued = atomic(false)
    private val readState = atomic(READ_IDLE)
    private val epoch = atomic(0)
    private var timer: Job? = null

    /**
     * Takes a [prepare] that captures and returns a decode step; the decoded view is published
     * as it is.
     */
    constructor(
        prepare: () -> (() -> SnapshotView)?,
        current: () -> Boolean,
        game: CoroutineDispatcher,
        after: (SnapshotView) -> Unit,
        asynchronous: Boolean = true,
        worker: CoroutineDispatcher = Dispatchers.Default,
        deliver: CoroutineDispatcher = game,
    ) : this(
        {
            // Decoding runs inside the middle step, so the publish step only hands back the view
            // that was already decoded.
            prepare()?.let { work -> {
                val update = work();
                { update }
            } }
        },
        current,
        game,
        after,
        asynchronous,
        worker,
        deliver,
        StagedSampler,
    )

    /** Starts a read/publish cycle unless this request joins a read already in flight. */
    private fun tryBeginReading(): Boolean {
        // A failed compareAndSet means another thread changed the state, so the loop reads it
        // again.
        while (true) {
            when (readState.value) {
                // Three requests during one read still give a single follow-up: the first moves
                // ACTIVE to AGAIN and the others stop here.
                READ_IDLE -> if (readState.compareAndSet(READ_IDLE, READ_ACTIVE)) return true
                // One latest follow-up is enough: newer requests collapse onto it.
                READ_ACTIVE -> if (readState.compareAndSet(READ_ACTIVE, READ_AGAIN)) return false
                READ_AGAIN -> return false
            }
        }
    }

    /**
     * Finishes only the caller's own epoch, so a read begun before [restart] can neither end a
     * newer one nor grant it a follow-up. Returns whether a follow-up read is due.
     */
    private fun endRead(allowFollowUp: Boolean, began: Int): Boolean {
        // After a restart, a stale read leaves the state alone and never asks for a follow-up.
        if (began != epoch.value) return false
        while (true) {
            when (readState.value) {
                READ_IDLE -> return false
                READ_ACTIVE -> if (readState.compareAndSet(READ_ACTIVE, READ_IDLE)) return false
                // A follow-up is granted only when the read published or was still current, never
                // after a failure or close.
                READ_AGAIN -> if (readState.compareAndSet(READ_AGAIN, READ_IDLE)) return allowFollowUp
            }
        }
    }

    /**
     * Thread-safe entry point: a burst of calls schedules at most one [request] on the game
     * dispatcher.
     */
    fun requestOnGame() {
        if (closed.value) return
        // A burst schedules one deferred drain; handling it covers the whole burst.
        if (!dispatchQueued.compareAndSet(false, true)) return
        scope.launch(game) {
            // Cleared before request runs, so a call made during the drain can queue the next one.
            dispatchQueued.value = false
            request()
        }
    }

    /** Call on the game lane. */
    fun request() {
        if (closed.value || !current()) return
        if (!tryBeginReading()) return
        // [restart] bumps the epoch, so this read cannot end the state of a newer one.
        val began = epoch.value
        // A capture that throws is logged and handled like an empty capture.
        val work = runCatching { prepareWork() }
            .onFailure { Logs.i("sample capture failed: $it") }
            .getOrNull()
        // With nothing captured, requests collapsed onto this read are dropped rather than
        // retried.
        if (work == null) { endRead(allowFollowUp = false, began); return }
        // Synchronous samplers decode inline on the calling lane.
        if (!asynchronous) {
            val publish = decode(work)
            // Delivering on the game lane finishes inline, with no extra dispatch.
            if (deliver == game) finish(publish, began) else try {
                scope.launch(deliver) { finish(publish, began) }
            } catch (failure: Throwable) {
                // A launch that throws must not leave the state ACTIVE, or every later request
                // would be dropped.
                endRead(false, began)
                throw failure
            }
            return
        }
        // If launching throws, the read is ended here so the state cannot stay active.
        try {
            scope.launch {
                val publish = decode(work)
                // Once closed, the decoded result is discarded and the read ends without a
                // follow-up.
                if (closed.value) { endRead(allowFollowUp = false, began); return@launch }
                try {
                    scope.launch(deliver) { finish(publish, began) }
                } catch (failure: Throwable) {
                    endRead(false, began)
                    throw failure
                }
            }
        } catch (failure: Throwable) {
            endRead(false, began)
            throw failure
        }
    }

    /**
     * Errors become null so that finish still runs and ends the read.
     */
    private fun decode(work: () -> (() -> SnapshotView?)?): (() -> SnapshotView?)? =
        try {
            if (!closed.value) work() else null
        } catch (failure: Throwable) {
            Logs.i("sample failed: $failure")
            null
        }

    /** Publishes the decoded view while the sampler is still current, then ends the read. */
    fun finish(publish: (() -> SnapshotView?)?, began: Int) {
        val shouldFollowUp = try {
            // Checked before publishing so that a sampler that is closed or no longer current
            // commits nothing.
            val published = if (closed.value || !current() || began != epoch.value) {
                false
            } else {
                val update = if (publish == null) {
                    null
                } else {
                    runCatching(publish)
                        .onFailure { Logs.i("sample publish failed: $it") }
                        .getOrNull()
                }
                when {
                    // Checked again because the sampler can be closed or stop being current while
                    // publish runs; then after is skipped.
                    closed.value || !current() || began != epoch.value -> false
                    // An empty update still counts as handled, so a pending follow-up runs.
                    update == null -> true
                    else -> { after(update); true }
                }
            }
            endRead(published, began)
        } catch (failure: Throwable) {
            endRead(false, began)
            throw failure
        }
        // On a different delivery lane the follow-up hops back to the game dispatcher.
        if (shouldFollowUp && !closed.value) {
            // A request that arrived during this read gets one follow-up.
            if (deliver == game) request() else requestOnGame()
        }
    }

    fun startPeriodic(millis: Long) {
        require(millis > 0)
        // Only one periodic loop runs; calling again replaces the previous period.
        timer?.cancel()
        timer = scope.launch {
            // The delay comes first, so the first request fires one period after the start.
            while (isActive) { delay(millis); requestOnGame() }
        }
    }

    fun close() {
        // Set before cancelling so that coroutines already running see the close and stop
        // publishing.
        closed.value = true
        timer?.cancel()
        scope.cancel()
    }

    /** Starts a new epoch and forgets any read or queued dispatch in flight. */
    fun restart() {
        epoch.incrementAndGet()
        // Forced idle so a new request can start at once; the old read's endRead fails its epoch
        // check.
        readState.value = READ_IDLE
        dispatchQueued.value = false
    }

    companion object {
        private const val READ_IDLE = 0
        private const val READ_ACTIVE = 1
        private const val READ_AGAIN = 2

        internal fun forCapture(
            telemetry: TelemetryStore,
            capture: () -> MemoryReader?,
            asynchronous: Boolean,
            game: CoroutineDispatcher,
            current: () -> Boolean,
            after: (SnapshotView) -> Unit,
            deliver: CoroutineDispatcher = game,
            worker: CoroutineDispatcher = Dispatchers.Default,
        ) = GameSampler(
            prepareWork = {
                capture()
                    ?.let(telemetry::deferredDecode)
                    ?.let { decode -> { val update = decode(); { update?.let(telemetry::commit) } } }
            },
            current = current,
            game = game,
            after = after,
            asynchronous = asynchronous,
            worker = worker,
            deliver = deliver,
            marker = StagedSampler,
        )

        /** Builds a sampler for the running game's platform. */
        fun forGame(
            telemetry: TelemetryStore,
            gameBoy: Boolean,
            nds: Boolean = false,
            game: CoroutineDispatcher,
            current: () -> Boolean,
            after: (SnapshotView) -> Unit,
            deliver: CoroutineDispatcher = game,
            worker: CoroutineDispatcher = Dispatchers.Default,
        ): GameSampler {
            // One reusable buffer set serves the whole sampler.
            val ram = if (gameBoy) null else RamSnapshot.Buffers(nds = nds)
            // A Game Boy capture decodes inline on the game lane, while RAM snapshots decode on
            // the worker.
            return forCapture(
                telemetry,
                {
                    // Game Boy games are read in-process; other platforms capture a RAM snapshot.
                    if (gameBoy) InProcessReader else RamSnapshot.capture(ram!!)
                },
                asynchronous = !gameBoy,
                game,
                current,
                after,
                deliver,
                worker,
            )
        }
    }
}
