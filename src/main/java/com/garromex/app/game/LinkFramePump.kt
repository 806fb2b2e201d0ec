package com.garromex.app.game

/**
 * Feeds keys to linked peers one at a time and reads the focused peer's
 * audio into a shared sample buffer.
 */
class LinkFramePump(
    private val peers: Int,
    private val keys: (peer: Int, mask: Int) -> Unit,
    private val read: (peer: Int, into: ShortArray) -> Int,
) {
    /**
     * One read fills at most 8192 samples.
     */
    val audio = ShortArray(8192)
    private var focused = -1

    /**
     * Send [mask] to [peer]. When the focus moves to a new peer, every
     * peer's keys are cleared first and the new peer's pending samples are
     * read into [audio].
     */
    fun prepare(peer: Int, mask: Int) {
        // Clearing every peer first keeps a peer that lost focus from holding buttons.
        if (peer != focused) {
            var other = 0
            while (other < peers) {
                keys(other, 0)
                other++
            }
            // The sample count is ignored here, so audio the new peer built up before focus is
            // drained.
            read(peer, audio)
            focused = peer
        }
        keys(peer, mask)
    }

    /** Read the focused peer's samples into [audio]; returns the count. */
    fun readFocusedAudio(): Int = read(focused, audio)
}
