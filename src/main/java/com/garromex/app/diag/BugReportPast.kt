package com.garromex.app.diag

/** A report sent earlier: its code, when it was sent, its kind and game. */
data class BugReportPast(val code: String, val at: Long, val kind: BugKind, val game: String)
