package com.garromex.app.diag

/**
 * Every report attempt ends as one of these three, so a `when` over it needs no else branch.
 */
sealed interface BugReportOutcome {
    /** The report was sent and given [code]. */
    data class Sent(val code: String) : BugReportOutcome

    /** The report was queued to be sent later. */
    data object Queued : BugReportOutcome

    /** The report was neither sent nor queued; [why] says why. */
    data class Failed(val why: String) : BugReportOutcome
}
