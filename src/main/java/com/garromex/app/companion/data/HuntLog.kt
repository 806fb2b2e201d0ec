package com.garromex.app.companion.data

/** The hunt log: the running hunts plus every past one, stored as a
 *  compact text form. */
data class HuntLog(val hunts: List<Hunt> = emptyList()) {

    val active: Hunt? get() = hunts.firstOrNull { it.status == HuntStatus.ACTIVE }

    /** Inserts or replaces [h]. A newly active hunt puts any running one on
     *  hold (only one hunt runs at a time). */
    fun with(h: Hunt): HuntLog {
        // Every entry with h's id is dropped; if h is active, any running hunt goes on hold.
        val rest = hunts.filter { it.id != h.id }
            .map { if (h.status == HuntStatus.ACTIVE && it.status == HuntStatus.ACTIVE) it.copy(status = HuntStatus.ON_HOLD) else it }
        // Index from the old list: removing h leaves earlier hunts in place, so inserting at i
        // restores its position.
        val i = hunts.indexOfFirst { it.id == h.id }
        // A fresh hunt leads the log; editing an old one keeps its place, so
        // the list only reorders when the log grows.
        return HuntLog(if (i < 0) listOf(h) + rest else rest.toMutableList().apply { add(i, h) })
    }

    fun without(id: Long): HuntLog = HuntLog(hunts.filter { it.id != id })

    fun encode(): String = buildString {
        // The version line matches no record tag, so decode skips it.
        append("v1\n")
        // Each hunt line is followed by its phase and found lines; decode attaches those to the
        // last hunt read.
        hunts.forEach { h ->
            append("hunt\t${h.id}\t${h.method.name}\t${h.target}\t${clean(h.targetName)}\t${h.count}\t${h.odds}\t")
            append("${h.playMillis}\t${h.status.name}\t${h.ended}\t${h.step}\n")
            h.phases.forEach { append("phase\t${shiny(it)}\n") }
            h.found?.let { append("found\t${shiny(it)}\n") }
        }
    }

    companion object {
        const val MAX_HUNTS = 200

        // Names are typed text: keep the one-record-per-line format intact.
        private fun clean(s: String) = s.replace('\t', ' ').replace('\n', ' ')

        private fun shiny(s: HuntShiny) =
            "${s.species}\t${clean(s.name)}\t${s.count}\t${s.at}"

        private fun shinyOf(f: List<String>) =
            HuntShiny(f[1].toInt(), f[2], f[3].toInt(), f[4].toLong())

        /** Unknown lines are skipped, and extra fields are ignored. Only the
         *  first hunt marked active stays active; any later one is put on
         *  hold. */
        fun decode(text: String?): HuntLog {
            if (text.isNullOrBlank()) return HuntLog()
            var out = mutableListOf<Hunt>()
            // Set while the last hunt line failed, so its phase and found lines are dropped too.
            var skip = false
            for (line in text.lines()) {
                // Split keeps empty fields, so each value stays at its fixed index.
                val f = line.split('\t')
                // A short or malformed line throws here, as does a phase or found line before any
                // hunt; only that line is lost, plus the phase and found lines of a lost hunt.
                try { when (f[0]) {
                    "hunt" -> out.add(
                        Hunt(
                            id = f[1].toLong(),
                            method = HuntMethod.valueOf(f[2]),
                            target = f[3].toInt(),
                            targetName = f[4],
                            count = f[5].toInt().coerceAtLeast(0),
                            odds = f[6].toInt().coerceAtLeast(0),
                            playMillis = f[7].toLong().coerceAtLeast(0),
                            status = HuntStatus.valueOf(f[8]),
                            ended = f[9].toLong(),
                            step = f.getOrNull(10)?.toIntOrNull()?.takeIf { it in HuntOdds.STEPS } ?: 1,
                        )
                    ).also { skip = false }
                    "phase" -> if (!skip) out[out.lastIndex] = out.last().let { it.copy(phases = it.phases + shinyOf(f)) }
                    "found" -> if (!skip) out[out.lastIndex].copy(found = shinyOf(f)).also { out[out.lastIndex] = it }
                    else -> {}   // unknown record
                } } catch (e: Throwable) { if (f[0] == "hunt") skip = true }   // one bad line must not cost the whole log
            }
            // The first active hunt in file order wins, matching what active returns.
            var activeSeen = false
            return HuntLog(out.map {
                if (it.status != HuntStatus.ACTIVE) it
                else if (activeSeen) it.copy(status = HuntStatus.ON_HOLD)
                else { activeSeen = true; it }
            })
        }
    }
}
