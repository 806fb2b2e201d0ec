/*
 * Bundles the hooks for opening a render core from a path, preparing a music cache, setting up
 * worker threads and logging, and runs background work on a dedicated thread that is closed after
 * the work finishes or fails.
 */
package com.garromex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import okio.Path

class MusicRenderHost(
    val open: (Path) -> SoundRenderCore,
    val prepareCache: (FfMusicCache, () -> Boolean) -> Unit = { cache, c -> cache.prepare(c) },
    private val configureWorker: () -> Unit = {},
    private val report: (String, Throwable?) -> Unit = { _, _ -> },
) {
    fun log(message: String, error: Throwable? = null) = report(message, error)

    /** Runs [work] on its own single-thread dispatcher, which is closed once the work ends or fails. */
    internal fun start(name: String, onFailure: (Throwable) -> Unit, work: suspend () -> Unit) {
        val dispatcher = newSingleThreadContext(name)
        CoroutineScope(dispatcher).launch {
            try {
                // Runs on the new thread before the work, so a throw here also reaches onFailure.
                configureWorker()
                work()
            } catch (e: Throwable) {
                // The finally closes the thread even if onFailure throws, and the return keeps it
                // from being closed a second time.
                try {
                    onFailure(e)
                } finally {
                    dispatcher.close()
                }
                return@launch
            }
            dispatcher.close()
        }
    }
}
