package com.garromex.app

/**
 * Receives PCM audio rendered for the running game.
 */
interface RenderedGameSound {
    /** Whether the game has its own sound output. */
    val hasOwn: Boolean
    /** Queues [len] values from [pcm] at [sampleRate]. */
    fun write(pcm: ShortArray, len: Int, sampleRate: Int)
}
