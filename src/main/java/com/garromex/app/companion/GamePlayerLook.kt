package com.garromex.app.companion

import com.garromex.app.companion.data.Logs
import com.garromex.app.companion.data.PlayerLook
import com.garromex.app.companion.data.RideOn
import com.garromex.app.companion.data.WildPin
import com.garromex.app.game.PlayerLookCore
import kotlinx.atomicfu.atomic
import okio.Buffer

/**
 * Applies the player's look and an optional wild pin to the running game, and re-deals the
 * look's palettes after each write.
 *
 * Tracks the look the core is actually carrying rather than what was asked for: if the ROM
 * never matched the outfit, [ride] stays null.
 */
class GamePlayerLook(
    private val core: PlayerLookCore,
    /** Told once per decision, with the pin that was asked for and whether the map took it. */
    private val onPinResult: (WildPin.Pin?, Boolean) -> Unit = { _, _ -> },
) {
    private val requested = atomic<PlayerLook.Patch?>(null)
    private val requestedPin = atomic<WildPin.Pin?>(null)
    private var attempted: PlayerLook.Patch? = null
    private var attemptedPin: WildPin.Pin? = null

    /** What the core is carrying, if it took at all. */
    private var installed: PlayerLook.Patch? = null
    private var refreshFrames = 0

    /** The ride art for the player — null unless the current look carries blocks. */
    val ride: RideOn.Sprite? get() = installed?.ride?.takeIf { installed?.blocks?.isNotEmpty() == true }

    /** The pin currently asked for, if any. */
    val pin: WildPin.Pin? get() = requestedPin.value

    fun select(patch: PlayerLook.Patch?) {
        while (true) {
            val current = requested.value
            // Equal by identity or by sameAs counts as no change, so service skips the rewrite;
            // the loop retries when another thread replaced the request between the read and the
            // set.
            if (patch === current || patch != null && patch.sameAs(current)) return
            if (requested.compareAndSet(current, patch)) return
        }
    }

    /** Pass null to put the map's own monster back. */
    fun selectPin(pin: WildPin.Pin?) { requestedPin.value = pin }

    /**
     * Only lets go if [pin] is still the one on record. Returns whether it could clear.
     */
    fun clearPin(pin: WildPin.Pin): Boolean = requestedPin.compareAndSet(pin, null)

    /** Writes only when the request has changed, or when [force] is set. Returns whether it wrote. */
    fun service(force: Boolean = false): Boolean {
        val want = requested.value
        val wantedPin = requestedPin.value
        // Changes are judged by identity, so an equal but distinct patch still counts as fresh.
        val fresh = force || want !== attempted
        if (!fresh && wantedPin === attemptedPin) return false
        attempted = want
        attemptedPin = wantedPin

        // The outfit's blocks, rebased to ROM addresses, then the pin's added on top.
        val own = want?.blocks.orEmpty().map { WildPin.RomBlock(it.off + 0x8000000, it.crc, it.data) }
        val blocks = WildPin.withPin(own, wantedPin)

        var pinned = false
        // An outfit with no blocks counts as taken even if the pin then fails.
        var data = own.isEmpty()
        // An empty list is still sent, as zero-length arrays.
        if (blocks.isEmpty()) replace(blocks)
        else if (replace(blocks) >= 0) {
            if (wantedPin != null) pinned = true
            data = true
        } else if (wantedPin != null) {
            // Both together didn't fit: try the outfit alone, and failing that the pin alone.
            data = replace(own) >= 0
            if (!data && replace(wantedPin.blocks) >= 0) pinned = true
        }
        installed = if (data) want else null
        if (!data) Logs.i("player look: the ROM didn't match, left as it is")

        if (wantedPin != null) {
            Logs.i("wild pin: " + (if (pinned) "species ${wantedPin.species} on ${wantedPin.group}.${wantedPin.num}"
                else "the map's slots didn't match, no pin"))
            // One shot: a pin the map won't take is dropped rather than retried.
            if (!pinned) requestedPin.compareAndSet(wantedPin, null)
        }
        onPinResult(wantedPin, pinned)

        // A pin-only change rewrites but does not re-deal palettes or restart the countdown.
        if (fresh) settle()
        return true
    }

    private fun replace(blocks: List<WildPin.RomBlock>): Int {
        val n = blocks.size
        val buf = Buffer().apply { blocks.forEach { write(it.data) } }
        return core.replaceLookBlocks(
            IntArray(n) { blocks[it].addr },
            IntArray(n) { blocks[it].size },
            IntArray(n) { blocks[it].crc },
            buf.readByteArray(),
        )
    }

    /** Re-deals the installed look's palettes and starts the sprite palette refresh countdown. */
    fun settle() {
        // The countdown restarts even with nothing installed; fieldFrame then retries with a null
        // palette.
        refreshFrames = 600
        val patch = installed ?: return
        patch.palettes.forEach {
            val raw = Buffer().apply { it.from.forEach { b -> write(b) } }.readByteArray()
            core.repaletteLook(raw, it.to)
        }
    }

    /** Retries the sprite palette each field frame until the core confirms it or the countdown runs out. */
    fun fieldFrame() {
        // Zero means idle: confirmed, timed out, or never started.
        if (refreshFrames == 0) return
        if (core.refreshLook(installed?.playerPal)) refreshFrames = 0
        else if (--refreshFrames == 0) Logs.i("player look: the sprite's palette never settled")
    }
}
