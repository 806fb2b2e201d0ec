package com.garromex.app.companion.coop

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Relay counterpart of [PipeWriter]: offered bytes go into a bounded channel and one coroutine
 * sends them over the relay socket once one is attached.
 *
 * If no socket is attached within the attach timeout, or a send fails, the pipe seals itself,
 * drops what is left and closes the socket.
 */
class RelayPipeWriter(
    scope: CoroutineScope,
    attachTimeoutMs: Long,
) : CoopRelayPipe {
    /**
     * Counts chunks in the channel, since Channel exposes no size; only read or changed under
     * lock.
     */
    private var pending = 0
    private var sealed = false
    private var socket: CoopRelaySocket? = null
    private val lock = Any()
    private val ready = CompletableDeferred<CoopRelaySocket?>()
    private val queue = Channel<ByteArray>(320)

    // Waits for a socket, then sends queued bytes until the channel ends or a send fails; always
    // seals the pipe and closes the socket on the way out.
    private val worker: Job = scope.launch(start = CoroutineStart.ATOMIC) {
        // ATOMIC start makes the body run even if cancelled before starting, so the finally
        // teardown always happens.
        try {
            // Null from a timeout, or from closeSoon before attach, ends the worker without
            // sending.
            val target = withTimeoutOrNull(attachTimeoutMs) { ready.await() } ?: return@launch
            for (bytes in queue) {
                // Decremented as each chunk is taken, so backlog counts only chunks not yet taken.
                synchronized(lock) { pending-- }
                // After closeNow cancels the worker, a chunk already taken is dropped here, not
                // sent.
                ensureActive()
                if (!target.send(bytes)) break
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation is a RuntimeException, so it must be rethrown before the
            // catch below swallows it.
            throw e
        } catch (e: RuntimeException) {
            coopLog("co-op relay send threw ${e::class.simpleName}")
        } finally {
            // Sealing and taking the socket under the lock makes a later attach close its socket
            // and a later offer fail.
            val old = synchronized(lock) {
                sealed = true
                pending = 0
                socket.also { socket = null }
            }
            // Drops chunks still queued; later trySend calls fail.
            queue.cancel()
            if (old != null) {
                try {
                    old.close()
                } catch (e: RuntimeException) {
                    coopLog("co-op relay close threw ${e::class.simpleName}")
                }
            }
        }
    }

    constructor(scope: CoroutineScope) : this(scope, 5_000L)

    /** Queued chunks the worker has not taken yet. */
    override val backlog: Int get() = synchronized(lock) { pending }

    /** Queues [bytes]; false when the pipe is sealed or the channel is full. */
    override fun offer(bytes: ByteArray): Boolean =
        synchronized(lock) {
            // The sealed check and the increment share the worker's lock, so pending never counts
            // a refused chunk.
            if (!sealed && queue.trySend(bytes).isSuccess) {
                pending++
                true
            } else {
                false
            }
        }

    /** Hands the socket to the worker; a socket arriving after sealing, or a second one, is
     *  closed. */
    override fun attach(socket: CoopRelaySocket) {
        val accepted = synchronized(lock) {
            if (!sealed && this.socket == null) {
                this.socket = socket
                ready.complete(socket)
                true
            } else {
                false
            }
        }
        // The refused socket is closed outside the lock.
        if (!accepted) socket.close()
    }

    /** Seals the pipe and closes the channel: the worker still sends what is already queued, then
     *  closes the socket. Without a socket yet, the worker stops waiting for one at once. */
    override fun closeSoon() {
        // Completing with null wakes a worker still waiting for a socket, so it ends without the
        // attach timeout.
        synchronized(lock) { sealed = true; if (socket == null) ready.complete(null); queue.close() }
    }

    /** Seals the pipe and cancels the worker, whose teardown drops the backlog and closes the
     *  socket. */
    override fun closeNow() { closeSoon(); worker.cancel() }

    internal suspend fun join() {
        worker.join()
    }
}
