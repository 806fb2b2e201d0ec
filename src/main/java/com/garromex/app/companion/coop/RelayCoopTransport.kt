package com.garromex.app.companion.coop

import kotlin.random.Random
import kotlin.time.Clock

/**
 * Which of two open connections for one peer should remain: the existing one or the one that has
 * just arrived. Returns true to keep the new connection.
 *
 * The rules:
 *  - If the old connection is dead, or at least [windowMs] old, the new one is kept.
 *  - Otherwise, if exactly one of the two is direct, the direct one is kept.
 *  - Otherwise the tie is broken by initiator key: the connection whose initiator key sorts lower
 *    is kept, so both ends reach the same verdict for the same two connections.
 */
fun keepsNewConnection(
    oldDead: Boolean,
    oldAgeMs: Long,
    windowMs: Long,
    oldDirect: Boolean,
    newDirect: Boolean,
    oldInitiatorKey: String,
    newInitiatorKey: String,
): Boolean = when {
    // With windowMs 3000, an old connection aged exactly 3000 ms is replaced even if it is direct.
    oldDead || oldAgeMs >= windowMs -> true
    // In the tie-break, equal initiator keys keep the new connection.
    oldDirect != newDirect -> newDirect
    else -> oldInitiatorKey >= newInitiatorKey
}

/**
 * Co-op transport that meets peers in relay rooms and, unless started
 * relay-only, also over direct TCP and LAN discovery.
 *
 * Room ids are derived from secrets: one pair room per allowed partner, an
 * invite room while pairing is open, and one join room per dial made from a
 * ticket that carries an invite secret. Identity is decided by the
 * [CoopChannel] handshake, never by the carrier.
 *
 * When no relay URL is given it runs LAN-and-ticket only.
 *
 * One lock guards everything mutated off-thread; relay sockets are opened and
 * relay bytes are delivered to channels after it is dropped.
 */
class RelayCoopTransport(
    private val connector: CoopRelayConnector,
    private val crypto: CoopCrypto,
    private val createNetwork: () -> CoopNetwork,
    private val lan: CoopLan = NoCoopLan,
    private val timings: CoopTimings = CoopTimings(),
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val random: () -> Double = { Random.nextDouble() },
) : CoopTransport {

    private val lock = Any()
    private val rooms = CoopRooms(crypto)

    private var network: CoopNetwork? = null
    private var listener: CoopTcpListener? = null
    private var relayUrl: String? = null
    private var secret = byteArrayOf()
    private var ownId: CoopPeerId? = null
    private var inviteSecret = byteArrayOf()
    private var allowed = setOf<CoopPeerId>()
    private var pairingOpen = false

    private val accepted = HashSet<CoopPeerId>()
    // Room id to room; at most one room per id.
    private val rooms_ = HashMap<String, Room>()
    private val chans = LinkedHashSet<Chan>()
    // At most one registered channel per peer.
    private val conns = HashMap<CoopPeerId, Chan>()
    private val dials = HashMap<CoopPeerId, Dial>()
    // The last published ticket, re-announced when its addresses change.
    private var ticket: String? = null
    private var lastAddressCheck = 0L
    // LAN addresses as discovered, tried when dialling that peer.
    private val lanAddresses = HashMap<CoopPeerId, List<CoopEndpoint>>()

    private var relayOnly = false
    private var relayAnnounced = false

    private var running = false

    private val eventLock = Any()
    private val events = ArrayDeque<CoopEvent>()

    /** Frames and other events are counted apart, so frames cannot crowd out control events. */
    private var frameCount = 0
    private var otherCount = 0

    override fun start(secret: ByteArray, relayUrl: String?, relayOnly: Boolean): Int {
        // -1 unless the secret is exactly 32 bytes.
        if (secret.size != 32) return -1
        // Only a bare origin is accepted: a URL with a path, query, fragment or
        // credentials is rejected.
        val url = relayUrl?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
        // Trailing slashes are trimmed first, so an origin ending in "/" is accepted, and a blank
        // URL means no relay.
        if (url != null && !RELAY_URL.matches(url)) return -2

        val started = synchronized(lock) {
            // Returns -4 when already started, -5 when key derivation or random bytes fail, and -3
            // when the listener fails.
            if (running) return -4
            val id = crypto.publicKey(secret) ?: return -5
            val invite = crypto.randomBytes(16) ?: return -5
            val net = createNetwork()
            val tcp = if (relayOnly) null else net.listen { socket -> incoming(net, socket) }
            // Without relay-only, a failed listener leaves no direct carrier.
            if (!relayOnly && tcp == null) {
                net.close()
                return -3
            }

            network = net
            listener = tcp
            // Copied, so later changes to the caller's array do not affect the transport.
            this.secret = secret.copyOf()
            val self = CoopPeerId.of(id)
            ownId = self
            inviteSecret = invite
            this.relayUrl = url
            this.relayOnly = relayOnly
            relayAnnounced = false
            allowed = emptySet()
            pairingOpen = false
            running = true
            lastAddressCheck = clock()

            // Without a relay URL the relay is reported off right away; it is
            // reported on when a room first opens (onOpen).
            if (url == null) push(CoopEvent.Relay(0, ""))

            // The ticket is published as soon as the listening port is known.
            refreshTicket()
            tcp?.start()
            // The tick period is backoffStartMs clamped into 20..TICK_MS ms. For example, 1000
            // gives 250 and 5 gives 20, so ticks are never slower than 250 ms or faster than 20
            // ms.
            net.tickEvery((timings.backoffStartMs).coerceAtMost(TICK_MS).coerceAtLeast(20), ::tickSafely)
            self to (tcp?.port ?: 0)
        }

        // LAN discovery starts outside the lock with the own id and listening port.
        if (!relayOnly) lan.start(started.first, started.second, null, lanListener)
        return 0
    }

    override fun endpointId(): CoopPeerId? = synchronized(lock) {
        if (running) ownId else null
    }

    override fun ticket(): String? = synchronized(lock) { if (running) ticket else null }

    override fun setPolicy(allowed: Set<CoopPeerId>, pairingOpen: Boolean, lanUserData: String?) {
        synchronized(lock) {
            if (!running) return
            this.allowed = allowed.toSet()
            this.pairingOpen = pairingOpen
            reconcile()
        }
        // Kept off the lock, like [lan.stop] in close.
        if (!relayOnly) lan.setUserData(lanUserData)
        openDue()
    }

    override fun connect(ticket: String): Int {
        val parsed = CoopTicket.decode(ticket) ?: return -1
        synchronized(lock) {
            if (!running) return -2
            val peer = parsed.peer
            // Dialling oneself gets the same -1 as an unreadable ticket.
            if (ownId == peer) return -1

            // The invite secret names a JOIN room, used only with a relay and
            // only for a peer that is not already allowed.
            val inviteRoom = parsed.inviteSecret?.let { rooms.invite(it) }
            // Without a relay, or for an allowed peer, the invite secret is ignored and the pair
            // room serves instead.
            val joinRoom = if (peer !in allowed && relayUrl != null) inviteRoom else null
            val dial = Dial(peer, clock() + timings.dialMs, joinRoom)
            // A fresh ticket replaces an in-flight dial to the same peer.
            dials.put(peer, dial)?.cancelled = true
            reconcile()

            kickPair(peer)
            if (!relayOnly) {
                val direct = parsed.addresses.map(::CoopEndpoint) +
                    (lanAddresses[peer] ?: emptyList())
                startTcp(dial, direct)
            }
        }
        openDue()
        return 0
    }

    override fun accept(peer: CoopPeerId) {
        synchronized(lock) {
            // Accept only acts on a current channel. accepted also lets this peer's later channels
            // skip pending.
            val current = conns[peer] ?: return
            current.pending = false
            accepted.add(peer)
        }
    }

    override fun deny(peer: CoopPeerId) {
        synchronized(lock) {
            accepted.remove(peer)
            val chan = conns[peer] ?: return
            // Clears the re-kick, so tick does not restart the denied pair stream.
            quiet(chan)
            endChan(chan, code = 2, report = true)
        }
    }

    /**
     * Local disconnect is not a denial. It suppresses this device's redial and
     * tears down its existing connection.
     */
    override fun disconnect(peer: CoopPeerId) {
        synchronized(lock) {
            dials.remove(peer)?.cancelled = true
            accepted.remove(peer)
            conns[peer]?.let {
                quiet(it)
                endChan(it, code = 0, report = true)
            }
            // Also retire outgoing attempts to this peer that have not registered yet.
            for (chan in chans.toList()) {
                if (chan.target == peer && !chan.registered) {
                    retire(chan, code = 0)
                }
            }
            reconcile()
        }
    }

    override fun send(peer: CoopPeerId, frame: ByteArray): Boolean {
        // Frames must be 1 to 65536 bytes.
        if (frame.isEmpty() || frame.size > 65536) return false
        val chan = synchronized(lock) {
            val current = conns[peer] ?: return false
            // A pending, retired or backed-up channel takes no more frames.
            if (current.pending || current.retired || current.outbox.backlog >= 256) return false
            current
        }
        // Sent outside the lock, since the channel may write to the socket.
        return chan.channel.send(frame)
    }

    override fun poll(): CoopEvent? {
        synchronized(eventLock) {
            val event = events.removeFirstOrNull() ?: return null
            // The counter of the removed kind is decremented, freeing one slot of that kind.
            if (event is CoopEvent.Frame) frameCount-- else otherCount--
            return event
        }
    }

    override fun close() {
        val toClose = synchronized(lock) {
            if (!running) return
            running = false

            accepted.clear()
            for (chan in chans.toList()) {
                // Marked retired first, so each channel's closed callback returns early.
                chan.retired = true
                chan.channel.close(0)
                chan.tcp?.abort()
            }
            // Close any relay pipes still attached to rooms.
            for (pair in rooms_.values) {
                pair.current?.writer?.closeSoon()
            }
            rooms_.clear()
            chans.clear()
            conns.clear()
            dials.clear()
            lanAddresses.clear()

            listener?.close()
            listener = null
            val closingNetwork = network
            network = null
            synchronized(eventLock) {
                events.clear()
                frameCount = 0
                otherCount = 0
            }
            closingNetwork
        }
        // LAN stop and network close run after the lock is dropped.
        lan.stop()
        // The network is closed last, outside the lock.
        toClose?.close()
    }

    /** Handshake hash of the current channel to [peer], if any. */
    fun channelHashFor(peer: CoopPeerId): ByteArray? =
        synchronized(lock) { conns[peer] }?.channel?.handshakeHash

    // - events ----------------------------------------------------------

    private fun push(event: CoopEvent) {
        if (!running) return
        // A Disconnected forgets the peer's approval only when no other channel holds its slot, so
        // a surviving replacement keeps it.
        if (event is CoopEvent.Disconnected) {
            val currentPeer = event.peer
            if (conns[currentPeer] == null) {
                accepted.remove(currentPeer)
            }
        }
        synchronized(eventLock) {
            // Control events have no back-pressure. With 64 unread, further ones are dropped and
            // only logged.
            if (otherCount < OTHER_SLOTS) {
                otherCount++
                events.add(event)
            } else coopLog("co-op event queue full: dropped a ${event::class.simpleName}")
        }
    }

    /** Queues a received frame; false when the frame queue is full. */
    private fun pushFrame(peer: CoopPeerId, bytes: ByteArray): Boolean {
        // true while stopped, so a frame arriving during close does not end its channel.
        if (!running) return true
        return synchronized(eventLock) {
            // false makes the caller end the channel with code 5.
            if (frameCount >= FRAME_SLOTS) return@synchronized false
            frameCount++
            events.add(CoopEvent.Frame(peer, bytes))
            true
        }
    }

    // - tickets ---------------------------------------------------------

    private fun refreshTicket() {
        val id = ownId ?: return
        val port = listener?.port ?: 0
        // A relay-only ticket, or one without a listening port, carries no addresses.
        val addresses: List<CoopAddress> = if (relayOnly || port == 0) {
            emptyList()
        } else {
            val found = try {
                network?.ticketAddresses(port) ?: emptyList()
            } catch (exception: RuntimeException) {
                // A throwing address lookup yields an address-less ticket instead of failing.
                emptyList()
            }
            // Duplicates are removed before the cap, so up to four distinct addresses are kept.
            found.distinct().take(MAX_ADDRESSES)
        }
        val fresh = CoopTicket(
            peer = id,
            inviteSecret = inviteSecret,
            addresses = addresses,
        ).encode()
        // Ready is pushed only when the encoded ticket differs from the last one.
        if (fresh != ticket) {
            ticket = fresh
            push(CoopEvent.Ready(fresh))
        }
    }

    // - rooms and reconciliation -----------------------------------------

    private fun wanted(room: Room): Boolean {
        if (relayUrl == null) return false
        return when (room.kind) {
            RoomKind.PAIR -> {
                val partner = room.partner
                partner != null && partner in allowed
            }

            RoomKind.HOST -> pairingOpen

            // A join room is wanted only while a dial to a not-yet-allowed peer uses it.
            RoomKind.JOIN -> dials.values.any { it.room == room.id && it.peer !in allowed }
        }
    }

    private class Dial(val peer: CoopPeerId, val deadline: Long, val room: String?) {
        /**
         * Outstanding TCP connects; while above 0, a soft failure does not end the dial.
         */
        var tcpPending = 0
        var cancelled = false
        val tried = HashSet<CoopEndpoint>()
    }

    private class Attempt(val writer: CoopRelayPipe)

    private class Room(
        val id: String,
        val kind: RoomKind,
        val partner: CoopPeerId?,
        val backoff: RoomBackoff,
    ) {
        var current: Attempt? = null
        var connecting = false
        var open = false
        var openedAt = 0L
        /**
         * The room's single relay stream; a new one replaces it.
         */
        var channel: Chan? = null
        var peerPresent = false

        /**
         * Set when a pair stream in this room closed on a relay edge; [tick]
         * then starts a new stream from the initiating side.
         */
        var rekick = false

        /** Its own schedule, reset once a stream registers. */
        val kickBackoff = RoomBackoff(backoff.start, backoff.max, backoff.rnd)

        /** The earliest time of the next re-kick. */
        var nextKickAt = 0L

        /** The earliest time the room's relay socket may be reopened. */
        var nextAttemptAt: Long = 0L
    }

    private enum class RoomKind { PAIR, HOST, JOIN }

    private fun ensure(id: String, kind: RoomKind, partner: CoopPeerId?) {
        rooms_.getOrPut(id) {
            Room(id, kind, partner, RoomBackoff(timings.backoffStartMs, timings.backoffMaxMs, random))
        }
    }

    // Caller holds the lock. Once a dialled peer becomes allowed, its join room is no longer
    // ensured and its pair room is.
    private fun reconcile() {
        if (relayUrl == null) return
        val id = ownId ?: return

        // One pair room per allowed peer, the invite room while pairing is
        // open, and one join room per dial; rooms no longer wanted are dropped.
        for (peer in allowed) {
            // No pair room is made when rooms.pair returns null.
            rooms.pair(secret, id, peer)?.let { ensure(it, RoomKind.PAIR, peer) }
        }
        if (pairingOpen) ensure(rooms.invite(inviteSecret), RoomKind.HOST, null)
        for (dial in dials.values) {
            val joinRoom = dial.room ?: continue
            if (dial.peer !in allowed) ensure(joinRoom, RoomKind.JOIN, dial.peer)
        }

        for (pair in rooms_.values.toList()) dropIfIdle(pair)
    }

    private fun dropIfIdle(pair: Room) {
        // A room still holding a channel is kept even when unwanted. release calls this again once
        // the channel goes.
        if (!wanted(pair) && pair.channel == null) {
            rooms_.remove(pair.id)
            pair.current?.writer?.closeSoon()
            pair.current = null
        }
    }

    private fun openDue() {
        val toOpen = ArrayList<Start>()
        synchronized(lock) {
            val url = relayUrl ?: return
            val net = network ?: return
            if (!running) return
            val stamp = clock()
            for (pair in rooms_.values) {
                if (pair.current == null && !pair.connecting && stamp >= pair.nextAttemptAt && wanted(pair)) {
                    // The pipe is made under the lock and the attempt marked connecting, so no
                    // second open starts. The socket is attached after open returns.
                    val writer = net.relayPipe() ?: continue
                    val current = Attempt(writer)
                    pair.current = current
                    pair.connecting = true
                    pair.open = false
                    toOpen.add(Start(pair, current, url))
                }
            }
        }
        // Sockets are opened outside the lock.
        for (start in toOpen) {
            val socket = try {
                connector.open(
                    start.url,
                    start.room.id,
                    RoomListener(start.room, start.attempt),
                )
            } catch (exception: RuntimeException) {
                // A throwing connector fails only this attempt; only the
                // exception's class name is logged.
                coopLog("co-op relay open threw ${exception::class.simpleName}")
                // A throwing open goes through the normal close path, so the room backs off and
                // retries.
                roomClosed(start.room, start.attempt, code = 1006)
                continue
            }
            start.attempt.writer.attach(socket)
        }
    }

    private class Start(val room: Room, val attempt: Attempt, val url: String)

    private inner class RoomListener(
        private val room: Room,
        private val attempt: Attempt,
    ) : CoopRelaySocket.Listener {
        /** A callback speaks only for ITS attempt, so a stale close cannot tear
         *  down the attempt that replaced it. */
        private fun current(): Boolean = running && rooms_[room.id] === room && room.current === attempt

        override fun onOpen() {
            synchronized(lock) {
                if (!current()) return
                room.open = true
                room.connecting = false
                room.openedAt = clock()
                if (!relayAnnounced) {
                    relayAnnounced = true
                    // Relay-on is reported once per start; relayAnnounced is cleared in start.
                    push(CoopEvent.Relay(1, relayUrl ?: ""))
                }
            }
        }

        override fun onMessage(bytes: ByteArray) {
            if (bytes.isEmpty()) return
            var toReceive: Chan? = null
            synchronized(lock) {
                if (!current()) return
                // The first byte is the message type; for type 1 the rest is channel data. With no
                // channel and this side initiating, lazyResponder returns null and the data is
                // dropped.
                when (bytes[0].toInt() and 0xff) {
                    // Channel data.
                    1 -> toReceive = room.channel ?: lazyResponder(room)
                    // The peer joined the room.
                    16 -> peerJoined(room)
                    // The peer left the room.
                    17 -> {
                        room.peerPresent = false
                        // The peer left, so the channel's carrier is gone. The room itself stays
                        // open.
                        room.channel?.channel?.pipeClosed()
                    }
                    // Other types are ignored.
                    else -> {}
                }
            }
            // OUTSIDE the lock: a callback may answer with a write.
            toReceive?.channel?.receive(bytes.copyOfRange(1, bytes.size))
        }

        override fun onClosed(code: Int) = roomClosed(room, attempt, code)
    }

    private fun roomClosed(room: Room, attempt: Attempt, code: Int) {
        synchronized(lock) {
            if (!running || rooms_[room.id] !== room || room.current !== attempt) return
            val stamp = clock()
            // Reset the backoff ONLY after the room stayed open long enough.
            if (room.open && stamp - room.openedAt >= timings.backoffResetMs) room.backoff.reset()
            room.current = null
            room.connecting = false
            room.open = false
            room.peerPresent = false
            attempt.writer.closeNow()
            // The socket is closed at once and reopening is held back by the backoff delay, which
            // openDue honours.
            room.nextAttemptAt = stamp + room.backoff.next()
            room.channel?.channel?.pipeClosed()
            // A full join room fails the dials that use it.
            if (code == CLOSE_ROOM_FULL && room.kind == RoomKind.JOIN) {
                // Close code 4409 fails every dial using this join room, each with its own
                // DialFailed.
                dials.values.filter { it.room == room.id }.forEach {
                    dials.remove(it.peer)?.cancelled = true
                    push(CoopEvent.DialFailed(6, "room full"))
                }
            }
            dropIfIdle(room)
        }
    }

    // - relay channels ---------------------------------------------------

    /** [kind] is 0 for a participant relay stream, 1 for a pair stream and 2 for direct TCP. */
    private class Chan(
        val kind: Int,
        val initiator: Boolean,
        val room: Room?,
        val target: CoopPeerId?,
    ) {
        lateinit var channel: CoopChannel
        lateinit var outbox: CoopPipe
        var peer: CoopPeerId? = null
        var registered = false
        var pending = false
        var pendingFrames = 0
        var pendingSince = 0L
        var retired = false
        /**
         * 0 means the channel is not a duplicate loser waiting to be freed.
         */
        var dyingSince = 0L
        var tcp: CoopTcpSocket? = null
        val direct get() = kind == 2
    }

    private inner class ChanListener(private val chan: Chan) : CoopChannel.Listener {
        override fun opened(channel: CoopChannel, remote: CoopPeerId) {
            synchronized(lock) {
                if (!running || chan.retired) return
                chan.peer = remote
                val current = conns[remote]
                // Two channels to one peer: keepsNew picks the survivor. The loser is retired with
                // code 8, and when the new channel loses, the dial that produced it is dropped
                // too.
                if (current != null && current !== chan) {
                    // On a duplicate, keepsNew decides which channel survives.
                    if (!keepsNew(current, chan)) {
                        retire(chan, 8)
                        dials.remove(remote)?.cancelled = true
                        return
                    }
                    // retire sets retired before closing, so this channel's own closed callback
                    // returns early and reports nothing. It also frees the conns slot before
                    // register fills it.
                    retire(current, 8)
                }
                register(chan, remote)
            }
        }

        override fun frame(channel: CoopChannel, bytes: ByteArray) {
            synchronized(lock) {
                val peer = chan.peer ?: return
                if (!running || chan.retired) return
                if (conns[peer] !== chan) return
                // A peer pending approval may send only a few small frames.
                if (chan.pending) {
                    // A pending peer's 9th frame, or any frame over 2048 bytes, ends the channel
                    // with code 5.
                    chan.pendingFrames++
                    if (chan.pendingFrames > PENDING_FRAMES ||
                        bytes.size > PENDING_BYTES
                    ) {
                        endChan(chan, 5, report = true)
                        return
                    }
                }
                // A full frame queue ends the channel rather than silently dropping the frame.
                if (!pushFrame(peer, bytes)) endChan(chan, 5, report = true)
            }
        }

        override fun closed(channel: CoopChannel, code: Int, beforeOpen: Boolean) {
            synchronized(lock) {
                if (!running || chan.retired) return
                chan.retired = true
                // A relay-edge close of a pair stream arms the re-kick, and its
                // socket is aborted instead of drained.
                val edgeDead = code == 1 || code == 6
                val redial = chan.room?.takeIf { it.kind == RoomKind.PAIR && edgeDead }
                redial?.rekick = true
                release(chan, drain = !edgeDead)
                val peer = chan.peer
                if (chan.registered && peer != null) {
                    // A channel already replaced in conns reports nothing.
                    if (conns[peer] !== chan) return
                    // A duplicate loser keeps its slot until [tick] clears it.
                    if (code == 8) {
                        // Only a code-8 close that retire did not start reaches here. The slot
                        // stays taken, so no Disconnected is reported yet; tick releases it later.
                        chan.dyingSince = clock()
                        return
                    }
                    conns.remove(peer)
                    push(CoopEvent.Disconnected(peer, code))
                } else if (chan.initiator && beforeOpen) {
                    // An initiator that closed before its handshake opened counts against its
                    // dial.
                    dialFailed(chan, code)
                }
            }
        }
    }

    private fun lazyResponder(room: Room): Chan? {
        // The initiating side never answers lazily; it starts streams through peerJoined, kickPair
        // or the re-kick.
        if (initiatesIn(room)) return null
        return relayChan(room, initiator = false)
    }

    // The lower pair id initiates, so both sides agree without talking. It needs ownId set and a
    // partner, which ensure always gives PAIR rooms.
    private fun initiatesIn(room: Room): Boolean = when (room.kind) {
        // The lower pair id initiates.
        RoomKind.PAIR -> ownId!!.hex < room.partner!!.hex

        RoomKind.HOST -> false
        // A dial always initiates in its join room.
        RoomKind.JOIN -> true
    }

    private fun peerJoined(room: Room) {
        room.peerPresent = true
        // A rejoin makes any existing channel stale. Its pipe is closed before a new channel
        // replaces it as room.channel.
        room.channel?.channel?.pipeClosed()
        relayChan(room, initiatesIn(room))?.channel?.begin()
    }

    private fun relayChan(room: Room, initiator: Boolean): Chan? {
        val attempt = room.current ?: return null
        // A channel needs a current attempt whose socket has opened.
        if (!room.open) return null
        // The prologue binds the stream kind and room id into the handshake, so a stream cannot be
        // replayed as another kind or in another room.
        val kind = if (room.kind == RoomKind.PAIR) 1 else 0
        val target = if (initiator) room.partner else null
        val h = Chan(kind, initiator, room, target)
        val pipe = attempt.writer
        h.outbox = pipe

        // Only the initiator knows the remote key in advance. A responder learns it in the
        // handshake and checks it in decide.
        h.channel = CoopChannel(
            crypto = crypto,
            initiator = initiator,
            ownSecret = secret,
            remoteStatic = if (initiator) room.partner!!.bytes() else null,
            prologue = CoopChannel.prologue(kind, room.id),
            pipe = { bytes ->
                pipe.offer(CoopFrames.relayData(bytes))
            },
            clock = clock,
            timings = timings,
            decide = { remote -> decide(h, remote) },
            listener = ChanListener(h),
        )

        chans.add(h)
        room.channel = h
        return h
    }

    // Returns 0 to admit, 4 to refuse, or 6 when stopped. A pair stream admits only the room's
    // partner, even if others are allowed.
    private fun decide(chan: Chan, remote: CoopPeerId): Int {
        synchronized(lock) {
            if (!running) return 6
            if (chan.kind == 1) {
                return if (remote == chan.room?.partner) 0 else 4
            }
            if (remote in allowed || remote in accepted) {
                return 0
            }
            // While pairing is open a stranger is let in, pending approval.
            if (pairingOpen) {
                chan.pending = true
                return 0
            }
            return 4
        }
    }

    private fun keepsNew(old: Chan, new: Chan): Boolean = keepsNewConnection(
        old.retired,
        clock() - old.channel.openedAt,
        timings.duplicateWindowMs,
        old.direct,
        new.direct,
        initiatorKey(old).hex,
        initiatorKey(new).hex,
    )

    private fun quiet(chan: Chan) {
        chan.room?.rekick = false
    }

    private fun initiatorKey(channel: Chan): CoopPeerId = if (channel.initiator) {
        checkNotNull(ownId)
    } else {
        checkNotNull(channel.peer)
    }

    private fun register(channel: Chan, remote: CoopPeerId) {
        conns[remote] = channel
        channel.registered = true
        // An earlier accept carries over, so a reconnecting accepted peer is not pending again.
        if (remote in accepted) channel.pending = false
        if (channel.pending) channel.pendingSince = clock()
        channel.room?.let {
            it.rekick = false
            it.kickBackoff.reset()
        }
        // The dial is removed without being cancelled, so its outstanding TCP connects can still
        // attach.
        dials.remove(remote)
        push(CoopEvent.Connected(remote, channel.pending, channel.initiator, channel.direct))
        reconcile()
    }

    private fun retire(channel: Chan, code: Int) {
        // Idempotent: a second retire does not close or release again.
        if (channel.retired) return
        channel.retired = true
        channel.channel.close(code)
        release(channel, drain = true)
        channel.peer?.let { peer ->
            if (conns[peer] === channel) conns.remove(peer)
        }
    }

    private fun endChan(channel: Chan, code: Int, report: Boolean) {
        val peer = channel.peer
        // Read before retire, which drops the conns entry.
        val wasRegistered = channel.registered && peer != null && conns[peer] === channel
        retire(channel, code)
        if (wasRegistered && report) push(CoopEvent.Disconnected(peer!!, code))
    }

    private fun release(channel: Chan, drain: Boolean) {
        chans.remove(channel)
        // drain lets queued bytes go out; abort drops them.
        if (drain) channel.tcp?.writer?.closeSoon() else channel.tcp?.abort()
        val room = channel.room ?: return
        if (room.channel === channel) room.channel = null
        dropIfIdle(room)
    }

    private fun dialFailed(channel: Chan, code: Int) {
        val target = channel.target ?: return
        val dial = dials[target] ?: return
        // A refusal fails the dial at once; any other failure only when no
        // other attempt for it is left.
        val diallerFacing = code == 4 || code == 2 || code == 3 || code == 5
        val stillLive = dial.tcpPending > 0 ||
            chans.any { it !== channel && it.target == dial.peer && !it.retired }
        if (!diallerFacing && stillLive) return

        dials.remove(dial.peer)?.cancelled = true
        val why = when {
            diallerFacing -> "refused"
            else -> "no connection"
        }
        push(CoopEvent.DialFailed(code, why))
        reconcile()
    }

    /** Starts the pair stream at once when the pair room is already open with
     *  the peer present and this side initiates. */
    private fun kickPair(peer: CoopPeerId) {
        if (peer !in allowed) return
        val id = ownId!!
        val roomId = rooms.pair(secret, id, peer) ?: return
        val room = rooms_[roomId] ?: return
        if (room.open && room.peerPresent && room.channel == null && initiatesIn(room)) {
            relayChan(room, initiator = true)?.channel?.begin()
        }
    }

    // - direct TCP -------------------------------------------------------

    /**
     * An incoming socket is taken only while its network is still the current
     * one and fewer than [MAX_TCP] direct sockets exist.
     */
    private fun incoming(owner: CoopNetwork, socket: CoopTcpSocket) {
        synchronized(lock) {
            // Sockets from a replaced network are refused. The cap of 16 counts every channel with
            // a TCP socket, incoming or outgoing.
            if (!running || network !== owner || chans.count { it.tcp != null } >= MAX_TCP) {
                socket.abort()
                return
            }
            attach(Chan(2, initiator = false, room = null, target = null), socket, dialTarget = null)
        }
    }

    private fun attach(channel: Chan, socket: CoopTcpSocket, dialTarget: CoopPeerId?) {
        channel.tcp = socket
        channel.outbox = socket.writer
        channel.channel = CoopChannel(
            crypto = crypto,
            initiator = dialTarget != null,
            ownSecret = secret,
            remoteStatic = dialTarget?.bytes(),
            prologue = CoopChannel.prologue(2, null),
            pipe = socket.writer::offer,
            clock = clock,
            timings = timings,
            decide = { remote -> decide(channel, remote) },
            listener = ChanListener(channel),
        )
        chans.add(channel)
        socket.start(channel.channel::receive, channel.channel::pipeClosed)
        // Only the dialler begins the handshake; an incoming socket waits for it.
        if (dialTarget != null) channel.channel.begin()
    }

    private val lanListener = object : CoopLan.Listener {
        override fun found(peer: CoopPeerId, userData: String, addresses: List<CoopEndpoint>) {
            synchronized(lock) {
                if (!running || ownId == peer) return
                lanAddresses[peer] = addresses.take(MAX_ADDRESSES)
                push(CoopEvent.LanPeer(peer, userData))
                // A pending dial to this peer also tries the discovered addresses.
                dials[peer]?.let { dial ->
                    if (!relayOnly) startTcp(dial, addresses)
                }
            }
        }

        override fun lost(peer: CoopPeerId) {
            synchronized(lock) {
                if (!running || ownId == peer) return
                lanAddresses.remove(peer)
                push(CoopEvent.LanGone(peer))
            }
        }
    }

    private fun startTcp(dial: Dial, addresses: List<CoopEndpoint>) {
        val net = network ?: return
        // Each endpoint is tried at most once per dial.
        for (endpoint in addresses.distinct()) {
            // tried persists for the dial's life, so rediscovered LAN addresses are not dialled
            // twice.
            if (!dial.tried.add(endpoint)) continue
            dial.tcpPending++
            net.connect(endpoint, timings.directConnectMs) { socket ->
                synchronized(lock) {
                    // Decremented before the null check, so a failed connect still counts down and
                    // dialFailed can end the dial.
                    dial.tcpPending--
                    // A failed attempt does not fail the dial by itself.
                    socket ?: return@connect
                    // The dial may have been cancelled, or the transport restarted, while the
                    // connect was in flight.
                    if (!running || network !== net || dial.cancelled) {
                        socket.abort()
                        return@connect
                    }
                    attach(Chan(2, initiator = true, room = null, target = dial.peer), socket, dial.peer)
                }
            }
        }
    }

    // - ticks ------------------------------------------------------------

    internal fun tickSafely() {
        try {
            tick()
        } catch (exception: RuntimeException) {
            // A failing tick is logged and the next tick still runs.
            coopLog("co-op tick threw ${exception::class.simpleName}")
        }
    }

    private fun tick() {
        val toTick = synchronized(lock) {
            if (!running) return
            val stamp = clock()

            // Expired dials are dropped; they fail unless a live connection
            // to the peer already exists.
            for (dial in dials.values.toList()) {
                if (stamp >= dial.deadline) {
                    dials.remove(dial.peer)?.cancelled = true
                    val outcome = conns[dial.peer]
                    // An expired dial fails only when no registered, live channel to its peer
                    // exists.
                    if (outcome == null || !outcome.registered || outcome.retired) {
                        push(CoopEvent.DialFailed(1, "timed out"))
                    }
                }
            }

            // The re-kick: the initiating side restarts a pair stream that closed
            // while the room stayed open with the peer present.
            for (pair in rooms_.values.toList()) {
                if (pair.rekick && pair.kind == RoomKind.PAIR && pair.open && pair.peerPresent &&
                    pair.channel == null && stamp >= pair.nextKickAt && wanted(pair) && initiatesIn(pair)
                ) {
                    pair.rekick = false
                    // kickBackoff spaces repeated re-kicks, and register resets it.
                    pair.nextKickAt = stamp + pair.kickBackoff.next()
                    relayChan(pair, initiator = true)?.channel?.begin()
                }
            }

            for (channel in conns.values.toList()) {
                val peer = channel.peer ?: continue
                // A pending peer unanswered for pendingMs is closed with code 7.
                if (channel.pending && channel.registered && !channel.retired && stamp - channel.pendingSince >= timings.pendingMs) {
                    // A peer left pending too long is closed.
                    endChan(channel, 7, report = true)
                    continue
                }
                // For example, with duplicateWindowMs = 3000, the loser's slot is freed 4000 ms
                // after it closed, and then Disconnected(peer, 6) is reported.
                if (channel.dyingSince != 0L && stamp - channel.dyingSince >=
                    timings.duplicateWindowMs + DUPLICATE_GRACE_MS
                ) {
                    // A duplicate loser's slot is released after the grace period.
                    conns.remove(peer)
                    push(CoopEvent.Disconnected(peer, 6))
                }
            }

            // Addresses are re-read periodically; the ticket is re-announced
            // only when it changed (see [refreshTicket]).
            if (stamp - lastAddressCheck >= timings.addressRecheckMs) {
                lastAddressCheck = stamp
                refreshTicket()
            }

            reconcile()
            // A snapshot, so channel ticks run outside the lock.
            chans.toList()
        }
        openDue()

        // Outside the lock, since a channel tick may send or call back into this transport.
        for (channel in toTick) channel.channel.tick()
    }

    internal companion object {
        const val TICK_MS = 250L
        const val FRAME_SLOTS = 1024
        const val OTHER_SLOTS = 64
        // Limits for a peer pending approval.
        const val PENDING_FRAMES = 8
        const val PENDING_BYTES = 2_048

        const val MAX_ADDRESSES = 4
        const val MAX_TCP = 16
        const val DUPLICATE_GRACE_MS = 1_000L

        /** Relay close code for a full room. */
        const val CLOSE_ROOM_FULL = 4_409

        /**
         * Scheme http or https, then a host with optional port; no slash, whitespace, "?", "#" or
         * "@" may follow.
         */
        val RELAY_URL: Regex =
            Regex("^https?://[^/\\s?#@]+$")
    }
}
