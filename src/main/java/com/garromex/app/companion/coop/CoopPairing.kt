package com.garromex.app.companion.coop

import com.garromex.app.companion.data.Gen3Text
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives one side's pairing handshake: open -> invite/connect -> HELLO ->
 * confirm -> paired. The host and the joiner are symmetric once connected.
 *
 * Raw bytes from transport events are decoded here, on the pairing layer.
 */
class CoopPairing(
    private val transport: CoopTransport,
    private val pairs: CoopPairs,
    private val ownHello: () -> CoopHello?,
    private val clock: () -> Long,
) {
    sealed interface Step {
        data class Inviting(val ticket: String?, val lan: List<LanEntry>) : Step
        data class Connecting(val viaLan: Boolean) : Step
        data class Confirm(val partner: CoopPartner) : Step
        data class WaitingForPartner(val partner: CoopPartner) : Step
        data class Paired(val pair: CoopPair) : Step
        data class Failed(val reason: CoopPairFail) : Step
    }

    data class LanEntry(val peer: CoopPeerId, val label: String)

    enum class CoopPairFail {
        VERSION, DIFFERENT_ROM, SAME_SAVE, SAVE_ALREADY_PAIRED, DENIED, NETWORK, TIMEOUT, BAD_INVITE,
    }

    private val lock = Any()
    private val _step = MutableStateFlow<Step>(Step.Inviting(null, emptyList()))
    val step: StateFlow<Step> = _step.asStateFlow()

    // Connections that have not sent their HELLO yet, with the time they must send it by.
    private val candidates = mutableMapOf<CoopPeerId, Candidate>()
    private val lan = mutableMapOf<CoopPeerId, String>() // peer EndpointId -> advertised label

    private var opened = false
    private var ownSave: CoopSaveId? = null
    private var ticket: String? = null

    /** True when we dialed someone (joiner) rather than invited them. */
    private var joining = false
    private var joinedByTicket = false

    private var peer: CoopPeerId? = null
    /** The partner's connection still waits to be accepted. */
    private var peerPending = false
    private var theirHello: CoopHello? = null
    private var partner: CoopPartner? = null

    private var iAccepted = false
    private var theyAccepted = false
    private var confirmDeadline = 0L

    /** Start inviting for [save]. Refuses when [save] is already paired. */
    fun open(save: CoopSaveId) {
        synchronized(lock) {
            // The old peer is hung up on before resetAll forgets it. A paired connection is kept.
            peer?.let {
                if (_step.value !is Step.Paired) transport.disconnect(it)
            }
            resetAll()
            // This check runs after the reset, so the failure replaces any earlier step.
            if (pairs.forSave(save) != null) {
                _step.value = Step.Failed(CoopPairFail.SAVE_ALREADY_PAIRED)
                return
            }
            ownSave = save
            opened = true
            ticket = transport.ticket()
            val name = lanUserData(save)
            transport.setPolicy(pairs.allowedPeers(), true, name)
            _step.value = inviting()
        }
    }

    /** Join from a ticket scanned off the other side. Waits for their HELLO. */
    fun join(ticket: String) {
        synchronized(lock) {
            val info = CoopInvite.parse(ticket) ?: run {
                fail(CoopPairFail.BAD_INVITE)
                return
            }
            dial(info, viaLan = false)
        }
    }

    /** Join from a LAN-discovered endpoint (no scan). */
    fun joinLan(peer: CoopPeerId) {
        synchronized(lock) {
            dial(peerOnlyTicket(peer), viaLan = true)
        }
    }

    /** The player confirmed the partner. */
    fun accept() {
        synchronized(lock) {
            val your = partner ?: return
            val to = peer ?: return
            if (_step.value !is Step.Confirm) return
            iAccepted = true
            transport.send(to, CoopWire.encode(2, ByteArray(0))) // accept
            _step.value = Step.WaitingForPartner(your)
            // Both sides must accept, in either order. Whichever accept comes second, ours here or
            // theirs in onFrame, calls finish.
            if (theyAccepted) finish()
        }
    }

    fun deny() {
        synchronized(lock) {
            val to = peer ?: return
            if (_step.value !is Step.Confirm && _step.value !is Step.WaitingForPartner) return
            transport.send(to, CoopWire.encode(3, ByteArray(0))) // deny
            // The deny frame goes out before the transport refuses the peer.
            transport.deny(to)
            fail(CoopPairFail.DENIED)
        }
    }

    /** Stops advertising and hangs up on the peer unless already paired. */
    fun close() {
        synchronized(lock) {
            transport.setPolicy(pairs.allowedPeers(), false, null)
            val p = peer
            if (p != null && _step.value !is Step.Paired) transport.disconnect(p)
            candidates.keys.filter { it != p }.forEach { transport.disconnect(it) }
            candidates.clear()
            opened = false
            // The step is left unchanged. With opened false, active() returns false, so later
            // events and ticks are ignored.
            peer = null
        }
    }

    /** Feed one transport event. */
    fun onEvent(e: CoopEvent) {
        synchronized(lock) {
            when (e) {
                is CoopEvent.Ready -> {
                    ticket = e.ticket
                    // The ticket is stored either way, but only the Inviting screen is refreshed.
                    if (_step.value is Step.Inviting) _step.value = inviting()
                }
                is CoopEvent.LanPeer -> {
                    // An announcement we cannot read is not someone to pair with.
                    val labelled = lanLabel(e.userData) ?: return
                    // Our own broadcast comes back at us too; never list ourselves.
                    if (e.peer == transport.endpointId()) return
                    lan[e.peer] = labelled
                    if (_step.value is Step.Inviting) _step.value = inviting()
                }
                is CoopEvent.LanGone -> {
                    if (lan.remove(e.peer) != null &&
                        _step.value is Step.Inviting
                    ) {
                        _step.value = inviting()
                    }
                }
                is CoopEvent.Connected -> onConnected(e)
                is CoopEvent.Frame -> {
                    // Only frames from the chosen peer or a candidate are handled.
                    val mine = peer == e.peer || candidates.containsKey(e.peer)
                    if (mine) onFrame(e.peer, e.bytes)
                }
                is CoopEvent.Disconnected -> {
                    // A DUPLICATE disconnect does not end the handshake.
                    if (e.code != DUPLICATE) onDisconnected(e.peer, e.code)
                }
                is CoopEvent.DialFailed -> {
                    // A dial failure only counts while a joiner has no peer yet.
                    if (joining && peer == null && active()) fail(failFor(e.code))
                }
                else -> {}
            }
        }
    }

    /**
     * Times out a confirmation that nobody answered, and connections that never
     * sent their HELLO. A joiner gives up on the whole dial; an inviter only
     * drops the silent connection.
     */
    fun tick() {
        synchronized(lock) {
            if (!active()) return
            val now = clock()
            val confirming = _step.value
            if (confirming is Step.Confirm || confirming is Step.WaitingForPartner) {
                // While a confirmation is open, candidate deadlines are not checked at all.
                if (now >= confirmDeadline) timeOut()
                return
            }
            // The loop iterates over a copy because dropCandidate removes entries from candidates.
            for ((who, candidate) in candidates.toList()) {
                if (now < candidate.deadline) continue
                // One late candidate ends the whole dial for a joiner.
                if (joining) {
                    timeOut()
                    return
                }
                dropCandidate(who)
            }
        }
    }

    private fun onConnected(e: CoopEvent.Connected) {
        if (!active()) return // late arrival after Paired/Failed
        // Known partners connecting outside a dial are left alone.
        if (!joining && !e.pending &&
            pairs.allowedPeers().contains(e.peer)
        ) {
            return
        }
        // Once a HELLO was taken, only the chosen peer may connect.
        if (theirHello != null && peer != e.peer) {
            transport.disconnect(e.peer)
            return
        }
        // A dialer only talks to the peer it dialed.
        if (joining && peer != null && peer != e.peer) {
            transport.disconnect(e.peer)
            return
        }

        if (joining) {
            peer = e.peer
            // A late Connected event must not knock Confirm or WaitingForPartner back to
            // Connecting.
            if (_step.value is Step.Connecting || _step.value is Step.Inviting) {
                _step.value = Step.Connecting(viaLan = !joinedByTicket)
            }
        }
        if (theirHello == null) {
            // For example, a connection at clock 5_000 must send its HELLO before 15_000, or tick
            // drops it.
            candidates[e.peer] = Candidate(pending = e.pending, deadline = clock() + HELLO_TIMEOUT_MS)
        } else {
            // Remember whether the chosen peer's connection is still pending.
            peerPending = e.pending
        }
        if (!e.pending) sendHello(e.peer)
    }

    private fun refuseHello(from: CoopPeerId, reason: CoopPairFail) {
        if (joining) {
            transport.disconnect(from)
            fail(reason)
        } else {
            dropCandidate(from)
        }
    }

    /** Forget a candidate and hang up on it. */
    private fun dropCandidate(who: CoopPeerId) {
        candidates.remove(who)
        transport.disconnect(who)
    }

    private fun onFrame(from: CoopPeerId, bytes: ByteArray) {
        // Frames that do not decode are dropped even before the state is checked.
        val msg = CoopWire.decode(bytes) ?: return
        if (!active()) return

        if (msg.type == 1) { // HELLO
            // Only a candidate's first HELLO counts. A second HELLO on the chosen
            // conversation must not be able to change who was chosen.
            if (theirHello == null && candidates.containsKey(from)) {
                onHello(from, msg.payload)
            }
            return
        }

        // The choice and the refusal are spoken by the chosen partner only.
        if (theirHello == null || from != peer) return
        when (msg.type) {
            2 -> { // accept
                theyAccepted = true
                // If we accepted first, their accept completes the pairing here.
                if (iAccepted) finish()
            }
            3 -> { // deny
                transport.disconnect(from)
                fail(CoopPairFail.DENIED)
            }
            else -> {}
        }
    }

    private fun onHello(from: CoopPeerId, payload: ByteArray) {
        val hello = CoopHello.decode(payload) ?: return
        val mine = ownHello()
        val ownSha = mine?.romSha1
        when {
            hello.protocol != 2 -> {
                // The type-4 frame carrying VERSION_CODE is sent before refuseHello can
                // disconnect, so the refusal goes out first.
                transport.send(from, CoopWire.encode(4, byteArrayOf(VERSION_CODE)))
                refuseHello(from, CoopPairFail.VERSION)
            }
            // The ROM must be in the known set. When we have our own HELLO, it must also match our
            // ROM exactly.
            hello.romSha1 !in COOP_EMERALD_SHA1S -> {
                refuseHello(from, CoopPairFail.DIFFERENT_ROM)
            }
            ownSha != null && hello.romSha1 != ownSha -> {
                refuseHello(from, CoopPairFail.DIFFERENT_ROM)
            }
            hello.save == ownSave -> sameSave(from)
            else -> {
                theirHello = hello
                peer = from
                // A peer that connected but is no longer a candidate counts as not pending.
                peerPending = candidates.remove(from)?.pending ?: false
                // Everyone else who connected meanwhile is hung up on.
                candidates.keys.toList().forEach(::dropCandidate)
                val their = CoopPartner(
                    from,
                    Gen3Text.decode(hello.save.name, 0, 7),
                    hello.save.trainerId,
                    hello.female,
                    hello.save,
                )
                partner = their
                // For example, a clock of 1_000 gives a deadline of 61_000. From here on, tick
                // checks only this deadline.
                confirmDeadline = clock() + CONFIRM_TIMEOUT_MS
                // A pending connection is accepted now, and only then gets our HELLO.
                if (peerPending) {
                    transport.accept(from)
                    peerPending = false
                    sendHello(from)
                }
                _step.value = Step.Confirm(their)
            }
        }
    }

    /** Both sides opened the same save. */
    private fun sameSave(from: CoopPeerId) {
        if (joining) {
            refuseHello(from, CoopPairFail.SAME_SAVE)
            return
        }
        // Answer the dialer with our HELLO so it sees the same save too.
        val candidate = candidates.remove(from)
        // A pending dialer must be accepted before it can receive our HELLO.
        if (candidate != null && candidate.pending) {
            transport.accept(from)
        }
        sendHello(from)
        // The inviter fails with SAME_SAVE too, after answering.
        fail(CoopPairFail.SAME_SAVE)
    }

    /** The chosen peer went away before the pairing was done. */
    private fun onDisconnected(who: CoopPeerId, code: Int) {
        if (!active()) return
        val wasCandidate = candidates.remove(who) != null
        if (who != peer) return
        when (_step.value) {
            is Step.Confirm, is Step.WaitingForPartner -> fail(failFor(code))
            else -> if (joining && wasCandidate) fail(failFor(code))
        }
    }

    private fun finish() {
        val their = partner ?: return
        val me = ownSave ?: return
        val myName = Gen3Text.decode(me.name, 0, 7)
        val hello = theirHello ?: return
        // The ticket the partner handed us is stored with the pair.
        val pair = CoopPair(
            me,
            "Emerald ($myName)",
            their,
            hello.ticket,
            clock(),
        )
        // add returns false when the save was paired meanwhile. An IOException means nothing was
        // stored. Either way the pairing fails and the peer is hung up on.
        val added = try {
            pairs.add(pair)
        } catch (e: IOException) {
            coopLog("couldn't store the pairing: ${e.message}")
            transport.disconnect(their.peer)
            fail(CoopPairFail.NETWORK)
            return
        }
        if (!added) {
            // The save got paired meanwhile.
            transport.disconnect(their.peer)
            fail(CoopPairFail.SAVE_ALREADY_PAIRED)
            return
        }
        // The connection is accepted only once the pair is stored.
        transport.accept(their.peer)
        _step.value = Step.Paired(pair)
    }

    private fun timeOut() {
        peer?.let { transport.disconnect(it) }
        fail(CoopPairFail.TIMEOUT)
    }

    private fun fail(reason: CoopPairFail) {
        _step.value = Step.Failed(reason)
    }

    /**
     * For example, code 7 gives TIMEOUT, and code 5 falls through to NETWORK.
     */
    private fun failFor(code: Int): CoopPairFail = when (code) {
        1, 7 -> CoopPairFail.TIMEOUT
        2 -> CoopPairFail.DENIED
        3 -> CoopPairFail.VERSION
        else -> CoopPairFail.NETWORK
    }

    private fun dial(info: String, viaLan: Boolean) {
        // A dial needs open() to have run first and to have set a save.
        if (!opened || ownSave == null) {
            fail(CoopPairFail.NETWORK)
            return
        }
        joining = true
        joinedByTicket = !viaLan
        // connect returns 0 when the dial started and -1 for an unusable invite. Anything else is
        // treated as a network failure.
        when (transport.connect(info)) {
            0 -> _step.value = Step.Connecting(viaLan = viaLan)
            -1 -> fail(CoopPairFail.BAD_INVITE)
            else -> fail(CoopPairFail.NETWORK)
        }
    }

    private fun sendHello(to: CoopPeerId) {
        val hello = ownHello() ?: run {
            coopLog("no HELLO to send: no save is up")
            return
        }
        transport.send(to, CoopWire.encode(1, hello.encode()))
    }

    private fun lanUserData(save: CoopSaveId): String =
        "$LAN_PREFIX${save.name.toHex()};${save.trainerId}"

    private fun lanLabel(userData: String): String? {
        // A stranger can advertise anything, so every field is checked.
        val fields = userData.split(';')
        // lanUserData writes exactly "prefix;hex;id". After the split, that is three fields, the
        // first being LAN_VERSION.
        if (fields.size != 3 || fields[0] != LAN_VERSION) return null
        val hex = fields[1]
        // Two hex digits make one byte, so the length must be even. At most 16 digits fit the
        // 8-byte name buffer below.
        if (hex.isEmpty() || hex.length > 16 || hex.length % 2 != 0) return null
        if (hex.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }) return null
        // The trainer ID is not shown in the label, but an announcement whose third field is not
        // an integer is still rejected.
        fields[2].toIntOrNull() ?: return null
        // Every byte past the advertised ones stays 0xFF. For example, the hex "4142" fills
        // name[0] and name[1], and name[2..7] keep 0xFF.
        val name = ByteArray(8) { 0xFF.toByte() }
        for (i in 0 until hex.length / 2) {
            name[i] = hex.substring(2 * i, 2 * i + 2).toInt(16).toByte()
        }
        // The label is only shown in the nearby list; the HELLO decides who pairs.
        return Gen3Text.decode(name, 0, 7)
    }

    private fun active(): Boolean {
        val s = _step.value
        // A closed pairing, or one already paired or failed, ignores events and ticks.
        return opened && s !is Step.Paired && s !is Step.Failed
    }

    private fun inviting() = Step.Inviting(
        ticket = ticket,
        lan = lan.map { (peer, label) -> LanEntry(peer, label) },
    )

    private fun resetAll() {
        opened = false
        joining = false
        joinedByTicket = false
        peer = null
        peerPending = false
        candidates.clear()
        theirHello = null
        partner = null
        iAccepted = false
        theyAccepted = false
        ownSave = null
        ticket = null
        lan.clear()
        _step.value = Step.Inviting(null, emptyList())
    }

    private class Candidate(val pending: Boolean, val deadline: Long)

    companion object {
        fun peerOnlyTicket(peer: CoopPeerId): String = CoopTicket.peerOnly(peer)
        const val HELLO_TIMEOUT_MS = 10_000L
        const val CONFIRM_TIMEOUT_MS = 60_000L
        /** Sent when refusing a HELLO of another protocol. */
        const val VERSION_CODE: Byte = 0x03
        /** Disconnect code that does not end a handshake. */
        const val DUPLICATE = 8
        /** Versioned so future discovery formats cannot be mistaken for this one. */
        const val LAN_VERSION = "garromex-coop/1"
        const val LAN_PREFIX = "$LAN_VERSION;"
    }
}
