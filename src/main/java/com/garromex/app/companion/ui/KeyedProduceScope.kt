package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.CoroutineContext

// A produce-state scope that delegates its value to the given state.
class KeyedProduceScope<T>(
    state: MutableState<T>,
    override val coroutineContext: CoroutineContext,
) : ProduceStateScope<T>,
    MutableState<T> by state {
    /**
     * Never returns normally: cancellation throws out of the suspension, onDispose runs, and the
     * exception is rethrown so cancellation still propagates.
     */
    override suspend fun awaitDispose(onDispose: () -> Unit): Nothing = try {
        // Suspends until cancelled, then runs onDispose.
        suspendCancellableCoroutine<Nothing> { }
    } catch (t: Throwable) {
        onDispose()
        throw t
    }
}
