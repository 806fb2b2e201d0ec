package com.garromex.app.companion.data

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** Fire-and-forget jobs run strictly one at a time, in submission order, on a dedicated
 *  coroutine fed by an unbounded channel — back-to-back posts can never interleave,
 *  and posting never suspends. Exceptions a job throws are logged, then the next job runs. */
class SerialQueue(name: String) {
    /**
     * Unbounded, so a slow job lets pending posts pile up without limit.
     */
    private val jobs = Channel<() -> Unit>(Channel.UNLIMITED)
    /**
     * A single consumer coroutine is what keeps jobs in order and never overlapping.
     */
    init { backgroundScope.launch(CoroutineName(name)) {
        for (job in jobs) runCatching(job).onFailure { Logs.w("$name: a queued job failed", it) }
    } }
    // Non-suspending by design (UNLIMITED channel ⇒ trySend only fails after close()), so synchronous
    // producers can post() without a coroutine scope.
    fun post(job: () -> Unit) { jobs.trySend(job) }
}
