package com.garromex.app.diag

/**
 * Everything one report carries, as ordered pairs so the text reads top to bottom.
 */
data class BugReportContent(
    val app: String,
    val build: Int,
    val platform: String,
    val createdAt: String,
    val kind: BugKind,
    val note: String,
    val device: List<Pair<String, String>>,
    val game: List<Pair<String, String>>,
    val settings: List<Pair<String, String>>,
    val logs: List<String>,
    /** Extra titled sections, printed whole after the settings. */
    val extras: List<Pair<String, String>> = emptyList(),
) {
    /**
     * The human-readable report: header, the player's words, then labelled
     * sections and the logs.
     */
    fun text(): String = buildString {
        appendLine("GarroMex bug report")
        appendLine("app: $app (build $build, $platform)")
        appendLine("made: $createdAt")
        appendLine("what: ${kind.id}")
        // A blank note leaves out the whole section, heading included.
        if (note.isNotBlank()) {
            appendLine()
            appendLine("== The player's words")
            appendLine(note.trim().take(BugReport.MAX_NOTE_CHARS))
        }
        section("Device", device)
        // An empty game list still prints one row in the text; json() sends an empty object
        // instead.
        section("Game", game.ifEmpty { listOf("game" to "none open") })
        section("Settings", settings)
        for ((title, body) in extras) {
            appendLine()
            appendLine("== $title")
            appendLine(body.trimEnd())
        }
        appendLine()
        appendLine("== Logs")
        for (line in logs) appendLine(line)
    }

    private fun StringBuilder.section(title: String, rows: List<Pair<String, String>>) {
        // maxOf throws on an empty list, so this return must come first; an empty section loses
        // its heading too.
        if (rows.isEmpty()) return
        appendLine()
        appendLine("== $title")
        // Keys are padded to the longest one, but never wider than 28 columns.
        val width = rows.maxOf { it.first.length }.coerceAtMost(28)
        for ((key, value) in rows) {
            // Keys longer than 28 are not cut; their value just starts later. With keys "os" and
            // "model" the width is 5: "os" plus three spaces, then the two-space gap.
            appendLine("${key.padEnd(width)}  $value")
        }
    }

    /**
     * The report as JSON; the sections are embedded as raw objects built by [Json.obj].
     */
    fun json(): String = Json.obj(
        "v" to 1,
        "app" to app,
        "build" to build,
        "platform" to platform,
        "createdAt" to createdAt,
        "kind" to kind.id,
        "note" to note.trim().take(BugReport.MAX_NOTE_CHARS),
        "device" to Json.Raw(Json.obj(*device.toTypedArray())),
        "game" to Json.Raw(Json.obj(*game.toTypedArray())),
        "settings" to Json.Raw(Json.obj(*settings.toTypedArray())),
        "logs" to Json.Raw(logs.joinToString(prefix = "[", postfix = "]", separator = ",") { Json.string(it) }),
        "extras" to Json.Raw(Json.obj(*extras.toTypedArray())),
    )

    companion object {
        /**
         * Builds a report with the note, the section values and the extras passed
         * through [redactor]; the logs are kept as given.
         */
        fun redacted(
            redactor: LogRedactor,
            app: String,
            build: Int,
            platform: String,
            createdAt: String,
            kind: BugKind,
            note: String,
            device: List<Pair<String, String>>,
            game: List<Pair<String, String>>,
            settings: List<Pair<String, String>>,
            logs: List<String>,
            extras: List<Pair<String, String>> = emptyList(),
        ): BugReportContent {
            // Only values are redacted, each as one line; keys pass through unchanged, while
            // extras go through redactor.text as whole blocks.
            fun rows(list: List<Pair<String, String>>) =
                list.map { (key, value) -> key to redactor.line(value) }
            return BugReportContent(
                app = app,
                build = build,
                platform = platform,
                createdAt = createdAt,
                kind = kind,
                note = redactor.text(note.take(BugReport.MAX_NOTE_CHARS)),
                device = rows(device),
                game = rows(game),
                settings = rows(settings),
                logs = logs,
                extras = extras.map { (key, value) -> key to redactor.text(value) },
            )
        }
    }
}
