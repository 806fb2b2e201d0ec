package com.garromex.app.diag

/**
 * Reading the upload server's answer.
 *
 * The only accepted HTTP outcome is a successful response carrying a valid [BugReportCode].
 * 429 is a terminal answer. 404/405 are treated as temporary. Other 4xxs are permanent
 * rejections and are not retried.
 */
object BugReportUpload {

    /**
     * Interpret one upload response.
     *
     * A 2xx answer is accepted only when `code` is a valid issue code
     * (see [BugReportCode.normalize]); otherwise it counts as a permanent failure.
     */
    fun parseResponse(status: Int, body: String): BugReportSendResult = when {
        // A 2xx answer without a valid code is Refused, so flush drops the report instead of
        // retrying it.
        status in 200..299 -> {
            val code = extractJsonString(body, "code")?.let { BugReportCode.normalize(it) }
            if (code != null) BugReportSendResult.Done(code)
            else BugReportSendResult.Refused("unexpected answer")
        }
        // Refused means flush deletes the report, so it is never sent again.
        status == 429 -> BugReportSendResult.Refused("rate_limited")
        // Treated as temporary; the report stays queued.
        status == 404 || status == 405 -> BugReportSendResult.Queued("HTTP $status")
        // Any other 4xx is a rejection that will not become acceptable on retry.
        status in 400..499 ->
            BugReportSendResult.Refused(extractJsonString(body, "error")?.ifEmpty { null } ?: "HTTP $status")
        // Anything else means "try again later".
        else -> BugReportSendResult.Queued("HTTP $status")
    }

    /**
     * Minimal JSON string extractor for `{ "key": "<value>" }`. Handles the `\"`, `\\`, `\/`,
     * `\n`, `\r`, `\t` and `\uXXXX` escapes.
     */
    internal fun extractJsonString(json: String, key: String): String? {
        // The quoted key can also appear inside a value. The colon check below skips those matches
        // and searches again from the next character.
        val marker = "\"$key\""
        var from = 0
        while (from < json.length) {
            val at = json.indexOf(marker, from)
            if (at < 0) return null
            var i = at + marker.length
            while (i < json.length && json[i].isWhitespace()) i++
            if (i >= json.length || json[i] != ':') { from = at + 1; continue }
            // After the colon the value must be a string. A number, null, object or array makes
            // the result null.
            i++
            while (i < json.length && json[i].isWhitespace()) i++
            if (i >= json.length || json[i] != '"') return null
            i++
            val sb = StringBuilder()
            while (i < json.length) {
                val ch = json[i++]
                if (ch == '"') return sb.toString()
                if (ch != '\\') { sb.append(ch); continue }
                // A backslash at the very end of the input gives null.
                if (i >= json.length) return null
                when (val esc = json[i++]) {
                    'n' -> sb.append('\n')
                    'r' -> sb.append('\r')
                    't' -> sb.append('\t')
                    'u' -> {
                        // \uXXXX: read 4 hex digits and append the code unit.
                        if (i + 4 > json.length) return null
                        val cp = json.substring(i, i + 4).toIntOrNull(16) ?: return null
                        sb.append(cp.toChar()); i += 4
                    }
                    '"', '\\', '/' -> sb.append(esc)
                    else -> sb.append(esc)
                }
            }
            // A string with no closing quote gives null.
            return null
        }
        return null
    }
}
