package com.garromex.app.achievements

// Gates achievement progress popups.
//
// `offer` never shows a popup directly for a parsable progress value: it is
// held instead, unless its fraction does not exceed the settled fraction of
// that achievement or was already shown. A later offer for the same id
// replaces the held popup but keeps the frame the hold started at.
//
// `listed` feeds in the current progress list. It updates the settled
// fractions and releases held popups once HOLD_FRAMES frames have passed,
// provided the listed fraction still reaches the held one and that fraction
// has not been shown before. Held popups for ids missing from the list are
// dropped.
class ProgressGate<T : Any> {
    private val lock = Any()
    private val settled = HashMap<Int, Double>()
    private val lastListed = HashMap<Int, Double>()
    private val shown = HashMap<Int, MutableSet<Double>>()
    private val held = HashMap<Int, Held<T>>()
    private var baseline = true

    private class Held<T>(val fraction: Double, val frame: Long, val popup: T)

    fun reset() = synchronized(lock) {
        settled.clear()
        lastListed.clear()
        shown.clear()
        held.clear()
        baseline = true
    }
    val waiting: Boolean get() = synchronized(lock) { held.isNotEmpty() }

    // Returns the popup unchanged when the text carries no progress, otherwise null.
    fun offer(id: Int, progress: String, frame: Long, popup: T): T? = synchronized(lock) {
        val fraction = progressFraction(progress) ?: return popup
        // The -1.0 default means that, with nothing settled yet, any fraction above -1.0 is held.
        if (fraction <= (settled[id] ?: -1.0) || fraction in shown[id].orEmpty()) {
            held.remove(id)   // not above the settled fraction, or already shown
            return null
        }
        // Keep the frame the hold started at, so repeated updates replace the
        // popup without restarting the wait.
        held[id] = Held(fraction, held[id]?.frame ?: frame, popup)
        return null
    }

    // Returns the held popups whose hold-off has expired and whose fraction is
    // still reached by the listed progress.
    fun listed(list: List<Pair<Int, String>>, frame: Long): List<T> = synchronized(lock) {
        val ready = mutableListOf<T>()
        val current = HashSet<Int>()
        for ((id, text) in list) {
            val fraction = progressFraction(text) ?: continue
            current += id
            val previous = settled[id]
            val previousListed = lastListed[id]

            // A fraction becomes settled on the first listing after a reset, when
            // it is listed twice in a row, or when it drops below the settled value
            // after the previous listing was already below it.
            if (baseline || previousListed == fraction ||
                (previous != null && previousListed != null &&
                    fraction < previous && previousListed < previous)
            ) {
                // For example, with 0.5 settled, listing 0.3 twice settles 0.3. Listing 0.4 and
                // then 0.3 also settles 0.3.
                settled[id] = fraction
            }
            lastListed[id] = fraction

            val hold = held[id] ?: continue
            // For example, a hold started at frame 100 is first released at frame 130.
            if (frame - hold.frame < HOLD_FRAMES) continue  // hold-off in effect
            // The hold is removed even when the check below fails, so a popup whose fraction was
            // not reached is dropped, not retried.
            held.remove(id)
            // add returns false for a repeat, so each fraction of an id is released at most once
            // until reset.
            if (fraction >= hold.fraction &&
                shown.getOrPut(id) { HashSet() }.add(hold.fraction)
            ) ready += hold.popup
        }
        // Drop held popups for achievements no longer in the list.
        for (stale in held.keys.filter { it !in current }) held.remove(stale)
        // Only the first listing after construction or reset settles every fraction outright.
        baseline = false
        ready
    }

    // Frames a popup is held after its PROGRESS_UPDATE.
    companion object { const val HOLD_FRAMES = 30L }
}
