package com.garromex.app.cheats

/**
 * Code-entry normalisation for the cheat screen: turn whatever was pasted (one code per line, or
 * a flat blob such as "0211D71C 160B" or a bare hex run) into one code per entry.
 */
object CheatCodes {

    /** Normalise [raw] into one code per entry. */
    fun normalize(raw: String): List<String> {
        val out = ArrayList<String>()
        // Each input line is paired on its own, so a code never joins across lines.
        raw.lines().forEach { line ->
            val toks = line.split(Regex("[\\s+]+")).filter { it.isNotEmpty() }
            if (toks.isEmpty()) return@forEach
            // A line holding a token that is neither hex nor contains ':' is passed through whole.
            if (toks.any { ':' !in it && !CheatFiles.isHex(it) }) { out.add(line.trim()); return@forEach }
            out.addAll(pair(toks))
        }
        return out
    }

    /** Pair up the tokens: a token with ':' passes through; a 12- or 16-char token is split after
     *  8 characters; an 8-char token followed by a 4- or 8-char hex token is joined with it; any
     *  other token passes through as is. Everything is upper-cased. */
    private fun pair(toks: List<String>): List<String> {
        val out = ArrayList<String>()
        var k = 0
        while (k < toks.size) {
            val t = toks[k]
            val next = toks.getOrNull(k + 1)
            when {
                ':' in t -> out.add(t.uppercase())
                // E.g. "0211D71C160B" becomes "0211D71C 160B".
                t.length == 12 || t.length == 16 -> out.add("${t.take(8)} ${t.drop(8)}".uppercase())
                // The extra k++ consumes the partner, so three 8-char tokens give one pair plus a
                // lone third token.
                t.length == 8 && next != null && CheatFiles.isHex(next) &&
                        (next.length == 4 || next.length == 8) -> { out.add("$t $next".uppercase()); k++ }
                else -> out.add(t.uppercase())
            }
            k++
        }
        return out
    }
}
