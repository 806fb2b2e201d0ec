package com.garromex.app

import com.garromex.app.companion.data.LookChar
import com.garromex.app.companion.data.coop.CoopPresenceLink
import com.garromex.app.companion.data.coop.PresenceCodec
import com.garromex.app.companion.data.coop.PresenceLook
import com.garromex.app.companion.data.coop.PresenceSmoother
import com.garromex.app.companion.data.coop.PresenceUpdate

/**
 * The co-op partner presence, on the frame loop.
 *
 * Each frame: drain what arrived since the last frame into the smoother; send own presence on a timer
 * **or on change** of group/num, whichever is sooner; then place the smoothed partner, or hide it.
 * A valid update also feeds the partner's look.
 */
class CoopPresence(
    private val core: PartnerCore,
    private val clock: () -> Long,
    private val art: (female: Boolean, look: LookChar?) -> ByteArray?,
) {
    /** The presence link; `null` while no session is connected. */
    @Volatile var link: CoopPresenceLink? = null

    /** The most recent presence decoded from the partner, valid or not. */
    @Volatile var lastReceived: PresenceUpdate? = null
        private set

    /** Own look, sent as a look id with each presence. */
    @Volatile var myLook: LookChar? = null

    /** Own gender, read when sending. */
    @Volatile var myFemale: Boolean = false

    /** A received update and the time it arrived. */
    private class Arrival(val u: PresenceUpdate, val atMs: Long)

    private val inbox = ArrayDeque<Arrival>()

    // Guards the inbox, the smoother and the send/art state between the receiving thread and the
    // frame loop.
    private val lock = Any()

    // Own presence goes out every SEND_MS, or at once when group/num changes.
    private val smoother = PresenceSmoother()
    private var lastSendMs = 0L
    private var sentGroup = -1
    private var sentNum = -1
    private var sentOnce = false

    /** Was a partner drawn last frame? Lets the sprite be cleared exactly once. */
    private var shown = true

    /** Is the link torn down yet, so the clear happens once, not every frame it stays down? */
    private var cleared = false

    // The partner's look and the art applied for it; the art is retried every ART_RETRY_FRAMES frames
    // until the look's own art is applied.
    private var haveUpdate = false
    private var wantFemale = false
    private var wantLook = 0
    private var artFrames = 0
    private var haveArt = 0 // which art has been applied: 0 none, 1 plain, 2 known look
    private companion object {
        const val SEND_MS = 100L
        /** Art retry cadence, in frames. */
        const val ART_RETRY_FRAMES = 30
        const val MAX_FINE = 32767
        // Which art is applied: none, the plain sheet, or the look's own.
        const val ART_NONE = 0
        const val ART_PLAIN = 1
        const val ART_FULL = 2

        // Indices into the own-presence array from `core.self()`.
        const val VALID = 0
        const val GROUP = 1
        const val NUM = 2
        const val FX = 3
        const val FY = 4
        const val FACING = 5
        const val MODE = 6
        const val STEP = 7
    }

    /** Queue an incoming presence; the next [onFrame] samples it. */
    fun onReceived(bytes: ByteArray) {
        // Undecodable bytes are dropped and leave lastReceived unchanged.
        val u = PresenceCodec.decode(bytes) ?: return
        synchronized(lock) {
            lastReceived = u
            // Stamped on arrival, not at the frame that drains it.
            inbox.addLast(Arrival(u, clock()))
        }
    }

    /**
     * Sample the next frame. [field]: whether the own character is on the field; only then is the
     * partner placed and the own field position sampled for sending.
     */
    fun onFrame(field: Boolean) {
        synchronized(lock) {
            // Read the volatile link once, so this frame checks and sends on the same link.
            val l = link
            if (l == null) {
                // No link: drop queued presence and clear the partner once.
                inbox.clear()
                if (!cleared) {
                    core.place(null)
                    shown = false
                    cleared = true
                }
                return
            }
            // Re-armed so the next time the link goes down, the partner is cleared again.
            cleared = false
            while (true) {
                val a = inbox.removeFirstOrNull() ?: break
                smoother.push(a.u, a.atMs)
                // Only valid updates feed the look; invalid ones still go to the smoother.
                if (a.u.valid) noteLook(a.u)
            }
            val now = clock()
            val self = core.self()
            // -1 stands for a missing or short own presence; it never equals a valid group or num
            // (0..255), so any real value counts as a change.
            val group = self?.getOrNull(GROUP) ?: -1
            val numSend = self?.getOrNull(NUM) ?: -1
            // A first send after start or stop, or a change of group or num, goes out at once
            // without waiting for the SEND_MS timer.
            if (!sentOnce || now - lastSendMs >= SEND_MS ||
                group != sentGroup || numSend != sentNum
            ) {
                sentOnce = true
                lastSendMs = now
                sentGroup = group
                sentNum = numSend
                val upd = update(self, field, now)
                l.send(PresenceCodec.encode(upd))
            }
            if (haveUpdate) serviceArt()
            val show = if (field) {
                smoother.at(now, self?.getOrNull(GROUP) ?: -1, self?.getOrNull(NUM) ?: -1)
            } else {
                null
            }
            if (show != null) {
                core.place(show)
                shown = true
            } else if (shown) {
                core.place(null)
                shown = false
            }
        }
    }

    /** Forget every held presence, along with the partner's sprite and art. */
    fun stop() {
        synchronized(lock) {
            inbox.clear()
            smoother.reset()
            lastReceived = null
            core.place(null)
            // Detach the partner's art along with the sprite.
            core.setArt(null)
            shown = true
            // stop already cleared the partner, so a frame with no link won't clear it again.
            cleared = true
            // The next linked frame sends at once.
            sentOnce = false
            // A later peer's look is applied from scratch.
            haveUpdate = false
            haveArt = 0
            lastField = null
        }
    }

    /**
     * This frame's own presence, built from [self]; invalid when [self] is missing or out of range.
     * Off the field, the position of the last field frame is sent, with mode 0.
     */
    private fun update(self: IntArray?, field: Boolean, now: Long): PresenceUpdate {
        // The size check makes every index up to STEP readable before any range test.
        val valid = self != null && self.size > STEP &&
            self[VALID] != 0 &&
            self[GROUP] in 0..255 &&
            self[NUM] in 0..255 &&
            self[FX] in 0..MAX_FINE &&
            self[FY] in 0..MAX_FINE &&
            self[FACING] in 1..4 &&
            self[MODE] in 0..4 &&
            self[STEP] in 0..255
        // Keeps only the low 32 bits of the clock, so the value wraps every 2^32 ms; for example,
        // now = 4294967396 is sent as 100.
        val sinceBootMs = now.toUInt().toLong()
        val gender = myFemale
        val lookId = PresenceLook.idOf(myLook)
        if (self == null || !valid) {
            // Dropping the held frame means a later off-field send uses its own position, not an
            // older one.
            lastField = null
            return PresenceUpdate(
                sinceBootMs,
                false,
                gender,
                0,
                0,
                0,
                0,
                1,
                0,
                0,
                lookId,
            )
        }
        // Off the field, hold the position and facing of the last field frame.
        if (field) lastField = self.copyOf()
        val held = lastField ?: self
        // Off the field, mode is always sent as 0.
        val dir = if (field) held[MODE] else 0
        return PresenceUpdate(
            sinceBootMs,
            true,
            gender,
            self[GROUP],
            self[NUM],
            held[FX],
            held[FY],
            held[FACING],
            dir,
            held[STEP],
            lookId,
        )
    }

    /** The own presence of the last field frame. */
    private var lastField: IntArray? = null

    /**
     * Note the partner's look from a valid update. Only a change resets the applied art, and then
     * [serviceArt] retries it on the next frame.
     */
    private fun noteLook(u: PresenceUpdate) {
        // A repeat of the same gender and look keeps the applied art, with no new retry.
        if (haveUpdate && u.female == wantFemale && u.lookId == wantLook) return
        haveUpdate = true
        wantFemale = u.female
        wantLook = u.lookId
        haveArt = ART_NONE
        // Starting at the limit makes the next serviceArt try at once instead of waiting.
        artFrames = ART_RETRY_FRAMES
    }

    /**
     * Apply the partner's art, at most every [ART_RETRY_FRAMES] frames, until the look's own art is
     * applied; until then the plain art stands in.
     */
    private fun serviceArt() {
        if (haveArt == ART_FULL) return
        // After a failed try, the next 30 calls are skipped, so tries fall on every 31st frame.
        if (artFrames++ < ART_RETRY_FRAMES) return
        artFrames = 0
        val look = PresenceLook.charOf(wantLook)
        val data = art(wantFemale, look)
        if (data != null) {
            core.setArt(data)
            haveArt = ART_FULL
            return
        }
        // No art for the look yet: fall back to the plain one, once.
        if (look == null || haveArt != ART_NONE) return
        val plain = art(wantFemale, null) ?: return
        core.setArt(plain)
        haveArt = ART_PLAIN
    }
}
