package com.garromex.app.diag

import com.garromex.app.companion.i18n.tr

/**
 * The two known reasons get their own wording. Any other reason string is shown to the user as it
 * is, inside the generic message.
 */
object BugReportMessages {
    /** A refusal reason turned into a message for the user. */
    fun refusal(reason: String): String = when (reason) {
        "rate_limited" ->
            tr("Too many reports from here for now. Try again in an hour.")
        "too_large" ->
            tr("The report came out too big to send. Use SHARE FILE instead.")
        else ->
            tr("The report wasn't taken ({0}). Use SHARE FILE instead.", reason)
    }

    /** The report could not be built; [detail] says why. */
    fun buildFailed(detail: String): String =
        tr("The report couldn't be made: {0}", detail)

    /** No app could take the shared file. */
    fun shareFailed(): String =
        tr("No app here can take the file")
}
