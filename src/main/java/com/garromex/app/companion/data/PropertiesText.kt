/*
 * Reads and writes string key/value text in the Properties line format. parse splits on any line
 * ending, skips blank and comment lines, joins continued lines, splits the key from the value at
 * the first unescaped separator, and unescapes both. format writes one key=value line per entry
 * through the escape helpers. Both keep insertion order in their map or output.
 */
package com.garromex.app.companion.data

import java.util.LinkedHashMap

/** A subset of the java.util.Properties text format, [String] to [String]: [parse] reads
 *  key/value lines, [format] writes them after an optional comment header. */
object PropertiesText {
    fun parse(text: String): LinkedHashMap<String, String> {
        val out = LinkedHashMap<String, String>()
        // "\r\n" comes first, so a CRLF pair counts as one break rather than two.
        val lines = text.split("\r\n", "\n", "\r")
        var li = 0
        while (li < lines.size) {
            var line = lines[li++].trimStart(' ', '\t', '\u000C')
            if (line.isEmpty() || line[0] == '#' || line[0] == '!') continue
            // A line that ends continued swallows the next one with its leading whitespace
            // trimmed: "a=1\" then "  2" becomes "a=12".
            while (endsContinued(line) && li < lines.size)
                line = line.dropLast(1) + lines[li++].trimStart(' ', '\t', '\u000C')
            // A continuation backslash on the final line has no line to join, so it is dropped.
            if (endsContinued(line)) line = line.dropLast(1)

            // The key ends at the first unescaped '=', ':' or whitespace; a backslash skips the
            // next character, so "a\=b=c" gives key "a=b".
            var key = 0
            while (key < line.length) {
                val c = line[key]
                if (c == '=' || c == ':' || c == ' ' || c == '\t' || c == '\u000C') break
                if (c == '\\') key++
                key++
            }
            // Skipping after a trailing backslash can push key past the end, so it is clamped.
            val k = unescape(line.substring(0, minOf(key, line.length)))
            var valStart = minOf(key, line.length)
            while (valStart < line.length && (line[valStart] == ' ' || line[valStart] == '\t' ||
                        line[valStart] == '\u000C')) valStart++
            if (valStart < line.length && (line[valStart] == '=' || line[valStart] == ':')) {
                valStart++
            }
            var vs = valStart
            while (vs < line.length && (line[vs] == ' ' || line[vs] == '\t' || line[vs] == '\u000C'))
                vs++
            out.remove(k) // a repeated key moves to the end with its latest value
            out[k] = unescape(line.substring(vs))
        }
        return out
    }

    fun format(entries: Map<String, String>, comment: String? = null): String = buildString {
        if (comment != null) append('#').append(escapeComment(comment)).append('\n')
        for ((k, v) in entries)
            append(escape(k, true)).append('=').append(escape(v, false)).append('\n')
    }

    /**
     * An odd run of trailing backslashes means the last one is unpaired; "\\" ends nothing.
     */
    private fun endsContinued(line: String): Boolean {
        var slashes = 0
        while (slashes < line.length && line[line.length - 1 - slashes] == '\\') slashes++
        return slashes % 2 == 1
    }

    private fun unescape(s: String): String {
        if ('\\' !in s) return s
        val sb = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i++]
            // A backslash at the very end of the string is dropped.
            if (c != '\\' || i >= s.length) {
                if (c != '\\') sb.append(c)
                continue
            }
            when (val n = s[i++]) {
                't' -> sb.append('\t')
                'r' -> sb.append('\r')
                'n' -> sb.append('\n')
                'f' -> sb.append('\u000C')
                'u' -> {
                    val hex = s.substring(i, minOf(i + 4, s.length))
                    require(hex.length == 4) { "malformed \\uxxxx" }
                    sb.append(hex.toInt(16).toChar())
                    i += 4
                }
                else -> sb.append(n) // unknown escapes lose their backslash
            }
        }
        return sb.toString()
    }

    private fun escape(s: String, key: Boolean): String {
        val sb = StringBuilder()
        s.forEachIndexed { i, c ->
            when {
                // Keys escape every space so it does not end the key; values only need a leading
                // one, since parse trims value whitespace.
                c == ' ' && (i == 0 || key) -> sb.append("\\ ")
                c == '\\' -> sb.append("\\\\")
                c == '\t' || c == '\n' || c == '\r' || c == '\u000C' -> sb.append("")
                c == '=' || c == ':' || c == '#' || c == '!' -> sb.append('\\').append(c)
                c in ' '..'~' -> sb.append(c)
                else -> sb.append("").append(c.code.toString(16).uppercase().padStart(4, '0'))
            }
        }
        return sb.toString()
    }

    private fun escapeComment(s: String): String = buildString {
        for (c in s) when {
            // Each line break starts a new '#' line, so a multi-line header is still read back as
            // comments.
            c == '\n' || c == '\r' -> append("\n#")
            c.code > 0x7E -> append("").append(c.code.toString(16).uppercase().padStart(4, '0'))
            else -> append(c)
        }
    }
}
