package com.garromex.app.diag

/**
 * Tiny hand-rolled JSON object builder used by the bug-report serializers.
 */
object Json {
    /**
     * Fields are emitted in the given order. Duplicate keys are not merged.
     */
    fun obj(vararg fields: Pair<String, Any?>): String =
        fields.joinToString(",", "{", "}") { (k, v) -> string(k) + ":" + value(v) }

    /**
     * Raw text is spliced in unchecked, so callers must pass valid JSON.
     */
    fun value(v: Any?): String = when (v) {
        null -> "null"
        is Raw -> v.text
        is Boolean, is Int, is Long -> v.toString()
        // JSON has no NaN/Infinity; emitting them bare makes strict parsers
        // reject the whole report, so they serialize as null.
        is Float -> if (v.isFinite()) v.toString() else "null"
        is Double -> if (v.isFinite()) v.toString() else "null"
        else -> string(v.toString())
    }

    fun string(s: String): String {
        val sb = StringBuilder(s.length + 2).append('"')
        for (c in s) {
            when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c.code < 0x20 -> sb.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                else -> sb.append(c)
            }
        }
        return sb.append('"').toString()
    }

    /** Pre-serialized JSON fragment (nested object/array) spliced in verbatim. */
    class Raw(val text: String)
}
