package com.garromex.app.diag

/**
 * The number a report leaves with the player, such as `PD-7K2QF9`: six characters
 * from a 32-symbol set without 0, O, 1 or I.
 */
object BugReportCode {
    /** The 32-symbol alphabet (no 0/O/1/I). */
    const val ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

    /** `PD-` plus 6 symbols from [ALPHABET]. */
    private val FORMAT = Regex("PD-[$ALPHABET]{6}")

    /** True for a well-formed code, `PD-` prefix and all. */
    fun isValid(code: String): Boolean = FORMAT.matches(code)

    /**
     * Tidies something a player typed toward a valid code: case and spacing forgiven,
     * lost prefix restored. Null when even that cannot make it valid.
     */
    fun normalize(text: String): String? {
        // Dashes are dropped too, so " pd-7k2 qf9" becomes "PD7K2QF9"; one leading PD on a key longer
        // than six characters is then stripped and "PD-" re-added, giving "PD-7K2QF9".
        val key = text.trim().uppercase().replace(" ", "").replace("-", "")
        val code = "PD-" + if (key.length > 6) key.removePrefix("PD") else key
        return code.takeIf { isValid(it) }
    }
}
