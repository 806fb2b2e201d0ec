package com.garromex.app

import android.os.SystemClock
import com.garromex.app.companion.BattleInput

/**
 * Battle input for the PC core: each choice is sent as a request to the
 * companion script.
 */
class PcBattleInput(
    /** Returns whether the code was sent. */
    private val send: (code: String) -> Boolean = PcCore::pcRuby,
) : BattleInput {

    /**
     * Null until a request has been sent, so busy starts false.
     */
    @Volatile private var sentAt: Long? = null

    /** Busy for [BUSY_MS] after a request was sent. */
    override val busy: Boolean
        get() = sentAt?.let { SystemClock.uptimeMillis() - it < BUSY_MS } == true

    override fun selectAction(actionIndex: Int) {
        // Indices outside 0..3 are dropped and nothing is sent.
        if (actionIndex in 0..3) request(":action, $actionIndex")
    }

    override fun selectMove(moveIndex: Int) {
        if (moveIndex in 0..3) request(":fight, $moveIndex")
    }

    override fun back() = request(":back")

    override val canSwitch: Boolean
        get() = true

    /** Here [personality] carries the party slot counted from one. */
    override fun switchTo(personality: Long) {
        (personality - 1).takeIf { it in 0L..5L }?.let { request(":switch, $it") }
    }

    private fun request(args: String) {
        // The time is stamped only when send reports success, so a failed send leaves busy as it
        // was.
        if (send("GarroMexCompanion.request($args)")) sentAt = SystemClock.uptimeMillis()
    }

    private companion object {
        const val BUSY_MS = 600L
    }
}
