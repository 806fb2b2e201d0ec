/*
 * Draws the bug-report page of Options: a form for choosing what went wrong, writing an optional
 * note and turning game pictures on or off, then the result of the last send and a list of past
 * reports. All page state lives in the shared BugReportUi fields `preview`, `outcome`, `busy`,
 * `message`, `revision` and the form choices. The buttons hand work to BugReportHost, and its
 * callbacks write results back into those fields, which redraws the page. A non-null `preview`
 * replaces the whole page until BACK clears it.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.diag.BugKind
import com.garromex.app.diag.BugReportHost
import com.garromex.app.diag.BugReportOutcome
import com.garromex.app.diag.BugReportPastRow

/**
 * The send-a-report page of Options: what went wrong, an optional note, and the past reports.
 */

/**
 * The page. While a preview is open, it shows that instead.
 */
@Composable
internal fun BugReportPage(
    host: BugReportHost,
    ui: BugReportUi,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
) {
    // A preview takes over the page, and the `return` keeps the form from drawing under it.
    // Clearing `ui.preview` on back brings the form back with its choices intact, because they
    // live in `ui`.
    val preview = ui.preview
    if (preview != null) {
        BugReportPreview(preview, m, small, onBack = { ui.preview = null })
        return
    }

    // One scroll for the whole page: the form window and the history below it.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The form, the send result and the message share one framed window, and the history gets
        // its own window below.
        OptionListWindow(m, Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(horizontal = m.u * 4),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The send callback puts Failed into `message`, not `outcome`. A Sent outcome shows
            // the code. A Queued outcome only adds a note above the form, so the user can still
            // send another report.
            val outcome = ui.outcome
            if (outcome is BugReportOutcome.Sent) {
                SentCode(outcome.code, host, ui, m, small)
            } else if (outcome == BugReportOutcome.Queued) {
                Note(
                    tr(
                        "No connection right now. The report is kept and goes out the next time the app starts. Its code shows here then.",
                    ),
                    small,
                )
            }

            // Once a report is sent, the form is hidden. NEW REPORT sets `outcome` back to null,
            // which shows the form again.
            if (ui.outcome !is BugReportOutcome.Sent) {
                Form(host, ui, m, small)
            }

            // This one line carries send and share errors as well as the "Copied" notes from
            // History taps, so both states of the window show it.
            ui.message?.let {
                GbaText(
                    it,
                    OptionColors.value,
                    OptionColors.valueShadow,
                    small,
                    modifier = Modifier.padding(bottom = m.u * 4),
                    maxLines = Int.MAX_VALUE,
                )
            }
        }
        }

        // History sits inside the same scrolling Column, so a long list scrolls with the form
        // rather than on its own.
        History(host, ui, m, small)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Form(
    host: BugReportHost,
    ui: BugReportUi,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
) {
    GbaText(
        tr(
            "Something went wrong? Send us what the app noted while you played, and we can look into it.",
        ),
        OptionColors.label,
        OptionColors.labelShadow,
        small,
        modifier = Modifier.padding(top = m.u * 2),
        maxLines = Int.MAX_VALUE,
    )

    // Label runs `tr` on its text, so callers pass `tk` keys here rather than already translated
    // strings.
    Label(tk("WHAT WENT WRONG?"), small)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(m.u * 3),
        verticalArrangement = Arrangement.spacedBy(m.u * 3),
    ) {
        // There is one button for each BugKind entry. The `value` argument marks the chosen kind,
        // and every button is disabled while a request is running.
        BugKind.entries.forEach { kind ->
            OptionButton(
                kind.label,
                small,
                onClick = { ui.kind = kind },
                value = kind == ui.kind,
                active = !ui.busy,
            )
        }
    }

    // The note field appears only when the host can take typed input. Otherwise `ui.note` keeps
    // whatever it held, and it is still sent.
    if (host.canType) {
        Label(tk("IN YOUR WORDS"), small)
        // The note is capped at 1000 characters.
        OptionTextField(
            value = ui.note,
            onValueChange = { ui.note = it.take(1000) },
            m = small,
            label = tr("What happened, and what you did just before (optional)"),
            minLines = 3,
        )
    }

    // The toggle appears only when the host can take screenshots. Each request also ANDs
    // `ui.screenshots` with `host.canScreenshot`, so a stale ON is never passed through to the
    // host.
    if (host.canScreenshot) {
        OptionLine(
            label = tk("PICTURES OF THE GAME"),
            value = tk(if (ui.screenshots) "ON" else "OFF"),
            false,
            m = small,
            subtitle = "Both screens as they are now",
            focusable = !ui.busy,
            onClick = { ui.screenshots = !ui.screenshots },
            modifier = Modifier.padding(top = m.u * 4),
        )
    }

    Note(
        tr(
            "The report holds this device's model, the app's settings and what it logged in your last few sessions. Never your saves, sign-ins or the games themselves. Sent reports are kept 90 days.",
        ),
        small,
    )

    FlowRow(
        modifier = Modifier.padding(vertical = m.u * 4),
        horizontalArrangement = Arrangement.spacedBy(m.u * 4),
        verticalArrangement = Arrangement.spacedBy(m.u * 3),
    ) {
        // SEND sets `busy` and clears `message` before calling the host. That disables all three
        // buttons until the callback runs.
        OptionButton(
            tk("SEND"),
            small,
            value = true,
            active = !ui.busy,
            onClick = {
                ui.busy = true
                ui.message = null
                host.send(ui.kind, ui.note, ui.screenshots && host.canScreenshot) { outcome ->
                    ui.busy = false
                    // A Failed result keeps the form and shows its reason. Any other result goes
                    // into `outcome`, where Sent hides the form and Queued shows the waiting note.
                    when (outcome) {
                        is BugReportOutcome.Failed -> ui.message = outcome.why
                        else -> ui.outcome = outcome
                    }
                    // `revision` is bumped after every result, failures included. History reads
                    // this field, so it reloads the list and the queued count.
                    ui.revision++
                }
            },
        )
        // SHARE FILE writes only to `message`. The callback's text goes straight into that line,
        // and `outcome` and the history are left alone.
        if (host.canShare) {
            OptionButton(
                tk("SHARE FILE"),
                small,
                active = !ui.busy,
                onClick = {
                    ui.busy = true
                    ui.message = null
                    host.share(ui.kind, ui.note, ui.screenshots && host.canScreenshot) { why ->
                        ui.busy = false
                        ui.message = why
                    }
                },
            )
        }
        // The preview request takes the kind and the note but not the screenshot flag. Setting
        // `ui.preview` in the callback switches the whole page through the early return in
        // BugReportPage.
        OptionButton(
            tk("WHAT'S SENT"),
            small,
            active = !ui.busy,
            onClick = {
                ui.busy = true
                host.preview(ui.kind, ui.note) { text ->
                    ui.busy = false
                    ui.preview = text
                }
            },
        )
    }
    // This note shows for as long as any of the three requests is waiting on its callback.
    if (ui.busy) Note(tr("Working on it..."), small)
}

@Composable
private fun SentCode(
    code: String,
    host: BugReportHost,
    ui: BugReportUi,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
) {
    val codeMetrics = rememberGbaTextMetrics(2.5f)
    GbaText(
        tr("Sent. Your report's code:"),
        OptionColors.label,
        OptionColors.labelShadow,
        small,
        modifier = Modifier.padding(top = m.u * 4),
        maxLines = Int.MAX_VALUE,
    )
    GbaText(
        code,
        OptionColors.value,
        OptionColors.valueShadow,
        codeMetrics,
        modifier = Modifier.padding(vertical = m.u * 4),
    )
    // Copy the code as soon as it shows.
    LaunchedEffect(code) { host.copy(code) }
    // This text says the code is already copied. That holds because the effect above runs when a
    // code first appears, and since it is keyed on `code`, later redraws don't copy it again. The
    // COPY button below repeats the copy on demand.
    GbaText(
        tr(
            "It's copied. Paste it in your message on Discord or in the bug form at app.example/feedback, with what happened.",
        ),
        OptionColors.label,
        OptionColors.labelShadow,
        small,
        maxLines = Int.MAX_VALUE,
    )
    Row(
        modifier = Modifier.padding(vertical = m.u * 4),
        horizontalArrangement = Arrangement.spacedBy(m.u * 4),
        verticalAlignment = Alignment.Top,
    ) {
        OptionButton(tk("COPY"), small, onClick = { host.copy(code) })
        // NEW REPORT clears the outcome, the note and the message but keeps the chosen kind and
        // the picture toggle for the next report.
        OptionButton(
            tk("NEW REPORT"),
            small,
            onClick = {
                ui.outcome = null
                ui.note = ""
                ui.message = null
            },
        )
    }
}

/** Past reports; tapping one copies its code. */
@Composable
private fun History(
    host: BugReportHost,
    ui: BugReportUi,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
) {
    // Read so the list refreshes when a report is sent.
    ui.revision
    // The host is asked for the list and the queued count on every redraw of History. The
    // `revision` read above makes each finished send trigger such a redraw.
    val rows = host.history()
    val queued = host.queued()
    // With no past reports and nothing queued, the section returns early, which also skips the gap
    // and the empty window.
    if (rows.isEmpty() && queued == 0) return
    WindowGap(m)
    OptionListWindow(m, Modifier.fillMaxWidth().padding(top = m.u * 4)) {
        Column(
            modifier = Modifier.padding(horizontal = m.u * 4),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Label(tk("YOUR REPORTS"), small)
            if (queued > 0) {
                // The count fills the `{0}` slot, for example "2 waiting for a connection".
                Note(tr("{0} waiting for a connection", queued), small)
            }
            // At most eight rows are shown, in the order the host returns them. The subtitle joins
            // the translated kind with the game name and drops blank parts, so a row with no game
            // shows only its kind.
            rows.take(8).forEach { row ->
                OptionLine(
                    label = row.code,
                    value = row.at,
                    false,
                    m = small,
                    subtitle =
                        listOf(tr(row.kind.label), row.game)
                            .filter { !it.isBlank() }
                            .joinToString(", "),
                    onClick = {
                        host.copy(row.code)
                        ui.message = tr("Copied {0}", row.code)
                    },
                )
            }
        }
    }
}

/** The report body as it would be sent, in a scrolling window with a way back. */
@Composable
private fun BugReportPreview(
    preview: String,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onBack: () -> Unit,
) {
    // The system back gesture and the BACK button below both call the same `onBack`, which clears
    // `ui.preview`.
    CompanionBackHandler(onBack = onBack)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.padding(bottom = m.u * 4),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            OptionButton(tk("BACK"), small, onClick = onBack)
        }
        // `weight(1f)` gives the window all the height left under the BACK row. The inner Column
        // then scrolls the long report text inside that fixed space.
        OptionListWindow(m, Modifier.fillMaxWidth().weight(1f)) {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                GbaText(
                    tr(
                        "This is the report as it goes, then the logs (their folder names hidden the same way).",
                    ),
                    OptionColors.muted,
                    OptionColors.mutedShadow,
                    small,
                    modifier = Modifier.padding(bottom = m.u * 4),
                    maxLines = Int.MAX_VALUE,
                )
                GbaText(
                    preview,
                    OptionColors.label,
                    OptionColors.labelShadow,
                    small,
                    maxLines = Int.MAX_VALUE,
                )
            }
        }
    }
}

@Composable
private fun Label(
    text: String,
    m: GbaTextMetrics,
) {
    GbaText(
        tr(text),
        OptionColors.value,
        OptionColors.valueShadow,
        m,
        modifier = Modifier.padding(top = m.u * 6, bottom = m.u * 3),
    )
}

/**
 * Unlike Label, Note shows its text as given, so callers translate it with `tr` first. Long notes
 * wrap freely because `maxLines` is unbounded.
 */
@Composable
private fun Note(
    text: String,
    m: GbaTextMetrics,
) {
    GbaText(
        text,
        OptionColors.muted,
        OptionColors.mutedShadow,
        m,
        modifier = Modifier.padding(top = m.u * 4),
        maxLines = Int.MAX_VALUE,
    )
}
