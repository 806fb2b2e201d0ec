package com.garromex.app.companion.coop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Owns the cancellable lookup that runs before a co-op game starts.
 *
 * A newer start or a cancel makes the result of an older lookup stale, so it
 * is neither adopted nor allowed to clear the pending state.
 */
class CoopGameStartup(private val pending: (Boolean) -> Unit) {
    private val resolving = MutableStateFlow(false)
    private var generation: Int = 0
    private var lookup: Job? = null

    internal suspend fun awaitLookup() {
        // Suspends until no lookup is pending, and returns at once if none is.
        resolving.first { !it }
    }

    private fun setPending(on: Boolean) {
        pending(on)
        resolving.value = on
    }

    fun <T> start(
        scope: CoroutineScope,
        resolve: suspend () -> T?,
        adopt: (T?) -> Unit
    ) {
        // Only the lookup whose generation is still current may adopt its value or clear the
        // pending flag.
        val current = ++generation
        lookup?.cancel()
        setPending(true)
        lookup = scope.launch {
            try {
                val value = resolve()
                if (generation == current) adopt(value)
            } finally {
                if (generation == current) setPending(false)
            }
        }
    }

    fun cancel() {
        // Bumping the generation keeps a lookup that finishes before its cancellation takes effect
        // from adopting.
        generation++
        val job = lookup
        lookup = null
        job?.cancel()
        setPending(false)
    }
}
