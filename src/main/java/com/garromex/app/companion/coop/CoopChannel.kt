package com.garromex.app.companion.coop

/**
 * One encrypted, authenticated link: the Noise handshake, then sealed frames either way. The
 * channel does not open the pipe; a transport does, then hands over a byte pipe.
 *
 * Contract with the transport:
 *  * [receive] each whole byte message;
 *  * call [tick] regularly (handshake timeout, ping and idle timeout);
 *  * if the pipe fails, call [pipeClosed] once.
 *
 * Nothing reconnects: a dropped channel is closed, and whoever wants it again opens a new one
 * and runs a new handshake.
 *
 * Synchronized on an internal lock. Listener callbacks run after that lock is released.
 */
internal class CoopChannel(
    crypto: CoopCrypto,
    val initiator: Boolean,
    ownSecret: ByteArray,
    remoteStatic: ByteArray?,
    prologue: ByteArray,
    private val pipe: (ByteArray) -> Boolean,
    private val clock: () -> Long,
    private val timings: CoopTimings,
    /** Asked once, on an inbound connection, after the handshake has authenticated the caller:
     *  0 accepts, any other value is the status the caller is refused with.
     */
    private val decide: (CoopPeerId) -> Int,
    private val listener: Listener,
) {
    interface Listener {
        /** The handshake finished; [remote] is the authenticated peer. */
        fun opened(channel: CoopChannel, remote: CoopPeerId)
        /** @param beforeOpen true when the link never finished its handshake. */
        fun closed(channel: CoopChannel, code: Int, beforeOpen: Boolean)
        fun frame(channel: CoopChannel, bytes: ByteArray)
    }

    companion object {
        const val PATH_INVITE = 0
        const val PATH_PAIR = 1
        const val PATH_TCP = 2

        private const val TRANSPORT_VERSION = 1
        private val PROLOGUE_TEXT = "GarroMex co-op 1".encodeToByteArray()

        /**  := UTF-8 "GarroMex co-op 1" . u8 path . room UTF-8.
         *
         *  A relay path needs a 32-character ASCII room; there is no room on [PATH_TCP].
         */
        fun prologue(path: Int, room: String?): ByteArray {
            // The prologue is 17 bytes of text plus one path byte: 18 bytes on TCP and 50 with a
            // relay room. Both ends must build identical bytes.
            require(path in PATH_INVITE..PATH_TCP) { "path: 0..2" }
            when (path) {
                PATH_TCP -> require(room == null) { "no room on TCP" }
                else -> require(room != null && room.length == 32 && room.all { it.code < 128 }) {
                    "a relay path needs a 32-character ASCII room"
                }
            }
            return PROLOGUE_TEXT +
                byteArrayOf(path.toByte()) +
                (room?.encodeToByteArray() ?: byteArrayOf())
        }
    }

    private val lock = Any()
    private val noise = if (initiator) {
        // Only an initiator knows where it is connecting. A responder learns the caller's static
        // key from the handshake.
        CoopNoise.initiator(crypto, ownSecret, requireNotNull(remoteStatic), prologue)
    } else {
        CoopNoise.responder(crypto, ownSecret, prologue)
    }

    private val startedAt = clock()

    private var began = false
    private var decidePending = false
    private var send: CoopCipher? = null
    private var receive: CoopCipher? = null
    private var hash: ByteArray? = null
    private var peer: CoopPeerId? = null
    private var lastReceived = 0L
    private var lastPing = 0L
    private var openedAtMs = 0L
    private var done = false

    val remote: CoopPeerId? get() = synchronized(lock) { peer }
    val isOpen: Boolean get() = synchronized(lock) { send != null && !done }
    val openedAt: Long get() = synchronized(lock) { openedAtMs }
    val handshakeHash: ByteArray? get() = synchronized(lock) { hash?.copyOf() }

    /** Opens the handshake towards the responder. Responders need no prompt. */
    fun begin() = synchronized(lock) {
        // Runs at most once, and only on an initiator.
        if (done || !initiator || began) return@synchronized
        began = true
        // Payload: the transport version as a big-endian u16.
        pipe(noise.writeMessage(byteArrayOf(0, 1)))
        // Returns Unit so the result of pipe does not become the result of begin.
        Unit
    }

    fun receive(message: ByteArray) {
        val calls = Calls()
        // Once done, every message is dropped. A session message needs keys. An initiator ignores
        // messages until begin. A responder ignores further messages while its decision is
        // pending.
        val prompt = synchronized(lock) {
            when {
                done -> null
                send != null -> { session(message, calls); null }
                initiator -> {
                    if (began) initiatorHandshake(message, calls)
                    null
                }
                decidePending -> null
                else -> responderFirst(message, calls)
            }
        }
        // The decision is asked outside the lock and answered inside it.
        if (prompt != null) answer(prompt, calls)
        calls.run()
    }

    fun send(frame: ByteArray): Boolean {
        // These are the same bounds the receiving side enforces: an empty frame is refused there
        // with 6, an oversized one with 5.
        require(frame.size in 1..65_536) { "frame: 1..65536 bytes, got ${frame.size}" }
        synchronized(lock) {
            // Returns false once the channel is closed, and before the handshake has produced
            // keys.
            if (done) return false
            // Message type 0: a frame.
            return pipe((send ?: return false).encrypt(byteArrayOf(0) + frame))
        }
    }

    /**
     * A local close does not call listener.closed. The code reaches the peer only if session keys
     * exist.
     */
    fun close(code: Int) = synchronized(lock) {
        if (done) return@synchronized
        tellPeer(code)
        done = true
    }

    fun tick() {
        val calls = Calls()
        synchronized(lock) {
            if (done) return@synchronized
            // The handshake timeout counts from construction. The idle timeout counts from the
            // last message received. Each tick takes at most one of these actions.
            val now = clock()
            val s = send
            // Code 1: timed out.
            if (s == null) {
                if (now - startedAt >= timings.handshakeMs) fail(1, true, calls)
            } else if (now - lastReceived >= timings.idleMs) {
                fail(1, false, calls)
            } else if (now - lastPing >= timings.pingMs) {
                lastPing = now
                // Message type 1: a ping.
                pipe(s.encrypt(byteArrayOf(1)))
            }
        }
        calls.run()
    }

    fun pipeClosed() {
        val calls = Calls()
        synchronized(lock) {
            if (done) return@synchronized
            // The pipe is gone, so nothing is sent to the peer.
            fail(6, send == null, calls, tell = false)
        }
        calls.run()
    }

    private fun initiatorHandshake(message: ByteArray, calls: Calls) {
        val reply = noise.readMessage(message)
        if (reply == null) {
            fail(6, true, calls, tell = false)
            return
        }
        // The responder answers with one status byte; 0 accepts.
        val status = if (reply.size == 1) reply[0].toInt() and 0xff else 6
        if (status != 0) {
            fail(status, true, calls, tell = false)
            return
        }
        finish(calls)
    }

    /** Reads the caller's first message and returns who is calling, or null when the channel
     *  already failed. The verdict is taken outside the lock and answered inside it.
     */
    private fun responderFirst(message: ByteArray, calls: Calls): CoopPeerId? {
        val first = noise.readMessage(message)
        if (first == null) {
            fail(6, true, calls, tell = false)
            return null
        }
        // Noise authenticates the caller's static before its payload opens, so remoteStatic
        // is for whoever knocked.
        val caller = CoopPeerId.of(noise.remoteStatic!!)
        // Bytes 0, 1 read as version 1. Any other length reads as -1.
        val version = if (first.size == 2) ((first[0].toInt() and 0xff) shl 8) or (first[1].toInt() and 0xff) else -1
        if (version != TRANSPORT_VERSION) {
            // Status 3: unsupported transport version.
            refuse(3, calls)
            return null
        }
        // This flag holds back further first messages while decide runs outside the lock.
        decidePending = true
        return caller
    }

    /** Asks [decide] about [caller]: 0 finishes the handshake, anything else refuses with that
     *  status.
     */
    private fun answer(caller: CoopPeerId, calls: Calls) {
        val verdict = try {
            decide(caller)
        } catch (e: RuntimeException) {
            coopLog("co-op decide failed: ${e::class.simpleName}")
            6
        }
        synchronized(lock) {
            // The channel may have failed or timed out while decide ran. In that case nothing is
            // sent.
            if (done) return@synchronized
            if (verdict != 0) refuse(verdict, calls)
            else {
                pipe(noise.writeMessage(byteArrayOf(0)))
                finish(calls)
            }
        }
    }

    private fun refuse(status: Int, calls: Calls) {
        // The refusal travels as a handshake message, since no session keys exist yet. That is
        // also why fail does not tell the peer.
        pipe(noise.writeMessage(byteArrayOf(status.toByte())))
        fail(status, true, calls, tell = false)
    }

    private fun finish(calls: Calls) {
        val keys = noise.split()
        send = keys.first
        receive = keys.second
        hash = noise.handshakeHash
        // The idle and ping clocks start at open, so the first ping is due pingMs after opening.
        lastReceived = clock().also { lastPing = it }
        openedAtMs = lastReceived
        val id = CoopPeerId.of(noise.remoteStatic!!)
        peer = id
        calls.add { listener.opened(this, id) }
    }

    /** Session message types: 0 a frame, 1 a ping, 2 a close carrying its code. */
    private fun session(message: ByteArray, calls: Calls) {
        // finish sets both ciphers together, so receive is set whenever send is.
        val plain = receive!!.decrypt(message)
        // A message that fails to open ends the channel with 6.
        if (plain == null || plain.isEmpty()) {
            fail(6, false, calls)
            return
        }
        // Any valid message, a ping included, resets the idle clock.
        lastReceived = clock()
        when (plain[0].toInt() and 0xff) {
            0 -> {
                // Code 5: frame too big.
                if (plain.size - 1 > 65_536) fail(5, false, calls)
                else if (plain.size == 1) fail(6, false, calls)
                else {
                    val body = plain.copyOfRange(1, plain.size)
                    calls.add { listener.frame(this, body) }
                }
            }
            1 -> if (plain.size != 1) fail(6, false, calls)
            2 -> {
                // The peer's code becomes this side's close code, and no close is sent back: [2,
                // 4] closes with 4.
                if (plain.size == 2) fail(plain[1].toInt() and 0xff, false, calls, tell = false)
                else fail(6, false, calls)
            }
            else -> fail(6, false, calls)
        }
    }

    private fun tellPeer(code: Int) {
        val s = send ?: return
        // Only the low byte of code is sent, and the peer reads it as 0..255.
        pipe(s.encrypt(byteArrayOf(2, code.toByte())))
    }

    /** Listener calls collected under the lock, to be run once it is released. */
    private class Calls {
        private val list = ArrayList<() -> Unit>(2)
        fun add(call: () -> Unit) { list.add(call) }
        /** Outside the lock. Never rethrows: a listener that throws is only logged. */
        fun run() = list.forEach {
            try { it() } catch (e: RuntimeException) {
                coopLog("co-op listener threw ${e::class.simpleName}")
            }
        }
    }

    /**
     * Every caller checks done first, so listener.closed runs at most once per channel.
     */
    private fun fail(code: Int, beforeOpen: Boolean, calls: Calls, tell: Boolean = true) {
        if (tell) tellPeer(code)
        done = true
        calls.add { listener.closed(this, code, beforeOpen) }
    }
}
