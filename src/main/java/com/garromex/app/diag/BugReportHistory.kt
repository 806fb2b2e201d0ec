package com.garromex.app.diag

import com.garromex.app.companion.data.mkdirs
import com.garromex.app.companion.data.readLines
import com.garromex.app.companion.data.writeText

import okio.Path

/**
 * The local list of sent report codes, kept as tab-separated lines: one line per
 * send, newest last, capped at [MAX_ENTRIES].
 */
object BugReportHistory {
    /** How many entries are kept. */
    const val MAX_ENTRIES = 20

    /**
     * Parses the stored lines, newest first. A line without a well-formed code is
     * skipped; missing fields after the code fall back to defaults.
     */
    fun parse(lines: List<String>): List<BugReportPast> = lines.mapNotNull { line ->
        val fields = line.split('\t')
        // normalize also accepts lowercase or unprefixed stored codes.
        val code = fields.getOrNull(0)?.let(BugReportCode::normalize) ?: return@mapNotNull null
        BugReportPast(
            code,
            fields.getOrNull(1)?.toLongOrNull() ?: 0,
            BugKind.of(fields.getOrNull(2)),
            fields.getOrNull(3).orEmpty(),
        )
    }.reversed()

    /** The updated file text: the new row last, the oldest rows dropped from the front. */
    fun formatAppend(
        existingLines: List<String>,
        past: BugReportPast,
        maxEntries: Int = MAX_ENTRIES,
    ): String {
        val keep = existingLines
            .filter { it.isNotEmpty() }
            .takeLast((maxEntries - 1).coerceAtLeast(0))
        val row = buildString {
            append(past.code)
            append('\t')
            append(past.at)
            append('\t')
            append(past.kind.id)
            append('\t')
            // A game name cannot be allowed to corrupt the row it lives in.
            append(past.game.replace('\t', ' ').replace('\n', ' ').replace('\r', ' '))
        }
        // The text ends with a newline; empty lines read back are dropped by the filter above.
        return (keep + row).joinToString(separator = "\n", postfix = "\n")
    }

    /** The saved history, newest first. A missing or unreadable file is simply empty. */
    fun read(file: Path): List<BugReportPast> =
        runCatching { parse(file.readLines()) }.getOrDefault(emptyList())

    /**
     * Records one send. An unreadable file counts as empty; a failure to write is
     * returned rather than thrown.
     */
    fun remember(file: Path, past: BugReportPast): Result<Unit> = runCatching {
        file.parent?.let { it.mkdirs() }
        // If reading fails, the file is rewritten with the new row alone.
        val existing = runCatching { file.readLines() }.getOrDefault(emptyList())
        file.writeText(formatAppend(existing, past))
    }
}
