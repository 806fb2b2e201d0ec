package com.garromex.app.companion.data.coop

/**
 * The co-op link behind one interface.
 *
 * **All the link's traffic is bytes**: send what [take] hands you, hand back what you read through [give].
 */
interface CoopLinkEngine {

    fun hostHold(): Boolean

    fun partnerGo(kind: Int, trainerA: Int, trainerB: Int, name: ByteArray,
                  gender: Int, otId: Int): Int

    fun hostGo(name: ByteArray, gender: Int, otId: Int): Boolean

    fun install(): Boolean

    fun settled(): Boolean

    fun state(): Int

    fun result(): ByteArray

    fun caught(): ByteArray

    /**
     * Whatever this returns goes out over the link as it is; [give] takes the bytes coming the
     * other way.
     */
    fun take(): ByteArray

    fun give(block: ByteArray): Boolean

    fun resetBridge()

    fun leave(blackout: Boolean)

    /** The blocks reported as bad, or null when there are none to report. */
    fun badBlocks(): ByteArray? = null

    /** Diagnostic text about the link; empty when there is none. */
    fun diag(): String = ""

    fun releaseScript(): Int

    /** Why the link was refused; empty when it was not. */
    fun refused(): String = ""

    fun storyArm(trainerId: Int): Boolean

    fun storyDisarm()

    /** Where the story link stands, one of the STORY_ codes. */
    fun storyState(): Int

    fun storyGo(master: Boolean, name: ByteArray, gender: Int, otId: Int): Boolean

    fun storyCancel(): Boolean

    companion object {
        /**
         * The STATE_ and STORY_ codes are separate sets that reuse the same numbers, so a value
         * means something only next to the call that returned it.
         */
        const val STATE_IDLE = 0
        const val STATE_SETUP = 1
        const val STATE_BATTLE = 2
        const val STATE_ENDED = 3

        const val STATE_ERROR = 4

        const val STORY_IDLE = 0
        const val STORY_ARMED = 1
        const val STORY_PICKING = 2
        const val STORY_READY = 3
        const val STORY_CANCELLED = 4

        const val STORY_MISMATCH = 5
    }
}
