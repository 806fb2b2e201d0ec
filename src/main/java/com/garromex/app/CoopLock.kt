package com.garromex.app

import com.garromex.app.companion.coop.CoopLink
import com.garromex.app.companion.coop.CoopMessage
import com.garromex.app.companion.coop.CoopState
import com.garromex.app.companion.coop.coopLog
import com.garromex.app.companion.coop.lock.CoopLockActions
import com.garromex.app.companion.coop.lock.CoopLockRules
import com.garromex.app.companion.coop.lock.CoopLockStore
import com.garromex.app.companion.coop.lock.CoopLockUi
import com.garromex.app.companion.coop.lock.CoopLockWire
import com.garromex.app.companion.coop.lock.CoopStoryHold
import com.garromex.app.companion.coop.lock.LockMsg
import com.garromex.app.companion.coop.lock.LockWait

import java.io.IOException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the story lock between two linked games: a lock both players agree to, kept in [store], that
 * holds story events through the native hook until the partner reaches the same story point.
 *
 * One side proposes, the other accepts or declines; either side can turn the lock off. While locked,
 * the guards in [CoopGuards] block states and hold the game when the link is down.
 */
class CoopLock(
    private val link: CoopLink,
    private val store: CoopLockStore,
    /** This player's id. */
    private val own: String,
    /** The partner's id. */
    private val partner: String,
    private val native: LockNative,
    /** The party size of this save right now. */
    private val partyCount: () -> Int,
    private val clock: () -> Long,
    /** True while the held story event [id] must still wait locally before it may go. */
    private val storyWait: (Int) -> Boolean = { false },
) : CoopLockActions {

    // Frame state is guarded by this lock. The inbox has its own lock, so onMessage never waits
    // for a frame to finish.
    private val lock = Any()
    private val inboxLock = Any()
    private val inbox = ArrayDeque<CoopMessage>()

    private val _ui = MutableStateFlow(CoopLockUi())
    val ui: StateFlow<CoopLockUi> = _ui.asStateFlow()
    private val _notice = MutableStateFlow<LockNotice?>(null)
    val notice: StateFlow<LockNotice?> = _notice.asStateFlow()

    private var closed = false

    private var locked = false
    private var started = false
    /** The link state seen on the previous frame. */
    private var wasConnected = false
    private var partnerProposed = false
    private var proposalSent = false
    private var partnerParty: Int? = null
    private var ownParty = 0
    /** When the link was last lost. */
    private var lostSince = 0L

    // native layer
    private var installed = false
    /** Set once an install attempt has failed. */
    private var installTried = false
    private var holdNoticed = false
    private var nativeOn = false
    private var frames = 0
    @Volatile
    private var reinstallNow = false
    private val installFailed = HashSet<String>()
    private val noticesLock = Any()
    private val pendingNotices = ArrayDeque<LockNotice>()

    // story hold
    private val hold = CoopStoryHold(clock)
    private var heldId = 0
    private var pendingGo = 0
    private var replied = false
    private var heard = false

    private var shut = false
    private var startHold = false
    private var linkHold = false

    init {
        // restore a stored lock
        locked = runCatching { store.isLocked(own, partner) }.getOrDefault(false)
        // Until the first connect, the link-loss time counts from construction.
        lostSince = clock()
        publish()
    }

    fun requestReinstall() {
        reinstallNow = true
    }

    /** Takes the guards for a stored lock, once. */
    fun start() {
        synchronized(lock) {
            if (started || closed) return
            started = true
            if (locked) {
                CoopGuards.blockStates(CoopGuards.StateBlock.LOCK, true)
                // A restored lock holds the game until the link comes up; the first connect
                // releases it.
                CoopGuards.hold(CoopGuards.Hold.LOCK_START, true)
                startHold = true
            }
            publish()
        }
    }

    /** Any thread, any time: queues lock messages for the next frame. */
    fun onMessage(m: CoopMessage) {
        // Only the lock range 0x0300..0x03FF is queued; other message types are ignored.
        if (m.type in 0x0300..0x03FF) {
            synchronized(inboxLock) { inbox.addLast(m) }
        }
    }

    // Post a banner [n], skipping any already queued or showing.
    private fun post(n: LockNotice) {
        synchronized(noticesLock) {
            // A duplicate of a queued notice is dropped; the next one shows only when none is
            // showing.
            if (n !in pendingNotices) pendingNotices.add(n)
            if (_notice.value == null) _notice.value = pendingNotices.removeFirstOrNull()
        }
    }

    /** Dismisses the current notice and shows the next queued one. */
    fun clearNotice() {
        synchronized(noticesLock) { _notice.value = pendingNotices.removeFirstOrNull() }
    }

    fun onFrame() {
        synchronized(lock) {
            if (closed) return
            start()

            // try to install the native story hook periodically, or on request outside battle
            val reinstall = reinstallNow && !CoopGuards.battleActive()
            if (reinstall) reinstallNow = false
            // frames starts at 0, so the first frame always tries an install.
            if (frames % INSTALL_EVERY == 0 || reinstall) {
                val was = installed
                var why = "refused"
                val ok = try {
                    native.install()
                } catch (e: Throwable) {
                    why = e::class.simpleName ?: "error"
                    false
                }
                installed = ok
                // Reinstalling over a live hook forces setActive to be sent again below.
                if (was) nativeOn = false // a fresh install starts inactive
                // Each distinct failure reason is logged only once.
                if (!ok && installFailed.add(why)) {
                    log("the story hook didn't go in ($why): events stay unheld")
                }
                if (!installed) installTried = true
            }
            // le hook ne marche pas mais un lock est en place
            if (!installed && installTried && locked && !holdNoticed) {
                holdNoticed = true
                post(LockNotice.NO_STORY_HOLD)
            }

            // The post-increment here advances frames after the install check. If the read throws,
            // the last known count stays.
            if (frames++ % PARTY_EVERY == 0) ownParty = runCatching { partyCount() }.getOrDefault(ownParty)

            val connected = link.state.value is CoopState.Connected
            // On (re)connect, announce our lock state and end the start hold.
            if (connected && !wasConnected) {
                // Clearing these lets each connection run one fresh status exchange.
                heard = false
                replied = false
                send(LockMsg.Status(locked))
                CoopGuards.hold(CoopGuards.Hold.LOCK_START, false)
                startHold = false
            }
            if (!connected && wasConnected) lostSince = clock()
            wasConnected = connected

            // apply the queued partner messages
            while (true) {
                // One message is taken at a time, so handle runs without the inbox lock held.
                val m = synchronized(inboxLock) {
                    if (inbox.isEmpty()) null else inbox.removeFirst()
                } ?: break
                // Messages that don't decode are dropped.
                val msg = CoopLockWire.decode(m.type, m.payload) ?: continue
                if (!heard) {
                    heard = true
                    // A Status gets its reply in handle only on disagreement, so it is skipped
                    // here.
                    if (msg !is LockMsg.Status) send(LockMsg.Status(locked))
                }
                handle(msg)
            }

            val battle = CoopGuards.battleActive()
            if (locked) {
                linkHold = CoopLockRules.holdForLink(true, connected, battle, clock() - lostSince)
                CoopGuards.hold(CoopGuards.Hold.LOCK_LINK, linkHold)
            }

            // The hook is active only while locked, installed, connected and out of battle.
            val wantActive = locked && installed && connected && !battle
            // nativeOn changes only when setActive returned; a throw retries next frame.
            if (wantActive != nativeOn && installed &&
                nat("setActive") { native.setActive(wantActive); true } == true
            ) {
                nativeOn = wantActive
            }
            // Only the first held id is used; 0 means nothing is held.
            heldId = if (nativeOn) nat("held") { native.held()?.firstOrNull() ?: 0 } ?: 0 else 0

            // while locked, keep the story holds in step with the partner
            if (locked) storyStep(connected, battle)

            publish()
        }
    }

    private fun storyStep(connected: Boolean, battle: Boolean) {
        val step = hold.step(heldId, connected)
        step.send?.let { send(LockMsg.Hold(it)) }
        step.go?.let { pendingGo = it }
        if (pendingGo != 0) when {
            // While storyWait is true, pendingGo is kept and retried on later frames.
            heldId == pendingGo && !battle -> if (!storyWait(pendingGo)) {
                // retry go until the lock accepts it
                if ((nat("go") { native.go(pendingGo) } ?: -1) != -1) pendingGo = 0
            }
            else -> pendingGo = 0 // we've moved on, or a battle is running
        }
    }

    private fun handle(m: LockMsg) {
        when (m) {
            is LockMsg.Propose -> {
                partnerParty = m.partyCount
                partnerProposed = true
            }
            is LockMsg.Answer -> if (proposalSent) {
                proposalSent = false
                partnerParty = m.partyCount
                if (m.accepted) {
                    // If our rules now refuse, or the store write fails, Off tells the partner to
                    // drop a lock it may already have stored.
                    if (refusal(m.partyCount) != null || !setLocked(true)) send(LockMsg.Off)
                }
            }
            LockMsg.Off -> if (locked) {
                setLocked(false)
                post(LockNotice.PARTNER_TURNED_OFF)
            }
            is LockMsg.Status -> {
                // A partner who is locked never locks us; only an unlock is mirrored.
                if (!m.locked && locked) {
                    setLocked(false)
                    post(LockNotice.PARTNER_TURNED_OFF)
                }
                // Disagreement announces once, then settles instead of ping-ponging.
                if (m.locked != locked && !replied) {
                    replied = true
                    send(LockMsg.Status(locked))
                }
            }
            is LockMsg.Hold -> hold.onPartner(m.id) // the partner reached a story point
        }
    }

    private fun refusal(partnerCount: Int?) = CoopLockRules.refusal(
        true,
        link.state.value is CoopState.Connected,
        ownParty,
        partnerCount,
    )

    override fun propose() {
        synchronized(lock) {
            // The partner's party is not known yet, so 0 is passed; the real count is checked when
            // the answer arrives.
            if (closed || locked || refusal(0) != null) return
            proposalSent = true
            send(LockMsg.Propose(ownParty))
            publish()
        }
    }

    override fun accept() {
        synchronized(lock) {
            if (closed || !partnerProposed) return
            partnerProposed = false
            // Recheck the rules with the current party counts before accepting.
            val r = refusal(partnerParty)
            if (r != null) {
                send(LockMsg.Answer(false, ownParty))
            } else if (setLocked(true)) {
                send(LockMsg.Answer(true, ownParty))
            }
            publish()
        }
    }

    override fun decline() {
        synchronized(lock) {
            if (closed || !partnerProposed) return
            partnerProposed = false
            send(LockMsg.Answer(false, ownParty))
            publish()
        }
    }

    override fun turnOff() {
        synchronized(lock) {
            if (closed || !locked) return
            setLocked(false)
            send(LockMsg.Off)
            publish()
        }
    }

    /** True when the store was written; a failed write changes nothing. */
    private fun setLocked(on: Boolean): Boolean {
        // The store is written first, so a failed write leaves locked and the guards as they were.
        try {
            if (on) store.lock(own, partner) else store.unlock(own)
        } catch (e: IOException) {
            log("the locks file couldn't be written: ${e.message}")
            return false
        }
        // the store is written: apply the new state
        start()
        locked = on
        proposalSent = false
        pendingGo = 0
        // une fois fermé, les gardes restent libérées
        if (closed) return true
        CoopGuards.blockStates(CoopGuards.StateBlock.LOCK, on)
        if (!on) {
            CoopGuards.hold(CoopGuards.Hold.LOCK_START, false)
            startHold = false
            CoopGuards.hold(CoopGuards.Hold.LOCK_LINK, false)
            linkHold = false
        }
        return true
    }

    // Any throw becomes null; callers treat null as failure.
    private fun <T> nat(what: String, block: () -> T): T? = runCatching(block).getOrElse {
        log("$what failed: $it")
        null
    }

    private fun send(m: LockMsg) {
        val (type, payload) = CoopLockWire.encode(m)
        link.send(type, payload)
    }

    private fun publish() {
        _ui.value = CoopLockUi(
            locked,
            if (!locked) refusal(0) else null,
            partnerProposed,
            proposalSent,
            // what the lock is waiting for, if anything
            if (locked && (startHold || linkHold)) LockWait.Partner
            else if (locked && heldId != 0) LockWait.AtStory(heldId) else null,
        )
    }

    /** Release the guards. The stored lock stays, so it is restored next time. */
    fun releaseGuards() = synchronized(lock) {
        // Set even if start never ran, so later frames and actions do nothing.
        closed = true
        // les gardes n'ont été prises que si start() a tourné
        if (started) {
            CoopGuards.hold(CoopGuards.Hold.LOCK_START, false)
            CoopGuards.hold(CoopGuards.Hold.LOCK_LINK, false)
            CoopGuards.blockStates(CoopGuards.StateBlock.LOCK, false)
        }
    }

    /** The session ends: releases the guards, then tears the native lock hook down. */
    fun close() {
        synchronized(lock) {
            // shut is separate from closed, so close still tears down after releaseGuards was
            // called alone.
            if (shut) return
            shut = true
            releaseGuards()
            // deactivate and remove the native hook
            if (installed) {
                nat("setActive") { native.setActive(false) }
                nat("uninstall") { native.uninstall() }
            }
            nativeOn = false
            // Messages still queued are dropped.
            synchronized(inboxLock) { inbox.clear() }
        }
    }

    private fun log(msg: String) = coopLog("lock: $msg")

    private companion object {
        /** Frames between install attempts. */
        const val INSTALL_EVERY = 300
        // Frames between party count reads.
        const val PARTY_EVERY = 15
    }
}
