package com.garromex.app.diag

/**
 * Watches the displayed picture for two problems that leave the app otherwise running:
 *
 * 1. **Not shown** — frames keep running but the shown-frame counter has not changed for
 *    [stuckMillis].
 *
 * 2. **Flat** — frames keep running while the captured picture has stayed one single colour
 *    for [flatMillis].
 *
 * [sample] is given the time (monotonic milliseconds) rather than reading it, so this class has
 * no platform dependency.
 *
 * Each problem is reported once per continuous bad stretch. `NOT_SHOWN` re-arms when a new frame
 * is shown or frames stop running; `FLAT` re-arms when a sample comes without a colour.
 */
class PictureWatch(
    private val stuckMillis: Long = STUCK_MILLIS,
    private val flatMillis: Long = FLAT_MILLIS,
) {
    enum class Problem { NOT_SHOWN, FLAT }

    private var lastRan = -1L
    private var lastShown = -1L
    private var shownSince = 0L
    private var flatSince = -1L
    private var flatColor = 0
    private var notShownFired = false
    var lastFlatColor: Int = 0
        private set
    private var flatFired = false

    /** Forget the sampling history and re-arm both problems. */
    fun reset() {
        lastRan = -1L
        lastShown = -1L
        shownSince = 0L
        flatSince = -1L
        notShownFired = false
        flatFired = false
    }

    /**
     * Sample one moment. Returns a [Problem] the first time its threshold is crossed during a
     * continuous bad stretch (see class doc for re-arming), otherwise null.
     *
     * @param nowMillis monotonic milliseconds (only differences between two calls matter)
     * @param framesRun the count of frames run
     * @param framesShown the count of frames actually shown
     * @param flat the current picture's single colour as a `0xAARRGGBB` [Int]; null if it is
     *   unknown or not a single colour, in which case the flat check starts over.
     */
    fun sample(nowMillis: Long, framesRun: Long, framesShown: Long, flat: Int?): Problem? {
        // The first sample only sets the baseline; nothing can fire until a later call gives
        // counts to compare.
        if (lastRan < 0L) {
            lastRan = framesRun
            lastShown = framesShown
            shownSince = nowMillis
            if (flat != null) { flatSince = nowMillis; flatColor = flat }
            return null
        }
        // Counts that did not grow, including a counter that went backwards, mean frames are not
        // running.
        val executing = framesRun > lastRan
        lastRan = framesRun
        // A pause restarts the not-shown clock, so a paused picture is never reported as not
        // shown.
        if (framesShown != lastShown || !executing) {
            lastShown = framesShown
            shownSince = nowMillis
            notShownFired = false
        }

        val flatNow = flat != null && flat == flatColor && executing
        if (flatNow) {
            if (flatSince < 0L) flatSince = nowMillis
        } else {
            // A new colour restarts the clock, and no colour or a pause stops it, but only a null
            // colour re-arms FLAT: a second flat stretch in another colour is not reported.
            flatSince = if (flat != null && executing) nowMillis else -1L
            flatColor = flat ?: 0
            if (flat == null) flatFired = false
        }

        // NOT_SHOWN wins when both cross on the same sample; FLAT then fires on the next sample if
        // the picture is still flat, as flatFired is still false.
        if (!notShownFired && executing && nowMillis - shownSince >= stuckMillis) {
            notShownFired = true
            return Problem.NOT_SHOWN
        }
        if (!flatFired && flatSince >= 0L && nowMillis - flatSince >= flatMillis) {
            flatFired = true
            lastFlatColor = flatColor
            return Problem.FLAT
        }
        return null
    }

    companion object {
        /** Default time frames may run without a new one being shown before `NOT_SHOWN`. */
        const val STUCK_MILLIS = 5_000L
        /** Default time on one colour before `FLAT`. */
        const val FLAT_MILLIS = 15_000L

        /**
         * The single colour of a 4-bytes-per-pixel frame as a `0xAARRGGBB` [Int], judged from the
         * centres of a `grid`×`grid` grid of cells. The first three bytes of each pixel are taken
         * as red, green and blue; the fourth is ignored. Returns null if the samples differ, the
         * buffer is smaller than `width * height * 4` bytes, or the frame is empty.
         */
        fun flatColor(pixels: ByteArray, width: Int, height: Int, grid: Int = 8): Int? {
            if (pixels.size < width * height * 4) return null
            return flatColor(width, height, grid) { index -> pixels[index] }
        }

        /** Same as above, reading the frame's bytes through [byteAt]. */
        fun flatColor(width: Int, height: Int, grid: Int = 8, byteAt: (Int) -> Byte): Int? {
            if (width <= 0 || height <= 0) return null
            var first = 0
            var seen = false
            for (gy in 0 until grid) {
                // Cell centres: grid 8 and height 1080 give rows 67 (1080/16) through 1012
                // (15·1080/16), always inside the frame.
                val y = (gy * 2 + 1) * height / (grid * 2)
                for (gx in 0 until grid) {
                    val x = (gx * 2 + 1) * width / (grid * 2)
                    val i = (y * width + x) * 4
                    val a = byteAt(i).toInt()      and 0xff
                    val b = byteAt(i + 1).toInt() and 0xff
                    val c = byteAt(i + 2).toInt() and 0xff
                    val px = (a shl 16) or (b shl 8) or c  // 0xRRGGBB
                    if (!seen) { first = px; seen = true } else if (px != first) return null
                }
            }
            // Alpha is forced opaque: bytes 10, 20, 30 give 0xFF0A141E. seen stays false only when
            // grid is 0 or less.
            return if (seen) (0xff000000.toInt() or first) else null
        }
    }
}
