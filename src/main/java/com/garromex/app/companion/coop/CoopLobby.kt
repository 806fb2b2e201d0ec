/*
 * Keeps one relay lobby socket open only while a host, request or answer needs it, and publishes
 * hosting, room-list and problem status through `state`. Requests made before the socket opens
 * wait in `queued` and are flushed on open; sent requests wait in `awaiting` until an answer
 * arrives. Each answer is paired with the oldest awaited request. Nothing reconnects, re-announces
 * or goes idle on its own, so `tick` must be called regularly. All fields are guarded by `lock`,
 * and find callbacks run only after it is released.
 */
package com.garromex.app.companion.coop

import kotlin.collections.ArrayDeque
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The lobby half of coop: a relay lobby socket kept open while anyone
 * needs it, with every request and answer encoded by CoopLobbyWire.
 *
 * Each socket gets its own generation id; callbacks from an older
 * socket are ignored. Disconnects back off before reconnecting, and a
 * relay refusal (close code LIMITED) is reported as Problem.LIMIT.
 */
class CoopLobby(
    private val connector: CoopLobbyConnector,
    private val relayUrl: String,
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val backoff: CoopBackoff = CoopBackoff(),
    private val out: MutableStateFlow<State> = MutableStateFlow(State()),
) {
    // What the lobby should advertise; data-class equality lets `setHost` ignore a repeat of the
    // current host.
    data class Host(
        val invite: String,
        val game: String,
        val name: String,
        val listed: Boolean,
    )

    sealed interface FindResult {
        data class Found(val invite: String) : FindResult
        data object NotFound : FindResult
        data object BadCode : FindResult
        data object Limit : FindResult
        data object Offline : FindResult
    }

    // FULL comes only from a host error with reason 4. LIMIT comes from the LIMITED close code,
    // other host errors or other request errors. OFFLINE comes from any other close while a host
    // is wanted.
    enum class Problem { OFFLINE, LIMIT, FULL }

    // `code` is set only by a Hosted answer and cleared on drop, close or host error. `rooms`
    // stays null until the first Rooms answer and survives socket drops.
    data class State(
        val code: String? = null,
        val listed: Boolean = false,
        val rooms: List<CoopLobbyWire.Listing>? = null,
        val loadingRooms: Boolean = false,
        val problem: Problem? = null,
    )

    val state: StateFlow<State> = out.asStateFlow()

    // Callbacks are collected under the lock and invoked after it is
    // released, so a synchronous socket can't deadlock us.
    private val lock = Any()
    // The host the caller wants listed; null means hosting is off.
    private var wanted: Host? = null
    private var closed = false
    private var socket: CoopRelaySocket? = null
    private var generation = 0
    private var open = false
    // Time of the last request, connect or answer; `tick` drops an unneeded socket once IDLE_MS
    // has passed since then.
    private var lastUse = 0L
    // When the last host request was sent; `tick` compares it against REHOST_MS.
    private var hostedAt = 0L
    // Earliest time a new socket may be opened, pushed forward by the backoff after every close or
    // bad answer.
    private var retryAt = 0L

    // Request kinds: 32 host, 33 unhost, 34 find, 35 list.
    private class Pending(
        val kind: Byte,
        val bytes: ByteArray,
        val host: Host? = null,
        val onFind: ((FindResult) -> Unit)? = null,
    )

    // `answered` takes the head of `awaiting` as the request an answer belongs to, so the send
    // order must match the relay's reply order.
    private val queued = ArrayDeque<Pending>()
    private val awaiting = ArrayDeque<Pending>()

    // Replaces the wanted host. A new host is sent now or queued. Clearing it sends an unhost only
    // if a code was granted and the socket is open.
    fun setHost(host: Host?) {
        synchronized(lock) {
            if (closed || host == wanted) return
            wanted = host
            // The answer to a request we no longer stand behind is noise.
            queued.removeAll { it.kind == 32.toByte() || it.kind == 33.toByte() }
            if (host == null) {
                if (out.value.code != null && open) send(Pending(33, CoopLobbyWire.unhost()))
                out.value = out.value.copy(code = null, listed = false)
            } else {
                request(hostRequest(host))
            }
        }
    }

    // A malformed code or closed lobby reports BadCode or Offline at once, on the caller's thread.
    // Otherwise the callback fires later, after the lock is released.
    fun find(
        code: String,
        onResult: (FindResult) -> Unit,
    ) {
        val normal = CoopLobbyWire.normalizeCode(code)
        val immediate = synchronized(lock) {
            when {
                normal == null -> FindResult.BadCode
                closed -> FindResult.Offline
                else ->
                    request(Pending(34, CoopLobbyWire.find(normal), onFind = onResult))
                        .let { null }
            }
        }
        // A null here means the find was sent or queued, and its answer will call `onResult`.
        immediate ?: return
        onResult(immediate)
    }

    fun refresh(game: String) {
        synchronized(lock) {
            // A list already waiting in `queued` is enough, so repeated refreshes before the
            // socket opens add nothing.
            if (closed || queued.any { it.kind == 35.toByte() }) return
            out.value = out.value.copy(loadingRooms = true)
            request(Pending(35, CoopLobbyWire.list(game)))
        }
    }

    // Without a socket, connects once `retryAt` has passed and something needs the lobby. With an
    // open socket, re-announces the host and drops the socket when idle.
    fun tick() {
        synchronized(lock) {
            if (closed) return
            val now = clock()
            val wanted = this.wanted
            val needed = wanted != null || queued.isNotEmpty() || awaiting.isNotEmpty()
            if (socket == null) {
                // The backoff runs exactly as long as anyone still wants in.
                if (needed && now >= retryAt) connect(now)
                return
            }
            if (!open) return
            // For example, with `hostedAt` at 0 and `now` at 600_000, the host is sent again
            // unless one is already queued.
            if (wanted != null && now - hostedAt >= REHOST_MS && queued.none { it.kind == 32.toByte() }) {
                request(hostRequest(wanted))
            }
            // For example, with `lastUse` at 1_000 and nothing needed, the socket is dropped at
            // 61_000 or later.
            if (!needed && now - lastUse >= IDLE_MS) dropSocket()
        }
    }

    // Idempotent. Every queued or awaited find gets Offline, outside the lock.
    fun close() {
        val failed: List<(FindResult) -> Unit>
        synchronized(lock) {
            if (closed) return
            closed = true
            wanted = null
            dropSocket()
            out.value = State()
            failed = takeFinds()
        }
        for (onFind in failed) onFind(FindResult.Offline)
    }

    private fun hostRequest(h: Host): Pending =
        Pending(32, CoopLobbyWire.host(h.listed, h.invite, h.game, h.name), host = h)

    // Caller holds the lock.
    private fun request(p: Pending) {
        lastUse = clock()
        if (open) send(p) else queued.addLast(p)
        // Connects right away when allowed; if `retryAt` is still ahead, `tick` connects later.
        if (socket == null && clock() >= retryAt) connect(clock())
    }

    // Caller holds the lock, socket open.
    private fun send(p: Pending) {
        // Unhost is never put in `awaiting`, so it never claims an answer.
        if (p.kind != 33.toByte()) awaiting.addLast(p)
        if (p.kind == 32.toByte()) hostedAt = clock()
        socket?.send(p.bytes)
    }

    // Caller holds the lock.
    private fun connect(now: Long) {
        // The listener captures `gen`, so its callbacks are ignored once `generation` moves on.
        val gen = ++generation
        lastUse = now
        socket = connector.openLobby(
            relayUrl,
            object : CoopRelaySocket.Listener {
                override fun onOpen() = opened(gen)

                override fun onMessage(bytes: ByteArray) = answered(gen, bytes)

                override fun onClosed(code: Int) = ended(gen, code)
            },
        )
    }

    // Caller holds the lock.
    private fun dropSocket() {
        // Bumping `generation` makes any late callback from the closed socket a no-op.
        generation++
        socket?.close()
        socket = null
        open = false
        queued.removeAll { it.kind == 35.toByte() }
        // Only awaited finds survive a drop. Their callers still wait, and the finds stay at the
        // head of `awaiting` for the next socket.
        awaiting.removeAll { it.kind != 34.toByte() }
        out.value = out.value.copy(code = null, loadingRooms = false)
    }

    // Caller holds the lock.
    private fun takeFinds(): List<(FindResult) -> Unit> {
        // Awaited finds come before queued ones, so callbacks fire in request order.
        val fns = (awaiting + queued).mapNotNull { it.onFind }
        awaiting.clear()
        queued.clear()
        return fns
    }

    private fun opened(gen: Int) {
        synchronized(lock) {
            if (gen != generation) return
            open = true
            backoff.reset()
            out.value = out.value.copy(problem = null)
            val wanted = this.wanted
            // The host goes first unless one is already queued. This re-announces it on every new
            // socket.
            if (wanted != null && queued.none { it.kind == 32.toByte() }) {
                queued.addFirst(hostRequest(wanted))
            }
            while (queued.isNotEmpty()) send(queued.removeFirst())
        }
    }

    // Any decode failure, empty `awaiting` or kind mismatch drops the socket. Awaited finds then
    // get Offline, and the retry waits one backoff step.
    private fun answered(
        gen: Int,
        bytes: ByteArray,
    ) {
        val failed: (() -> Unit)?
        synchronized(lock) {
            if (gen != generation) return
            val answer = CoopLobbyWire.decode(bytes)
            val pending = awaiting.removeFirstOrNull()
            if (answer == null || pending == null || !matches(pending.kind, answer)) {
                // Unreadable or mismatched answer: fail the awaited finds
                // and reconnect after the backoff.
                coopLog("lobby: unexpected answer, reconnecting")
                failed =
                    (listOfNotNull(pending?.onFind) + takeFindsAwaiting())
                        .let { fns -> {
                            fns.forEach { it(FindResult.Offline) }
                        } }
                dropSocket()
                retryAt = clock() + backoff.next()
                return@synchronized
            }
            lastUse = clock()
            failed =
                when (answer) {
                    is CoopLobbyWire.Answer.Hosted -> {
                        // A Hosted answer that arrives after hosting was turned off is answered
                        // with an unhost.
                        if (wanted == null) {
                            // stopped while the answer was in flight: unlist
                            send(Pending(33, CoopLobbyWire.unhost()))
                            null
                        } else {
                            out.value = out.value.copy(
                                code = answer.code,
                                listed = pending.host?.listed == true,
                                problem = null,
                            )
                            null
                        }
                    }

                    is CoopLobbyWire.Answer.Found -> {
                        { pending.onFind?.invoke(FindResult.Found(answer.invite)) }
                    }

                    is CoopLobbyWire.Answer.Rooms -> {
                        out.value = out.value.copy(rooms = answer.rooms, loadingRooms = false)
                        null
                    }

                    is CoopLobbyWire.Answer.Error ->
                        when (pending.kind) {
                            34.toByte() -> {
                                val result =
                                    when (answer.reason) {
                                        1 -> FindResult.NotFound
                                        3 -> FindResult.Limit
                                        else -> FindResult.BadCode
                                    }
                                { pending.onFind?.invoke(result) }
                            }

                            32.toByte() -> {
                                out.value = out.value.copy(
                                    code = null,
                                    problem =
                                        if (answer.reason == 4) {
                                            Problem.FULL
                                        } else {
                                            Problem.LIMIT
                                        },
                                )
                                null
                            }

                            else -> {
                                // Any other request kind reaching here is a list, so the spinner
                                // stops as well.
                                out.value = out.value.copy(loadingRooms = false, problem = Problem.LIMIT)
                                null
                            }
                        }
                }
        }
        // Runs outside the lock so a callback may call back into this lobby.
        failed?.invoke()
    }

    // Caller holds the lock.
    private fun takeFindsAwaiting(): List<(FindResult) -> Unit> {
        // Leaves queued finds alone so they are still sent on the next socket.
        val fns = awaiting.mapNotNull { it.onFind }
        awaiting.removeAll { it.onFind != null }
        return fns
    }

    // A close from the current socket fails every pending find with Offline and empties both
    // queues. It also sets the retry time from the backoff.
    private fun ended(
        gen: Int,
        code: Int,
    ) {
        val failed: List<(FindResult) -> Unit>
        synchronized(lock) {
            if (gen != generation) return
            socket = null
            open = false
            failed = takeFinds()
            queued.clear()
            out.value = out.value.copy(
                code = null,
                loadingRooms = false,
                problem = when {
                    // An idle socket closing is not a news event; a
                    // refresh that was aimed at it just stops hanging.
                    wanted == null -> out.value.problem
                    code == LIMITED -> Problem.LIMIT
                    else -> Problem.OFFLINE
                },
            )
            retryAt = clock() + backoff.next()
        }
        for (onFind in failed) onFind(FindResult.Offline)
    }

    // An Error answer carries the kind of request it refuses; every other answer type implies the
    // kind.
    private fun matches(
        kind: Byte,
        a: CoopLobbyWire.Answer,
    ): Boolean =
        when (a) {
            is CoopLobbyWire.Answer.Hosted -> kind == 32.toByte()
            is CoopLobbyWire.Answer.Found -> kind == 34.toByte()
            is CoopLobbyWire.Answer.Rooms -> kind == 35.toByte()
            is CoopLobbyWire.Answer.Error -> kind == a.request
        }

    private companion object {
        // How often an open host is announced again.
        const val REHOST_MS = 600_000L

        // How long an unneeded socket stays open after its last use.
        const val IDLE_MS = 60_000L

        // Close code with which the relay refuses a client.
        const val LIMITED = 4429
    }
}
