package com.garromex.app.diag

/**
 * Which settings go in a bug report.
 *
 * A setting is exported when the caller marks its key exportable and it is not playback state
 * (see [NOISY_PREFS]).
 */
object BugReportSettings {

    /**
     * Keys that are left out of the export.
     */
    val NOISY_PREFS: Set<String> = setOf(
        "play_millis",
        "recent_roms",
        "recent",
        "resume",
        "rom_last_played",
    )

    /** Turn a value into text, trimming it to 160 characters plus a length note. */
    fun clip(v: Any?): String {
        // A null value is exported as the text "null".
        val s = v?.toString() ?: "null"
        // Values of exactly 160 characters are kept whole. A 200-character value becomes its first
        // 160 characters plus "... (200 chars)".
        return if (s.length <= 160) s
        else s.take(160) + "... (${s.length} chars)"
    }

    /**
     * Every exportable, non-noisy setting as a key to clipped value pair, sorted by key.
     *
     * [exportable] is the caller's gate: only keys it returns `true` for are included.
     */
    fun rows(allPrefs: Map<String, Any?>, exportable: (key: String) -> Boolean): List<Pair<String, String>> =
        allPrefs.entries.filter { (k, _) -> exportable(k) && k !in NOISY_PREFS }
            .sortedBy { it.key }
            .map { (k, v) -> k to clip(v) }
}
