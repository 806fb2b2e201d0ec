package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf

/**
 * `produceState` whose state and producer are restarted whenever any of [keys] changes:
 * the state is reset to [initial] and the producer is launched again.
 */
@Composable
internal fun <T> produceKeyedState(initial: T, vararg keys: Any?, producer: suspend ProduceStateScope<T>.() -> Unit): State<T> {
    // Keying remember resets the value to initial on any key change.
    val state = remember(*keys) { mutableStateOf(initial) }
    // Same keys as above, so the old producer is cancelled.
    LaunchedEffect(*keys) { KeyedProduceScope(state, coroutineContext).producer() }
    return state
}
