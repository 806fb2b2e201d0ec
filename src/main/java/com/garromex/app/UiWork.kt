package com.garromex.app

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Two single-thread, low-priority daemon lanes for UI-adjacent work.
 *
 * Callers say which lane they want: [quick] by default, or [heavy] for work
 * that runs a long time.
 */
object UiWork {

    private val quick = lane("garromex-ui-work")
    private val heavy = lane("garromex-ui-work-rom")

    /**
     * One thread per lane: jobs in a lane run one at a time in submission order, and a long heavy
     * job never delays quick ones.
     */
    private fun lane(name: String) = Executors.newSingleThreadExecutor { r ->
        Thread(r, name).apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    }

    /** Where [run] callbacks land, so call sites can touch Compose state. */
    private val main = Handler(Looper.getMainLooper())

    /**
     * These wrap the same executors, so coroutine work and [run] jobs share one queue per lane.
     */
    private val quickDispatcher = quick.asCoroutineDispatcher()
    private val heavyDispatcher = heavy.asCoroutineDispatcher()

    /** The coroutine dispatcher for a given lane. */
    fun dispatcher(heavy: Boolean = false) = if (heavy) heavyDispatcher else quickDispatcher

    /**
     * Runs [work] off the main thread and hands its result -- or the exception it
     * threw -- back on main, where call sites can safely touch Compose state.
     */
    fun <T> run(
        work: () -> T,
        heavy: Boolean = false,
        done: (Result<T>) -> Unit,
    ) {
        (if (heavy) this.heavy else this.quick).execute {
            // Catches anything [work] throws, so the lane thread survives and [done] is always
            // called.
            val result = runCatching(work)
            // Posted only after [work] finishes, so [done] sees results in the lane's completion
            // order.
            main.post { done(result) }
        }
    }
}
