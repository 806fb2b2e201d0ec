/*
 * Temporarily writes a chosen item id into a game register found through KeyItems, drives scripted
 * input presses so the game uses it, then puts the earlier register value back. use queues its
 * work on the session's field callback and allows only one Transaction at a time. Each transaction
 * runs either a fixed press timeline or a retrying select loop, and both paths end in finish,
 * which restores the register and clears the slot. cancel drops queued work through a generation
 * counter.
 */
package com.garromex.app.companion

import com.garromex.app.companion.data.FieldItemSupport
import com.garromex.app.companion.data.GameCalls
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.KeyItems
import com.garromex.app.companion.data.Logs
import com.garromex.app.companion.data.NativeConfig
import com.garromex.app.companion.data.fieldItemCodeMatches
import com.garromex.app.game.GameSession
import kotlinx.atomicfu.atomic

internal class RegisteredItemUse(
    private val session: GameSession,
    private val support: () -> FieldItemSupport?,
    private val config: () -> NativeConfig?,
    private val game: () -> GameKind?,
    private val inBattle: () -> Boolean,
    private val riding: () -> Boolean,
    private val movesKnown: () -> Boolean,
    private val press: (Int) -> Unit,
    private val rejected: () -> Unit,
) {
    /**
     * This accepts SOULGOLD with any moneyOff, FIRERED or EMERALD only with moneyOff 0x290 or
     * 0x490, and DREAMSTONE only with 0x490, because && binds tighter than ||. A null config or a
     * null support makes it false.
     */
    fun supported(): Boolean = config()
        ?.let {
            (game() == GameKind.SOULGOLD
                || (game() == GameKind.FIRERED || game() == GameKind.EMERALD) &&
                (it.moneyOff == 0x290L || it.moneyOff == 0x490L)
                || game() == GameKind.DREAMSTONE && it.moneyOff == 0x490L)
        } == true &&
        support() != null

    fun use(itemId: Int) {
        // The token is taken before queuing, so a cancel() that arrives before the callback runs
        // changes generation and the callback returns without effect.
        val token = generation.value
        val battle = inBattle()
        session.requestField(inBattle = battle) { calls, danceBattle ->
            if (generation.value != token) return@requestField
            // Only one transaction may be live, so a second use while one is running is refused
            // rather than queued.
            if (transaction != null) return@requestField rejected()
            // This stays null until the register has been written, so onFailure restores only when
            // there is something to restore.
            var started: Transaction? = null
            runCatching {
                val config = config()
                val fns = support()?.fns
                // Each of these checks ends in rejected() and leaves the register untouched.
                if (
                    !supported() ||
                    config == null ||
                    fns == null ||
                    danceBattle ||
                    !fieldItemCodeMatches(fns, calls::read) ||
                    calls.call(fns.fieldControlsLocked) != 0L
                ) return@requestField rejected()
                val address = KeyItems.registerAddr(config, calls::read)
                    ?: return@requestField rejected()
                val old = readRegister(calls, address)
                // A current value above 0x3FF, or a failed write, is refused before any
                // Transaction exists, so nothing needs undoing.
                if (old > 0x3FF || !calls.write(address, il16(itemId))) return@requestField rejected()
                val transaction = Transaction(calls, address, old, itemId)
                started = transaction
                this.transaction = transaction
                // This is a fixed timeline counted in frames from now: release at 2, 0x80 at 8,
                // release at 10, restore at 28.
                if (KeyItems.selectWheel) {
                    press(0x4)
                    later(transaction, 2) { press(0) }
                    later(transaction, 8) { press(0x80) }
                    later(transaction, 10) { press(0) }
                    later(transaction, 28) { finish(transaction) }
                } else {
                    select(transaction, fns.fieldControlsLocked, TRIES)
                }
            }.onFailure {
                started?.let(::finish)
                Logs.w("registered item failed", it)
                rejected()
            }
        }
    }

    /**
     * Runs work the given number of frames later. The identity check drops the work once its
     * transaction has finished or been cancelled, so leftover steps cannot press or restore for a
     * later transaction. A failure finishes the transaction and rejects.
     */
    private fun later(transaction: Transaction, frames: Int, work: (GameCalls) -> Unit) {
        session.requestField(inBattle = false, delayFrames = frames) { calls, _ ->
            if (this.transaction != transaction) return@requestField
            runCatching { work(calls) }.onFailure {
                finish(transaction)
                Logs.w("registered item failed", it)
                rejected()
            }
        }
    }

    /**
     * Presses 4 and watches frames 1 to 10. At frame 11 it retries only if nothing changed,
     * movesKnown was true and tries remain, so with TRIES of 15 it presses at most 15 times and
     * then finishes 20 frames later.
     */
    private fun select(transaction: Transaction, locked: Long, tries: Int) {
        val wasRiding = riding()
        val known = movesKnown()
        // All ten watcher callbacks share this one captured variable.
        var moved = false
        press(4)
        // Watch the next ten frames for a change in riding state or locked field controls.
        repeat(10) {
            later(transaction, it + 1) { calls ->
                if (riding() != wasRiding || calls.call(locked) != 0L) moved = true
            }
        }
        later(transaction, 2) { press(0) }
        later(transaction, 11) {
            if (!moved && known && tries > 1) select(transaction, locked, tries - 1)
            else later(transaction, 20) { finish(transaction) }
        }
    }

    private fun finish(transaction: Transaction) {
        // A second call for the same transaction, or a call for an older one, does nothing.
        if (this.transaction != transaction) return
        try {
            press(0)
            // The old value is restored only if the register still holds this item, so a value the
            // game has since changed is left alone. For example, item 0x0123 written over 0x0005
            // is reset to 0x0005 only while 0x0123 is still read back.
            if (readRegister(transaction.calls, transaction.address) == transaction.item) {
                transaction.calls.write(transaction.address, il16(transaction.old))
            }
        } finally {
            // This is cleared in finally, so a failing read or write still frees the slot for the
            // next use.
            this.transaction = null
        }
    }

    fun cancel() {
        // Bumping generation drops use callbacks that have not run yet, and finishing the
        // transaction makes its pending later steps skip.
        generation.incrementAndGet()
        transaction?.let(::finish)
    }

    private fun readRegister(calls: GameCalls, address: Long): Int {
        val bytes = calls.read(address, 2)
        require(bytes.size == 2)
        // The two bytes are read little-endian: 0x34 then 0x12 give 0x1234.
        return (bytes[0].toInt() and 0xFF) or ((bytes[1].toInt() and 0xFF) shl 8)
    }

    // Little-endian 16-bit encoding.
    private fun il16(value: Int): ByteArray = byteArrayOf(value.toByte(), (value shr 8).toByte())

    /**
     * This is a plain class, so the != checks against the current transaction compare identity.
     */
    private class Transaction(
        val calls: GameCalls,
        val address: Long,
        val old: Int,
        val item: Int,
    )

    private var transaction: Transaction? = null
    private val generation = atomic(0)

    private companion object {
        const val TRIES = 15
        const val WAIT = 10
    }
}
