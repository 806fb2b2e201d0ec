package com.garromex.app.diag

/**
 * What a platform provides to the bug report screen.
 */
interface BugReportHost {
    /** The share path exists on this target. */
    val canShare: Boolean

    /** This target can take typed text. */
    val canType: Boolean

    /** This target can take screenshots. */
    val canScreenshot: Boolean

    /** Builds the report text for [kind] and [note] and hands it to [done]. */
    fun preview(kind: BugKind, note: String, done: (String) -> Unit)

    /**
     * Sends the report to the collector and hands the outcome to [done].
     * [screenshots] is the player's toggle.
     */
    fun send(kind: BugKind, note: String, screenshots: Boolean, done: (BugReportOutcome) -> Unit)

    /** Shares the report through another app. */
    fun share(kind: BugKind, note: String, screenshots: Boolean, done: (String?) -> Unit)

    /** Copies [code]. */
    fun copy(code: String)

    /** Sent codes, newest first; empty where none are kept. */
    fun history(): List<BugReportPastRow>

    /** Reports waiting to be sent. */
    fun queued(): Int
}
