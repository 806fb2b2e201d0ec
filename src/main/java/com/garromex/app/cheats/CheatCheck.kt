package com.garromex.app.cheats

object CheatCheck {
    /**
     * [cheat] is null when rejected; [bad] holds the rejected lines, and is empty for a cheat with
     * no lines.
     */
    class Result(val cheat: Cheat?, val bad: List<String>)

    /** Validate [cheat] with the DS line check when [ds] is set, otherwise with the loaded parser. */
    fun check(cheat: Cheat, type: CheatType = CheatType.AUTO, ds: Boolean): Result =
        if (!ds) check(cheat, type) else checkDs(cheat)

    /**
     * DS cheats don't go through a parser. Each line must be exactly `HHHHHHHH HHHHHHHH`.
     * Lines that don't match are reported as bad; the cheat is kept only if every line matches.
     */
    fun checkDs(cheat: Cheat): Result {
        if (cheat.lines.isEmpty()) return Result(null, emptyList())
        val bad = cheat.lines.filter { !DS_LINE.matches(it) }
        val valid = if (bad.isEmpty()) cheat else null
        /**
         * A kept DS cheat never carries a directive, so it is cleared on the copy.
         */
        return Result(valid?.copy(directive = ""), bad)
    }

    fun check(cheat: Cheat, type: CheatType = CheatType.AUTO): Result {
        if (cheat.lines.isEmpty()) return Result(null, emptyList())
        val p = CheatParser.current ?: return Result(null, cheat.lines)
        // Ask the parser for a verdict on the whole cheat (all its lines, joined). It returns the
        // directive, then a newline, then the per-line validity as a 0/1 string.
        val code = p.check(cheat.lines.joinToString("\n"), type.native, cheat.directive) ?: return Result(null, cheat.lines)
        val directive = code.substringBefore('\n')
        // With no newline the verdict is empty and every line counts as bad.
        val verdict = code.substringAfter('\n', "")
        // A verdict shorter than the line list, e.g. "10" for three lines, leaves the extra lines
        // bad.
        val valid = cheat.lines.filterIndexed { i, _ -> verdict.getOrNull(i) == '1' }
        val bad = cheat.lines.filterIndexed { i, _ -> verdict.getOrNull(i) != '1' }
        // The cheat is kept only when every line is valid.
        val ok = valid.isNotEmpty() && bad.isEmpty()
        val trimmed = if (ok) cheat.copy(lines = valid, directive = directive) else null
        return Result(trimmed, bad)
    }

    // A DS cheat line is 8 hex digits, a space, then 8 hex digits.
    private val DS_LINE = Regex("^[0-9A-F]{8} [0-9A-F]{8}$")
}
