package com.garromex.app

/**
 * Loop splicing for M4A tracks. All positions and lengths are *2 because the input is stereo interleaved.
 */
object M4aLoopSplice {
    /**
     * Picks a loop start and a loop length near the marked one (`loopEnd - loopStart`) whose seam matches best
     * within a stream `len` long. Returns (start, length), or null to leave the loop as the game wrote it.
     */
    fun clip(pcm: ShortArray, len: Int, loopStart: Int, loopEnd: Int, sampleRate: Int): Pair<Int, Int>? {
        // Positions below are in stereo frames (pairs of shorts). 88200 shorts give 44100 frames.
        val half = len / 2
        val minStart = loopStart / 2
        var minLen = (loopEnd - loopStart) / 2
        val window = sampleRate / 10
        // At 44100 Hz, margin is 735 * 3 = 2205 frames and window is 4410 frames.
        val margin = sampleRate / 60 * 3
        // Too short to search for a join: leave the loop alone.
        if (minLen <= margin + window) return null
        // One second past the loop start, pulled back so the window after the longest candidate
        // stays within the stream.
        var bestStart = sampleRate + minStart
        if (bestStart + minLen + margin + window > half) bestStart = half - minLen - margin - window
        if (bestStart < minStart) return null // no room after the loop start
        if (minLen - margin <= minLen + margin) {
            // Squared difference across the seam, stopping once it can't beat `bound`.
            fun err(len: Int, bound: Long): Long {
                var e = 0L
                var k = 0
                // k counts shorts, so window * 2 covers both channels. The sum stops early once it
                // reaches the best error so far.
                while (k < window * 2 && e < bound) {
                    val d = pcm[bestStart * 2 + k].toLong() - pcm[(bestStart + len) * 2 + k]
                    e += d * d
                    k++
                }
                return e
            }
            var bestErr = Long.MAX_VALUE
            for (len in (minLen - margin)..(minLen + margin)) {
                val e = err(len, bestErr)
                if (e < bestErr) {
                    bestErr = e
                    minLen = len
                }
            }
        }
        // Converted back from frames to short indices.
        return Pair(bestStart * 2, minLen * 2)
    }
}
