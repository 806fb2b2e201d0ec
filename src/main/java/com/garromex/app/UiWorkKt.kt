package com.garromex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import kotlinx.coroutines.withContext

/**
 * Runs [work] off the main thread, again whenever [keys] change, and returns
 * [Loaded] so the call site has to admit the read has not happened yet.
 *
 * [fallback] is the answer when [work] throws.
 */
@Composable
fun <T> rememberOffMain(
    vararg keys: Any?,
    fallback: T,
    heavy: Boolean = false,
    work: () -> T,
): State<Loaded<T>> = produceState<Loaded<T>>(initialValue = Loaded.Loading, *keys) {
    // If [keys] change or the call leaves composition, this is cancelled and its result never
    // lands.
    value = withContext(UiWork.dispatcher(heavy)) {
        // Any throwable becomes [fallback], so Ready never carries an error.
        runCatching(work).getOrDefault(fallback)
    }.let { Loaded.Ready(it) }
}
