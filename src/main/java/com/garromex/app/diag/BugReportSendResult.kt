package com.garromex.app.diag

/** What one upload attempt came to: given a [Done.code], refused for good, or left for a later try. */
sealed class BugReportSendResult {
    data class Done(val code: String) : BugReportSendResult()

    data class Refused(val reason: String) : BugReportSendResult()

    data class Queued(val reason: String) : BugReportSendResult()
}
