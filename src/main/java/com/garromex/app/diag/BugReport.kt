package com.garromex.app.diag

/**
 * Shared settings for sending a report: the endpoint, its size limits, and the
 * metadata header.
 */
object BugReport {
    /** The collector's address. The trailing slash is part of the route. */
    const val ENDPOINT = "https://bugs.example/api/bug-reports/v1/"

    /** The largest upload body. */
    const val MAX_UPLOAD_BYTES = 2 * 1024 * 1024

    /** The largest log attachment. */
    const val MAX_LOG_BYTES = 6 * 1024 * 1024

    /** The player's words are cut after this many characters. */
    const val MAX_NOTE_CHARS = 1_000

    /** The header that carries the report's metadata. */
    const val META_HEADER = "X-GarroMex-Meta"
}
