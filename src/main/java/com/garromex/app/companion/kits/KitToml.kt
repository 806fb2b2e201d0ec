/*
 * Turns a pack's TOML text into a KitTomlDoc by walking it line by line. A header line opens a new
 * KitTomlTable, and later key lines fill it; any other line that isn't blank or a comment is split
 * into a key, and a Reader reads exactly one value from the key's end. One current table is kept,
 * so each key lands in the most recently opened header, or in the root table "" before any header.
 * Limits on size, lines, tables, keys, nesting, array items and string length are checked as the
 * text is read, and the first breach throws KitError.
 */
package com.garromex.app.companion.kits

/**
 * One pack's TOML text to a [KitTomlDoc].
 *
 * Only `[table]` headers and `key = value` lines are read, with values that are strings, numbers, booleans,
 * arrays and inline tables.
 *
 * Nothing is built from the text, and nothing from it is executed; it is bounded, and a line that doesn't match
 * is an error rather than a best guess.
 */
object KitToml {

    fun parse(text: String): KitTomlDoc {
        // Text over 256 KiB (262,144 chars) is refused before any splitting, so the later caps
        // only ever see bounded input.
        if (text.length > 256 * 1024) throw KitError("")
        val lines = text.split(*charArrayOf())
        if (lines.size > 6_000) throw KitError("The kit's file has too many lines")
        val tables = LinkedHashMap<String, KitTomlTable>()
        var current = KitTomlTable("", 0)
        tables[""] = current

        for ((zero, raw) in lines.withIndex()) {
            // withIndex counts from zero, and number is the 1-based line that every error message
            // reports.
            val number = zero + 1
            val line = raw.trimEnd(*charArrayOf()).trim()
            // The cap is checked after trimming, so leading and trailing whitespace doesn't count
            // toward the 4,000 chars.
            if (line.length > 4_000) throw KitError("Line $number is too long")
            if (line.isEmpty() || line.startsWith("#")) continue
            val header = HEADER.matchEntire(line)
            if (header != null) {
                val name = header.groupValues[1]
                if (name.split(*charArrayOf()).any { it.isEmpty() }) {
                    throw KitError("Line $number: [$name] isn't a table name")
                }
                if (tables.containsKey(name)) throw KitError("Line $number: [$name] is opened twice")
                // The root table already counts toward the 64, so at most 63 headers can be
                // opened.
                if (tables.size >= 64) throw KitError("The kit has too many tables")
                current = KitTomlTable(name, number)
                tables[name] = current
                continue
            }
            // matchAt at 0 anchors the key to the start of the line, and the Reader starts just
            // past the matched range.
            val key = KEY.matchAt(line, 0)
                ?: throw KitError("Line $number: can't read it (one `key = value` a line)")
            val name = key.groupValues[1]
            val reader = Reader(line, key.range.last + 1, number)
            // The top-level value is read at depth 0 and each array or inline table adds one;
            // value fails above 4, so nesting stays shallow.
            val value = reader.value(0)
            reader.skipWs()
            // anything left after one value, other than a comment, is an error
            if (reader.pos < line.length && line[reader.pos] != '#') {
                throw KitError("Line $number: something after the value")
            }
            // The duplicate check is per table, so the same key may be set once in each of several
            // tables.
            if (current.entries.containsKey(name)) {
                throw KitError("Line $number: `$name` is set twice")
            }
            // The size is checked before the key is added, so a table holds at most 400 keys.
            if (current.entries.size >= 400) throw KitError("Line $number: too many keys in one table")
            current.entries[name] = value
            current.lines[name] = number
        }
        return KitTomlDoc(tables)
    }

    /** One line's value reader; malformed input fails with a [KitError] naming the line.*/
    private class Reader(val s: String, var pos: Int, val line: Int) {
        /**
         * Returning Nothing lets callers use fail after ?: and in when branches without a fallback
         * value.
         */
        fun fail(what: String): Nothing = throw KitError("Line $line: $what")

        fun skipWs() {
            while (pos < s.length && (s[pos] == ' ' || s[pos] == '\t')) pos++
        }

        /**
         * Each branch leaves pos just past the value it read, and callers rely on that to look
         * next for a comma, a closing bracket or the line's end.
         */
        fun value(depth: Int): KitValue {
            if (depth > 4) fail("values nested too deep")
            skipWs()
            if (pos >= s.length) fail("a value is missing")
            return when (s[pos]) {
                '"' -> basic()
                '\'' -> {
                    // A single-quoted string has no escapes, so it ends at the next single quote
                    // and can't contain one.
                    val end = s.indexOf('\'', pos + 1)
                    if (end < 0) fail("a string isn't closed")
                    val v = s.substring(pos + 1, end)
                    pos = end + 1
                    KitValue.Str(checked(v))
                }
                '[' -> array(depth)
                '{' -> inline(depth)
                else -> {
                    // boolean, number or error
                    if (s.startsWith("true", pos) && !wordAt(pos + 4)) {
                        pos += 4
                        return KitValue.Bool(true)
                    }
                    if (s.startsWith("false", pos) && !wordAt(pos + 5)) {
                        pos += 5
                        return KitValue.Bool(false)
                    }
                    val match = NUMBER_RE.matchAt(s, pos)
                        ?: fail("can't read a value")
                    // word characters right after the number: can't read a value
                    pos = match.range.last + 1
                    // A number followed directly by a letter, digit or underscore is refused
                    // rather than split into two tokens.
                    if (wordAt(pos)) fail("can't read a value")
                    val raw = match.value
                    // Underscores are dropped only for conversion, so a raw of 1_000 is converted
                    // as 1000 while Num.raw keeps 1_000.
                    val cleaned = raw.replace("_", "")
                    // The sign is noted here and applied after the magnitude is parsed; a
                    // magnitude that doesn't fit a Long gives null and ends in fail.
                    val negative = cleaned.startsWith("-")
                    val body = cleaned.trimStart(*charArrayOf())
                    val magnitude = when {
                        body.startsWith("") -> body.substring(2).toLongOrNull(16)
                        else -> body.toLongOrNull()
                    } ?: fail("the number $raw")
                    KitValue.Num(if (negative) -magnitude else magnitude, raw)
                }
            }
        }

        private fun wordAt(i: Int): Boolean = i < s.length && (s[i].isLetterOrDigit() || s[i] == '_')

        /**
         * Each round reads one item and then needs a comma or the closing bracket; since ] is
         * tested first, a trailing comma before it is accepted. Items of different types may be
         * mixed.
         */
        private fun array(depth: Int): KitValue {
            pos++ // [
            val items = ArrayList<KitValue>()
            while (true) {
                skipWs()
                if (pos >= s.length) fail("an array isn't closed")
                if (s[pos] == ']') {
                    pos++
                    return KitValue.Arr(items)
                }
                items.add(value(depth + 1))
                // The count is checked after the add, so 4,096 items pass and the 4,097th fails.
                if (items.size > 4_096) fail("an array has too many items")
                skipWs()
                if (pos < s.length && s[pos] == ',') {
                    pos++
                    continue
                }
                // At the line's end this doesn't fail; the next round reports that the array isn't
                // closed.
                if (pos < s.length && s[pos] != ']') fail("expected , or ] in an array")
            }
        }

        /**
         * Works like array, except that each entry is a key matched at pos followed by its value;
         * a repeated key within one inline table fails.
         */
        private fun inline(depth: Int): KitValue {
            pos++ // {
            val entries = LinkedHashMap<String, KitValue>()
            while (true) {
                skipWs()
                if (pos >= s.length) fail("an inline table isn't closed")
                if (s[pos] == '}') {
                    pos++
                    return KitValue.Inline(entries)
                }
                val k = KEY.matchAt(s, pos) ?: fail("bad inline table")
                pos = k.range.last + 1
                val name = k.groupValues[1]
                if (entries.containsKey(name)) fail("`$name` is set twice")
                entries[name] = value(depth + 1)
                skipWs()
                if (pos < s.length && s[pos] == ',') {
                    pos++
                    continue
                }
                if (pos < s.length && s[pos] != '}') fail("expected , or } in an inline table")
            }
        }

        // a basic "" string with escapes \" \\ \n \t \uXXXX and not more
        private fun basic(): KitValue {
            pos++ // "
            val out = StringBuilder()
            while (true) {
                if (pos >= s.length) fail("a string isn't closed")
                when (val c = s[pos++]) {
                    '"' -> return KitValue.Str(checked(out.toString()))
                    '\\' -> {
                        if (pos >= s.length) fail("a string isn't closed")
                        when (val e = s[pos++]) {
                            '"' -> out.append('"')
                            '\\' -> out.append('\\')
                            'n' -> out.append('\n')
                            't' -> out.append('\t')
                            'u' -> {
                                if (pos + 4 > s.length) fail("a bad \\u escape")
                                val hex = s.substring(pos, pos + 4).toIntOrNull(16)
                                    ?: fail("a bad \\u escape")
                                // The whole decoded text passes through checked at the closing
                                // quote, so escaped chars get the same screening as literal ones.
                                out.append(hex.toChar())
                                pos += 4
                            }
                            else -> fail("the escape \\$e isn't allowed")
                        }
                    }
                    else -> out.append(c)
                }
            }
        }

        private fun checked(v: String): String {
            // For basic strings the 512-char cap is applied after escapes are decoded.
            if (v.length > 512) fail("a string is too long")
            for (c in v) {
                val code = c.code
                // && binds tighter than ||, so the tab exception applies only to the below-0x20
                // test. The other ranges cover DEL, C1 controls, zero-width and direction marks,
                // bidi embeddings and isolates, and the byte order mark.
                if (code < 0x20 && c != '\t' || code == 0x7F ||
                    code in 0x80..0x9F || code in 0x200B..0x200F || code in 0x202A..0x202E ||
                    code in 0x2066..0x2069 || code == 0xFEFF
                ) {
                    fail("a string holds a hidden character")
                }
            }
            return v
        }
    }

    private val HEADER = Regex("")
    private val KEY = Regex("")
    private val NUMBER_RE = Regex("")
}
