package com.garromex.app

import android.os.Handler
import android.os.Looper

/**
 * Auto-repeat for the D-pad hat: after a direction is pressed, waits [DELAY_MS] and then
 * sends the direction again every [EVERY_MS] until it is released.
 */
class HatRepeat(
    private val delayMs: Long = DELAY_MS,
    private val everyMs: Long = EVERY_MS,
    private val post: (Runnable, Long) -> Unit = { r, d -> main.postDelayed(r, d) },
    private val cancel: (Runnable) -> Unit = { r -> main.removeCallbacks(r) },
) {
    companion object {
        const val DELAY_MS = 400L

        const val EVERY_MS = 90L

        /** Direction bits, in the order a press is matched. */
        private val ORDER = listOf(64, 128, 32, 16)

        /** The hat bits, folded from the same list the scan walks. */
        private val DIRECTIONS = ORDER.reduce { acc, dir -> acc or dir }

        private val main by lazy { Handler(Looper.getMainLooper()) }
    }

    var held = 0
        private set
    private var send: ((Int) -> Unit)? = null

    private val tick = object : Runnable {
        override fun run() {
            // After stop() held is 0, so a tick returns without posting again and the loop ends.
            val dir = held.takeIf { it != 0 } ?: return

            send?.invoke(dir)

            post(this, everyMs)
        }
    }

    fun update(bits: Int, pressed: Int, onRepeat: (Int) -> Unit) {
        // Non-hat buttons are masked off and neither start nor stop a repeat.
        val fresh = pressed and DIRECTIONS

        if (fresh != 0) {
            // A newly pressed direction restarts the repeat on it.
            stop()

            // With several directions pressed at once, the first in ORDER wins; e.g. fresh = 64 or
            // 16 holds 64.
            held = ORDER.first { fresh and it != 0 }
            send = onRepeat

            post(tick, delayMs)

            return
        }

        // Only releasing the held direction stops the repeat; other bits changing while it stays
        // down do not.
        if (held != 0 && bits and held == 0) stop()
    }

    /** Drops the held direction and cancels the pending repeat. */
    fun stop() {
        held = 0
        send = null

        cancel(tick)
    }
}
