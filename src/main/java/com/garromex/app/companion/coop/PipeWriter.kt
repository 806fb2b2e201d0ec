package com.garromex.app.companion.coop

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Feeds received bytes to [write] through a bounded queue drained by one worker on [pool], so a
 * slow or blocking write never stalls the producer that calls [offer].
 *
 * [offer] refuses bytes once the pipe is closed or when the queue is full; the caller decides what
 * a refusal means. When the worker stops, for whatever reason, the pipe is marked closed and
 * [onEnd] runs once.
 */
class PipeWriter(
    private val pool: Executor,
    /** Optional latch the worker waits on, up to [READY_WAIT_MS], before it writes anything. */
    private val ready: CountDownLatch? = null,
    private val write: (ByteArray) -> Boolean,
    private val onEnd: () -> Unit,
) : CoopPipe {
    /**
     * At most 320 chunks wait here; once it is full, offer returns false instead of blocking the
     * producer.
     */
    private val queue = LinkedBlockingQueue<ByteArray>(320)
    /** Set once the pipe is over: by [closeSoon]/[closeNow], by the worker when [write] fails or
     *  [ready] times out, and when the worker ends. Producers read it to refuse further work. */
    @Volatile private var closed = false

    /** Queued chunks the worker has not written yet. */
    override val backlog: Int get() = queue.size

    /**
     * Call once: each call starts another worker on the same queue, and each worker runs onEnd
     * when it exits.
     */
    fun start() { pool.execute { run() } }

    /**
     * Queues [bytes] for the worker. Returns false when the pipe is already closed or the queue is
     * full, in which case nothing was queued.
     */
    override fun offer(bytes: ByteArray): Boolean =
        !closed && queue.offer(bytes)

    /** Stops accepting bytes but lets the worker write everything already queued before it ends,
     *  by queueing the [END] marker behind it. If the marker does not fit, falls back to
     *  [closeNow]. */
    override fun closeSoon() {
        closed = true
        // A full queue means closeSoon drops the backlog, just as closeNow would.
        if (!queue.offer(END)) closeNow()
    }

    /** Stops accepting bytes and drops whatever is still queued; the worker ends at its next
     *  poll. */
    override fun closeNow() {
        closed = true
        // Clear so the end marker always fits in the queue.
        queue.clear()
        queue.offer(END)
    }

    private fun run() {
        try {
            // Wait for the other side to be ready; on timeout the pipe is marked closed, and only
            // what is already queued is still written.
            if (ready != null && !ready.await(READY_WAIT_MS, TimeUnit.MILLISECONDS)) closed = true
            // Once closed, the worker keeps going only to drain chunks that are already queued.
            while (!closed || queue.isNotEmpty()) {
                // The one-second poll lets the loop re-check closed even when no END marker
                // arrives, as after a ready timeout.
                val b = queue.poll(1, TimeUnit.SECONDS) ?: continue
                // Identity compare: an empty array offered by a producer is a different instance,
                // so it is written rather than ending the pipe.
                if (b === END) return
                if (!write(b)) { closed = true; return }
            }
        } catch (_: InterruptedException) {
            closed = true
        } finally {
            // Runs on every exit, including an unexpected throw from `write`, so later offers are
            // refused and the end callback always fires.
            closed = true
            try {
                onEnd()
            } catch (t: RuntimeException) {
                // A failing end callback is only logged so it does not mask the original exit.
                coopLog("co-op pipe end threw ${t.javaClass.simpleName}")
            }
        }
    }

    companion object {
        /** Empty array used as the end-of-stream marker; compared by identity. */
        private val END = ByteArray(0)

        /** How long the worker waits for [ready] before giving up. */
        private const val READY_WAIT_MS = 5_000L
    }
}
