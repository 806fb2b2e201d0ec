/*
 * Holds the bug report screen's Compose state; every property is a mutableStateOf delegate, so
 * assigning any of them recomposes whatever reads it.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.garromex.app.diag.BugKind
import com.garromex.app.diag.BugReportOutcome

internal class BugReportUi {
    var kind by mutableStateOf(BugKind.PICTURE)
    var note by mutableStateOf("")
    var screenshots by mutableStateOf(false)
    var busy by mutableStateOf(false)
    /**
     * This field, outcome and message all start null and stay null until something assigns them.
     */
    var preview by mutableStateOf<String?>(null)
    var outcome by mutableStateOf<BugReportOutcome?>(null)
    var message by mutableStateOf<String?>(null)
    // Bumped to invite a recompose.
    var revision by mutableStateOf(0)
}
