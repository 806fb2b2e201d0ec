/*
 * Mirrors BugReportPast's fields, but holds the send time as a string.
 */
package com.garromex.app.diag

data class BugReportPastRow(
    val code: String,
    val at: String,
    val kind: BugKind,
    val game: String,
)
