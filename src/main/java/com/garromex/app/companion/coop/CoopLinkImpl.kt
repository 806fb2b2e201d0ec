package com.garromex.app.companion.coop

import java.io.IOException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The pairing handshake and HELLO watchdog over a [CoopTransport]. Each connection proves itself
 * with HELLO: the right protocol, a supported ROM matching our own, and the partner's save.
 * Stays [CoopState.Connecting] until HELLO lands.
 */
class CoopLinkImpl(
    private val transport: CoopTransport,
    private val pairs: CoopPairs,
    private val ownHello: () -> CoopHello?,
    private val clock: () -> Long,
    private val backoff: CoopBackoff,
) : CoopLink {
    private val lock = Any()

    private val _state = MutableStateFlow<CoopState>(CoopState.Off())
    override val state: StateFlow<CoopState> = _state.asStateFlow()

    private val _messages =
        MutableSharedFlow<CoopMessage>(
            replay = 0,
            extraBufferCapacity = 256,
        )
    override val messages: SharedFlow<CoopMessage> = _messages.asSharedFlow()

    // The pair in use and the state of this connection to it. [live] is a connection
    // (Connected to Disconnected) and [helloOk] gates messages; both reset at Disconnected.
    private var pair: CoopPair? = null
    private var live = false
    private var helloOk = false
    private var dialing = false

    /** Whether the current connection runs on a direct path, from its Connected and Path events. */
    private var direct = false

    /**
     * Consecutive disconnects with code [NOT_ALLOWED]. [NOT_ALLOWED_LIMIT] of them in a row wait
     * [NOT_RECOGNISED_DELAY_MS] before the next dial; the count resets at HELLO and on any other code.
     */
    private var notAllowed = 0

    /** A connection without an accepted HELLO by this time is torn down by [tick]. */
    private var helloDeadline = 0L

    /** Set when [startFor] closes the connection itself, so the close it reports is ignored once. */
    private var ignoreOwnClose = false

    /**
     * Binds this link to the pair of [save], or turns it off when [save] has none. A connection
     * standing from before is closed first.
     */
    fun startFor(save: CoopSaveId) = synchronized(lock) {
        // Read before resetConnection, which clears both flags.
        val wasConnected = live || helloOk
        val old = pair
        resetConnection()
        val found = pairs.forSave(save)
        pair = found
        if (found == null) {
            if (wasConnected) old?.let { transport.disconnect(it.partner.peer) }
            _state.value = CoopState.Off(CoopOffReason.NOT_PAIRED)
            return@synchronized
        }
        backoff.reset()
        notAllowed = 0
        transport.setPolicy(setOf(found.partner.peer), false, null)
        if (wasConnected) {
            // The connection was made for the previous save; close it and ignore the close it reports.
            ignoreOwnClose = old?.partner?.peer == found.partner.peer
            // The Disconnected event this causes is swallowed once by ignoreOwnClose. A Connected
            // event for the new dial clears the flag, so a later real close still counts.
            old?.let { transport.disconnect(it.partner.peer) }
        }
        _state.value = CoopState.Connecting(found.partner)
        dial()
    }

    /**
     * Stops the link: a connected partner is told with a BYE, then the connection is closed and
     * the pair is released.
     */
    fun stop() = synchronized(lock) {
        val p = pair
        if (p != null) {
            if (_state.value is CoopState.Connected) {
                transport.send(p.partner.peer, CoopWire.encode(4, byteArrayOf(0)))
            }
            transport.disconnect(p.partner.peer)
        }
        // Cleared after the disconnect, so onEvent ignores every later event, including this
        // close.
        pair = null
        resetConnection()
        _state.value = CoopState.Off()
    }

    override fun send(type: Int, payload: ByteArray): Boolean = synchronized(lock) {
        // Types below 0x0100 are the link's own control range (HELLO is 1, BYE is 4), so callers
        // can't forge them. The receiving side accepts only 256..MAX_APP_TYPE, a narrower range
        // than this check allows.
        require(type in 0x0100..0xFFFF) { "message type out of range: $type" }
        require(payload.size <= 0xFFFE) { "payload too large: ${payload.size}" }
        val p = pair ?: return false
        if (_state.value !is CoopState.Connected || !helloOk) return false
        transport.send(p.partner.peer, CoopWire.encode(type, payload))
    }

    /** The transport's side of the lifecycle. */
    fun onEvent(e: CoopEvent): Unit = synchronized(lock) {
        val p = pair ?: return
        val partner = p.partner.peer
        when (e) {
            is CoopEvent.Connected -> {
                // Connections from anyone but the partner, or still pending, are closed without
                // touching this link's state.
                if (e.peer != partner || e.pending) {
                    transport.disconnect(e.peer)
                    return
                }
                // A fresh connection to the partner: HELLO is due before [helloDeadline].
                ignoreOwnClose = false
                live = true
                dialing = false
                helloOk = false
                // For example, a clock at 5000 gives a deadline of 15000; tick closes the
                // connection from then on if HELLO hasn't been accepted.
                helloDeadline = clock() + HELLO_TIMEOUT_MS
                direct = e.direct
                val state = _state.value
                if (state is CoopState.Off || state is CoopState.Disconnected) {
                    _state.value = CoopState.Connecting(p.partner)
                }
                sendHello(partner)
            }
            is CoopEvent.Path -> if (e.peer == partner) {
                direct = e.direct
                if (_state.value is CoopState.Connected) {
                    // Re-emitted, not just stored, so a path change after HELLO is visible.
                    _state.value = CoopState.Connected(p.partner, direct)
                }
            }
            is CoopEvent.Frame -> if (e.peer == partner) onFrame(p, e.bytes)
            is CoopEvent.Disconnected -> {
                if (e.peer != partner) return
                // A DUPLICATE close leaves the state untouched.
                if (e.code == DUPLICATE) return
                // The close [startFor] caused itself.
                if (ignoreOwnClose) { ignoreOwnClose = false; return }
                // Already dropped.
                if (_state.value is CoopState.Disconnected) return
                dropFromCode(e.code)
            }
            is CoopEvent.DialFailed -> if (dialing && !live) {
                ignoreOwnClose = false
                dialing = false
                dropFromCode(e.code)
            }
            else -> {}
        }
    }

    /**
     * Dials again once the reconnect backoff is due, and closes a connection whose HELLO is
     * overdue.
     */
    fun tick(): Unit = synchronized(lock) {
        val p = pair ?: return
        val now = clock()
        val state = _state.value
        if (state is CoopState.Disconnected && now >= state.retryAtMs) {
            dial()
        } else if (live && !helloOk && now >= helloDeadline) {
            transport.disconnect(p.partner.peer)
            drop(CoopDropReason.NETWORK)
        }
    }

    private fun onFrame(p: CoopPair, bytes: ByteArray) {
        val frame = CoopWire.decode(bytes) ?: return
        // Before HELLO only a HELLO frame is read. Anything else, a BYE included, is discarded.
        if (!helloOk) {
            if (frame.type == 1) onHello(p, frame.payload)
            return
        }
        when {
            frame.type == 4 -> {
                transport.disconnect(p.partner.peer)
                drop(CoopDropReason.CLOSED)
            }
            frame.type in 256..MAX_APP_TYPE -> {
                // This fails only when the 256-slot buffer is full behind a slow subscriber. With
                // no subscribers the message is simply lost, since replay is 0.
                if (!_messages.tryEmit(CoopMessage(frame.type, frame.payload))) {
                    coopLog("co-op message queue full: closing the link")
                    transport.disconnect(p.partner.peer)
                    drop(CoopDropReason.NETWORK)
                }
            }
            // Other control types are ignored.
        }
    }

    private fun onHello(p: CoopPair, payload: ByteArray) {
        val peer = p.partner.peer
        // An undecodable HELLO is ignored and left to the HELLO watchdog.
        val remote = CoopHello.decode(payload) ?: return
        // With no save up, only the supported-ROM list is checked, not a match with our own.
        val own = ownHello()?.romSha1
        // Checked in order, so a protocol mismatch wins over a ROM or save mismatch.
        val refusal = when {
            remote.protocol != 2 -> CoopDropReason.VERSION
            remote.romSha1 !in COOP_EMERALD_SHA1S ||
                (own != null && remote.romSha1 != own) -> CoopDropReason.DIFFERENT_ROM
            remote.save != p.partner.save -> CoopDropReason.DIFFERENT_SAVE
            else -> null
        }
        if (refusal != null) {
            // A version mismatch answers with a BYE before the close.
            if (refusal == CoopDropReason.VERSION) {
                transport.send(peer, CoopWire.encode(4, byteArrayOf(VERSION_CODE)))
            }
            refuse(peer, refusal)
            return
        }
        helloOk = true
        backoff.reset()
        notAllowed = 0
        // The partner's HELLO may carry a new ticket.
        remote.ticket?.let { refreshTicket(p, it) }
        // [refreshTicket] may have replaced the pair.
        val current = pair ?: p
        val state = _state.value
        // Emitted only on a real change, so a repeated HELLO doesn't re-emit Connected.
        if (state !is CoopState.Connected || state.direct != direct) {
            _state.value = CoopState.Connected(current.partner, direct)
        }
    }

    /**
     * Stores the partner's ticket if it changed, and only then. A failed write is only logged;
     * the next handshake offers the change again.
     */
    private fun refreshTicket(p: CoopPair, ticket: String) {
        if (p.lastTicket == ticket) return
        try {
            pairs.updateTicket(p.ownSave, ticket)
            // The pair is replaced only after the write succeeds. A failed write keeps dialing
            // with the old ticket.
            pair = p.copy(lastTicket = ticket)
        } catch (e: IOException) {
            coopLog("couldn't keep the partner's new ticket: ${e.message}")
        }
    }

    /** Closes the connection to [peer] and drops with [reason]. */
    private fun refuse(peer: CoopPeerId, reason: CoopDropReason) {
        transport.disconnect(peer)
        drop(reason)
    }

    /** Turns a disconnect or dial-failure code into a drop. */
    private fun dropFromCode(code: Int) {
        if (code == NOT_ALLOWED) {
            // For example, the first two NOT_ALLOWED closes retry on the backoff; the third in a
            // row waits 60000 ms.
            if (++notAllowed >= NOT_ALLOWED_LIMIT) {
                drop(CoopDropReason.NOT_RECOGNISED, delayMs = NOT_RECOGNISED_DELAY_MS)
            } else {
                drop(CoopDropReason.NETWORK)
            }
            return
        }
        notAllowed = 0
        drop(
            when (code) {
                // Codes 0 and 2 mean a normal close, 3 a version mismatch, and anything else
                // counts as a network drop.
                0,
                2 -> CoopDropReason.CLOSED
                3 -> CoopDropReason.VERSION
                else -> CoopDropReason.NETWORK
            },
        )
    }

    /**
     * Marks the connection down and schedules the next dial, after [delayMs] or else the backoff.
     * Unlike stop, it keeps the pair.
     */
    private fun drop(reason: CoopDropReason, delayMs: Long? = null) {
        val p = pair ?: return
        live = false
        helloOk = false
        dialing = false
        _state.value = CoopState.Disconnected(
            partner = p.partner,
            reason = reason,
            retryAtMs = clock() + (delayMs ?: backoff.next()),
        )
    }

    private fun dial() {
        val p = pair ?: return
        // Set before the ticket check, so a pair without a ticket still shows Connecting.
        _state.value = CoopState.Connecting(p.partner)
        // Without a ticket there is nothing to dial; the link stays Connecting.
        val ticket = p.lastTicket ?: return
        dialing = true
        val code = transport.connect(ticket)
        // A zero code leaves dialing set until a Connected or DialFailed event settles it.
        if (code != 0) {
            coopLog("couldn't dial the partner (code $code)")
            dialing = false
            drop(CoopDropReason.NETWORK)
        }
    }

    private fun sendHello(peer: CoopPeerId) {
        val hello = ownHello()
        if (hello == null) {
            coopLog("no HELLO to send: no save is up")
            return
        }
        transport.send(peer, CoopWire.encode(1, hello.encode()))
    }

    /**
     * Leaves pair, state, notAllowed and backoff to the caller.
     */
    private fun resetConnection() {
        ignoreOwnClose = false
        live = false
        helloOk = false
        dialing = false
    }

    private companion object {
        const val DUPLICATE = 8
        const val HELLO_TIMEOUT_MS = 10000L
        const val MAX_APP_TYPE = 1279
        const val NOT_ALLOWED = 4
        const val NOT_ALLOWED_LIMIT = 3
        const val NOT_RECOGNISED_DELAY_MS = 60000L
        const val VERSION_CODE: Byte = 3
    }
}
