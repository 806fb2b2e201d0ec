package com.garromex.app

/**
 * Where in a looped song an elapsed time lands: inside the one-pass intro
 * (its [frame] reads from the intro) or in the endless loop ([frame] reads
 * mod the loop length).
 */
internal class SteadyMusicPosition(val insideIntro: Boolean, val frame: Long) {
    /**
     * At rate 48000, 2500 ms is 120_000 frames. With a 100_000-frame intro, that is loop frame
     * 20_000 modulo the loop length. The loop length is clamped to at least 1 to avoid division by
     * zero.
     */
    companion object {
        /**
         * The position [elapsedMillis] after the song's first frame at
         * [rate] frames per second; [introFrames] is the length of the
         * intro, [loopFrames] that of the loop (at least 1 is used).
         */
        fun at(elapsedMillis: Long, rate: Int, introFrames: Long, loopFrames: Long) =
            (elapsedMillis.coerceAtLeast(0L) * rate / 1000L)
                .let { at ->
                    if (at < introFrames) SteadyMusicPosition(true, at)
                    else SteadyMusicPosition(
                        false,
                        (at - introFrames) % loopFrames.coerceAtLeast(1L),
                    )
                }
    }
}
