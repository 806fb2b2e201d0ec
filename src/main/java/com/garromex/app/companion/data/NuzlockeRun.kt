/*
 * Holds a run's encounters, caught mons and rules as immutable lists, and turns them into
 * line-based, tab-separated text whose first line is a version tag; decode rebuilds a run from
 * that text. Lookups scan the lists and return the first match, so duplicate areas or
 * personalities resolve to the earliest entry.
 */
package com.garromex.app.companion.data

/**
 * A Nuzlocke run: a per-area encounter log, the caught Pokémon with their deaths, and the rules.
 * Stored as tab-separated text via [encode] / [decode].
 */
data class NuzlockeRun(
    val encounters: List<NuzlockeEncounter> = emptyList(), val mons: List<NuzlockeMon> = emptyList(),
    val rules: NuzlockeRules = NuzlockeRules(),
) {
    fun encounterAt(area: Int): NuzlockeEncounter? = encounters.firstOrNull { it.area == area }
    /**
     * A personality of 0 never matches, even if a stored mon has personality 0.
     */
    fun monOf(personality: Long): NuzlockeMon? = if (personality == 0L) null else mons.firstOrNull { it.personality == personality }
    /**
     * An unknown personality counts as alive, since a null lookup is not equal to true.
     */
    fun isDead(personality: Long): Boolean = monOf(personality)?.dead == true
    val alive: List<NuzlockeMon> get() = mons.filter { !it.dead }
    val dead: List<NuzlockeMon> get() = mons.filter { it.dead }

    fun encode(): String {
        val sb = StringBuilder("v1\n")
        sb.append("rules\t${rules.dupes.bit}\t${rules.warnings.bit}\n")
        // Outcomes are written by enum name, which decode parses back with valueOf.
        for (e in encounters) sb.append("enc\t${e.area}\t${e.species}\t${e.outcome.name}\t${clean(e.areaName)}\n")
        for (m in mons) {
            // Field order must match the indices decode reads: personality, species, level, dead,
            // diedLevel, name, area name, died-in.
            sb.append("mon\t${m.personality}\t${m.species}\t${m.level}\t${m.dead.bit}\t${m.diedLevel}\t")
            sb.append("${clean(m.name)}\t${clean(m.areaName)}\t${clean(m.diedIn)}\n")
        }
        return sb.toString()
    }

    companion object {
        private val Boolean.bit: String get() = if (this) "1" else "0"

        // Tabs and newlines are field/record separators, so they can't appear inside a value
        private fun clean(s: String): String = s.replace('\t', ' ').replace('\n', ' ')

        fun decode(text: String?): NuzlockeRun {
            // Null, empty or whitespace-only text yields a default run.
            if (text.isNullOrBlank()) return NuzlockeRun()
            var rules = NuzlockeRules(); val encounters = ArrayList<NuzlockeEncounter>(); val mons = ArrayList<NuzlockeMon>()
            // The "v1" header and blank lines match no branch and are ignored.
            for (line in text.lines()) {
                val f = line.split('\t')
                // A malformed line (too few fields, bad number, unknown outcome name) throws and
                // is skipped, so the rest still loads. A later "rules" line replaces an earlier
                // one, and an encounter stored as NOW is read back as MISSED.
                try { when (f[0]) {
                    "rules" -> rules = NuzlockeRules(dupes = f[1] == "1", warnings = f[2] == "1")
                    "enc"   -> { var out = NuzlockeOutcome.valueOf(f[3]); if (out == NuzlockeOutcome.NOW) out = NuzlockeOutcome.MISSED; encounters += NuzlockeEncounter(f[1].toInt(), f.getOrElse(4) { "" }, f[2].toInt(), out) }
                    "mon"   -> mons += NuzlockeMon(f[1].toLong(), f[2].toInt(), f[6], f[3].toInt(), f.getOrElse(7) { "" }, f[4] == "1", f.getOrElse(8) { "" }, f[5].toInt())
                } } catch (_: Throwable) { }
            }
            return NuzlockeRun(encounters, mons, rules)
        }
    }
}
