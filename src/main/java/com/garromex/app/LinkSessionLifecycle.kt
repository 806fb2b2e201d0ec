/*
 * Starts play only when the host is resumed, the native open has succeeded, and nothing is
 * destroyed or finishing. beginOpen claims the shared slot, then either openSucceeded or
 * openFailed must follow. resume and pause may arrive at any time. The slot is freed only on a
 * failed open or inside closeNative's callback, so another owner cannot open while a close is
 * still pending.
 */
package com.garromex.app

/** Tracks the open, resume and destroy state of one link session; a [Slot] admits one owner at a time. */
class LinkSessionLifecycle(
    private val slot: Slot,
    private val isFinishing: () -> Boolean,
    private val startPlaying: () -> Unit,
    private val closeNative: (() -> Unit) -> Unit,
) {
    class Slot {
        internal var owner: LinkSessionLifecycle? = null
    }

    private var resumed = false
    private var opened = false
    private var destroyed = false
    private var prepare: (() -> Unit)? = null

    val active: Boolean
        get() = resumed && opened && !destroyed && !isFinishing()

    fun beginOpen(): Boolean {
        if (slot.owner != null || destroyed || isFinishing()) return false
        slot.owner = this
        return true
    }

    fun openFailed(report: () -> Unit) {
        slot.owner = null
        if (!destroyed && !isFinishing()) report()
    }

    /**
     * If the host went away during the open, the native side is closed at once instead of being
     * prepared.
     */
    fun openSucceeded(prepare: () -> Unit) {
        opened = true
        if (destroyed || isFinishing()) {
            close()
            return
        }
        this.prepare = prepare
        activate()
    }

    /**
     * Both this and openSucceeded call activate, so whichever of the two comes last starts play.
     */
    fun resume() {
        resumed = true
        activate()
    }

    fun pause() {
        resumed = false
    }

    fun destroy() {
        destroyed = true
        close()
    }

    fun close(onClosed: () -> Unit = {}) {
        // This guard makes close run its body only once per open, so destroy after close does
        // nothing.
        if (!opened) return
        opened = false
        prepare = null
        closeNative {
            slot.owner = null
            // onClosed is skipped when the host is going away.
            if (!destroyed && !isFinishing()) onClosed()
        }
    }

    private fun activate() {
        if (!active) return
        // prepare is cleared before it runs, so it runs at most once per open. Later resumes only
        // call startPlaying.
        val pending = prepare
        prepare = null
        pending?.invoke()
        startPlaying()
    }
}
