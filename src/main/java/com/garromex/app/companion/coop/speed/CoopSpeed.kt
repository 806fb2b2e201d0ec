package com.garromex.app.companion.coop.speed

import com.garromex.app.companion.coop.CoopLink
import com.garromex.app.companion.coop.CoopMessage
import com.garromex.app.companion.coop.CoopState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Negotiates the shared speed with the partner.
 *
 * Partner messages and UI actions are only queued; [onFrame] applies
 * them in order under [lock] and does all timing and sending. All
 * timing reads one [clock] value captured per frame.
 */
class CoopSpeed(
    private val link: CoopLink,
    private val ownKey: String,
    private val partnerKey: String,
    private val clock: () -> Long,
    /** Whether a battle is running; while disconnected this pins
     * [engineSpeed] to 1x. */
    private val battleBusy: () -> Boolean,
) : CoopSpeedActions {

    /** Guards every mutable field. */
    private val lock = Any()

    /** Queued partner messages and queued UI actions, in arrival order. */
    private val inbox = ArrayDeque<CoopMessage>()

    /**
     * The queues have their own lock so callers on other threads never wait for a running frame.
     */
    private val actions = ArrayDeque<Action>()

    /**
     * Guards inbox and actions only. It is taken inside lock, never the other way round.
     */
    private val queueLock = Any()

    /**
     * Volatile so onMessage and post can drop input after close without taking lock.
     */
    @Volatile
    private var closed = false

    /** The shared speed, in percent. */
    private var shared = 100

    /** Our own request awaiting the partner's answer, and when asked. */
    private var waitingFor: Int? = null
    /**
     * Answers that carry another id are ignored.
     */
    private var waitingId = 0
    private var waitingSince = 0L

    /** The partner's request awaiting our answer, and the id to echo. */
    private var asked: Int? = null
    private var askedId = 0
    private var askedSince = 0L

    /** Whether the picker sheet is open. */
    private var picking = false

    /** Our own request's wire id; it wraps modulo 256. */
    private var nextId = 0

    /**
     * NO_ANSWER or DECLINED. A new request or ClearNotice clears it.
     */
    private var notice: SpeedNotice? = null

    /**
     * The previous frame's connection state, used to spot a drop or a reconnect.
     */
    private var connected = false

    /** The partner's slowed flag and when it last arrived. */
    private var partnerSlowedOn = false
    private var partnerSlowedAt = 0L

    /** Timers for the repeated sends: the state every
     * [STATE_REPEAT_MS], slowed on a change plus a [SLOWED_REPEAT_MS]
     * repeat while it stays true. */
    private var stateSentAt = 0L
    private var slowedSent = false
    private var slowedSentAt = 0L

    /** The speed factor the engine should run at, or null for none. */
    @Volatile
    var engineSpeed: Float? = null
        private set

    @Volatile
    var partnerSlowed: Boolean = false
        private set

    private val _ui = MutableStateFlow(CoopSpeedUi())
    val ui: StateFlow<CoopSpeedUi> = _ui.asStateFlow()

    // Inbound speed messages; decoded and applied in onFrame.
    fun onMessage(m: CoopMessage) {
        if (closed) return
        // Only types 1024 to 1279 belong to speed; others are never queued.
        if (m.type !in 1024 until 1280) return
        synchronized(queueLock) { inbox.addLast(m) }
    }

    override fun openPicker() = post(Action.OpenPicker)
    override fun closePicker() = post(Action.ClosePicker)
    override fun request(speed: Int) = post(Action.Request(speed))
    override fun accept() = post(Action.Accept)
    override fun decline() = post(Action.Decline)
    override fun clearNotice() = post(Action.ClearNotice)

    private sealed interface Action {
        object OpenPicker : Action
        object ClosePicker : Action
        data class Request(val speed: Int) : Action
        object Accept : Action
        object Decline : Action
        object ClearNotice : Action
    }

    private fun post(a: Action) {
        if (closed) return
        synchronized(queueLock) { actions.addLast(a) }
    }

    private fun nextMessage(): CoopMessage? = synchronized(queueLock) {
        if (inbox.isEmpty()) null else inbox.removeFirst()
    }

    private fun nextAction(): Action? = synchronized(queueLock) {
        if (actions.isEmpty()) null else actions.removeFirst()
    }

    /**
     * Advance one frame: track the connection, time out unanswered
     * requests, apply queued messages and actions in order, send the
     * repeated state and slowed flag, then set [engineSpeed] and publish
     * the UI state.
     */
    fun onFrame(localSlowed: Boolean) = synchronized(lock) {
        if (closed) return@synchronized
        // A single clock read, so every timeout and repeat in this frame agrees.
        val now = clock()
        val nowConnected = link.state.value is CoopState.Connected
        if (!nowConnected) {
            // A dropped channel cancels the negotiation; messages received
            // while disconnected are discarded.
            if (connected) dropped()
            // Runs on every disconnected frame, not only on the drop itself.
            synchronized(queueLock) { inbox.clear() }
        } else if (!connected) {
            // On reconnect, state goes out at once. The reset makes a true slowed flag go out
            // again this frame.
            sendState(now)
            slowedSent = false
        }
        connected = nowConnected
        if (nowConnected) {
            // The timeout is strictly greater than TIMEOUT_MS: a request sent at 0 is released at
            // 10_001.
            waitingFor.let { w ->
                if (w != null && now - waitingSince > TIMEOUT_MS) {
                    // No answer in time: release the request and say so.
                    waitingFor = null
                    notice = SpeedNotice.NO_ANSWER
                    sendState(now)
                }
            }
            // The partner's request lapses silently; our resent state tells them the speed stayed.
            asked.let {
                if (it != null && now - askedSince > TIMEOUT_MS) {
                    asked = null
                    sendState(now)
                }
            }
            // Messages are drained only while connected. Actions below are drained either way, but
            // a request or picker open does nothing while disconnected.
            while (true) {
                val m = nextMessage() ?: break
                CoopSpeedWire.decode(m.type, m.payload)?.let { handle(it, now) }
            }
        }
        while (true) {
            val action = nextAction() ?: break
            apply(action, now)
        }
        if (nowConnected) {
            // The periodic state is held back while a negotiation is open.
            if (waitingFor == null && asked == null && now - stateSentAt >= STATE_REPEAT_MS)
                sendState(now)
            // Sent on every change, then repeated each second while true. False is sent once.
            if (localSlowed != slowedSent ||
                (localSlowed && now - slowedSentAt >= SLOWED_REPEAT_MS)
            ) {
                send(SpeedMsg.Slowed(localSlowed))
                slowedSent = localSlowed
                slowedSentAt = now
            }
        }
        // The flag turns false once it is older than 3000 ms, e.g. after the partner's repeats
        // stop.
        partnerSlowed =
            nowConnected && partnerSlowedOn && now - partnerSlowedAt <= PARTNER_SLOWED_STALE_MS
        // For example, shared 50 gives 0.5f. When disconnected, this is 1f during a battle, else
        // null.
        engineSpeed = if (nowConnected) shared / 100f else if (battleBusy()) 1f else null
        publish()
    }

    /** The channel just dropped: nothing in flight carries over. */
    private fun dropped() {
        waitingFor = null
        asked = null
        picking = false
        shared = 100
        partnerSlowedOn = false
    }

    private fun handle(m: SpeedMsg, now: Long) {
        when (m) {
            is SpeedMsg.State -> {
                // Outside a negotiation the lower of both speeds wins.
                if (waitingFor == null && asked == null && m.speed != shared) {
                    // A higher incoming speed is answered with ours so that the partner comes
                    // down.
                    if (m.speed < shared) settle(m.speed, now) else sendState(now)
                }
            }
            is SpeedMsg.Slowed -> {
                partnerSlowedOn = m.on
                partnerSlowedAt = now
            }
            is SpeedMsg.Request -> {
                if (waitingFor != null) {
                    // Both sides asked at once: the lower key keeps its
                    // own request and ignores the partner's.
                    if (ownKey < partnerKey) {
                        return
                    }
                    // The higher key withdraws its own request.
                    waitingFor = null
                    sendState(now)
                }
                asked = m.speed
                askedId = m.id
                askedSince = now
                // A partner request closes our picker.
                picking = false
            }
            is SpeedMsg.Answer -> {
                // An answer with no pending request is ignored.
                val want = waitingFor ?: return
                // Ignore answers to an earlier request.
                if (m.id != waitingId) return
                waitingFor = null
                if (m.accepted) settle(want, now) else {
                    notice = SpeedNotice.DECLINED
                    sendState(now)
                }
            }
        }
    }

    private fun apply(a: Action, now: Long) {
        when (a) {
            Action.OpenPicker -> {
                if (connected && waitingFor == null && asked == null) picking = true
            }
            Action.ClosePicker -> picking = false
            is Action.Request -> {
                // Requests are allowed only when idle and for listed speeds. Requesting the
                // current speed just closes the picker.
                if (connected && waitingFor == null && asked == null &&
                    a.speed in CoopSpeedWire.SPEEDS
                ) {
                    picking = false
                    if (a.speed != shared) {
                        // Wraps within a byte: 255 goes to 0. The first request uses id 1.
                        nextId = (nextId + 1) and 0xFF
                        waitingId = nextId
                        waitingFor = a.speed
                        waitingSince = now
                        notice = null
                        send(SpeedMsg.Request(waitingId, a.speed))
                    }
                }
            }
            Action.Accept -> {
                val speed = asked ?: return
                asked = null
                // The answer goes out before the state that settle sends.
                send(SpeedMsg.Answer(askedId, true))
                settle(speed, now)
            }
            Action.Decline -> {
                if (asked == null) return
                asked = null
                send(SpeedMsg.Answer(askedId, false))
                sendState(now)
            }
            Action.ClearNotice -> notice = null
        }
    }

    private fun settle(to: Int, now: Long) {
        shared = to
        sendState(now)
    }

    private fun sendState(now: Long) {
        send(SpeedMsg.State(shared))
        stateSentAt = now
    }

    private fun send(m: SpeedMsg) {
        val (type, payload) = CoopSpeedWire.encode(m)
        link.send(type, payload)
    }

    private fun publish() {
        _ui.value = CoopSpeedUi(shared, picking, asked, waitingFor, notice)
    }

    /** Stop for good: drop everything queued and reset the published state. */
    fun close() = synchronized(lock) {
        // After this, onMessage and post drop input and onFrame returns at once.
        closed = true
        synchronized(queueLock) {
            inbox.clear()
            actions.clear()
        }
        engineSpeed = null
        partnerSlowed = false
        _ui.value = CoopSpeedUi()
    }

    companion object {
        /** How long a request waits for an answer. */
        const val TIMEOUT_MS = 10_000L

        /** State repeat period. */
        const val STATE_REPEAT_MS = 5_000L

        /** Slowed repeat period while it stays true. */
        const val SLOWED_REPEAT_MS = 1_000L

        /** A partner slowed flag older than this no longer counts. */
        const val PARTNER_SLOWED_STALE_MS = 3_000L
    }
}
