package com.garromex.app.companion.data.coop

/**
 * One change waiting to be written to the game.
 */
sealed interface CoopOp {
    /** Overwrite party slot [slot] with [mon]. */
    data class WriteMon(val slot: Int, val mon: ByteArray) : CoopOp

    /** Give [mon] to this game. */
    data class GiveMon(val mon: ByteArray) : CoopOp

    /** Take [count] of [item]. */
    data class RemoveItem(val item: Int, val count: Int) : CoopOp

    /** Add the prize money for beating [trainerId]; [single] is passed on to the core's prize lookup. */
    data class Prize(val trainerId: Int, val single: Boolean = false) : CoopOp

    /** Set [trainerId]'s beaten flag. */
    data class TrainerFlag(val trainerId: Int) : CoopOp

    /** White out this game. */
    object WhiteOut : CoopOp

    /** Evolve the mon in [slot]. */
    data class Evolve(val slot: Int) : CoopOp

    /** Save the game, if anything queued before it changed it. */
    object Save : CoopOp
}
