package com.garromex.app.companion.data

/**
 * One native-default NDS port base. It holds only structure: which config keys carry the save,
 * system and battle values, and which keys must all be set for the port to count as catchable.
 */
data class NdsPortBase(
    val id: String,
    val native: Int,
    val kinds: List<GameKind>,
    val words: List<NdsPortWord>,
    val save: String,
    val system: String,
    val battle: String?,
    val followedBy: List<String>,
) {
    /** Bind this base to a config dump, yielding its descriptor; missing keys read as 0. */
    fun port(code: String, revision: Int, kind: GameKind, title: String, sha1: String, w: Map<String, Long>): NdsPort {
        // A null battle key reads as 0. The final flag is true only when every followedBy key is
        // present and nonzero, and an empty followedBy list makes it true.
        return NdsPort(
            code,
            revision,
            kind,
            title,
            sha1,
            w[save] ?: 0L,
            w[system] ?: 0L,
            battle?.let { w[it] } ?: 0L,
            followedBy.all { (w[it] ?: 0L) != 0L },
        )
    }

    /** This base's word values read out of a config, in [words] order; missing keys read as 0. */
    fun nativeWords(w: Map<String, Long>): IntArray = IntArray(words.size) { (w[words[it].name] ?: 0L).toInt() }

    companion object {
        /**
         * This is a linear scan, so with duplicate ids the earliest entry in NDS_PORT_BASES wins.
         * An unknown id gives null.
         */
        fun byId(id: String): NdsPortBase? = NDS_PORT_BASES.firstOrNull { it.id == id }
    }
}
