/*
 * Compose windows for cloud sync: a waiting window while the cloud save is checked, a chooser for
 * two saves that differ, and a prompt before sending a save that looks older. The conflict and
 * rollback windows share one layout. Each has a message, two equally weighted SaveCard panels side
 * by side, and a Choices row of label, focused and action triples. In every window, dismissing the
 * overlay calls the same callback as the "later" or "skip" button, so closing it never picks a
 * save. SaveCard shows only the summary fields that are present and adds a FURTHER badge on the
 * card its caller marks.
 */
package com.garromex.app.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garromex.app.CloudSettingsPages
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.OptionColors
import com.garromex.app.companion.ui.OptionBadge
import com.garromex.app.companion.ui.OptionButton
import com.garromex.app.companion.ui.OptionListWindow
import com.garromex.app.companion.ui.OptionOverlay
import com.garromex.app.companion.ui.OptionTitleWindow
import com.garromex.app.companion.ui.GbaText
import com.garromex.app.companion.ui.rememberGbaTextMetrics

/** "Checking your cloud save…" window with a SKIP button. */
@Composable
fun CloudChecking(m: GbaTextMetrics, onSkip: () -> Unit) {
    // Dismissing the overlay calls onSkip, the same callback as the SKIP button, so both ways out
    // behave the same. Width is capped at 520dp, narrower than the 760dp of the two choice
    // windows.
    OptionOverlay(onDismiss = onSkip, modifier = Modifier.widthIn(max = 520.dp)) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            OptionTitleWindow(tk("CLOUD SYNC"), m)
            OptionListWindow(m, Modifier.fillMaxWidth()) {
                Row(
                    Modifier.fillMaxWidth().padding(m.u * 4),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GbaText(
                        tr("CHECKING YOUR CLOUD SAVE…"),
                        OptionColors.label, OptionColors.labelShadow, m,
                    )
                    OptionButton(tk("SKIP"), m, onSkip)
                }
            }
        }
    }
}

/**
 * Asks which save to keep when the save on this device and the one in the
 * cloud differ.
 */
@Composable
fun CloudConflictWindow(
    title: String,
    local: SaveSummary?,
    head: CloudHead,
    unrelated: Boolean,
    m: GbaTextMetrics,
    onLocal: () -> Unit,
    onCloud: () -> Unit,
    onLater: () -> Unit,
) {
    // These metrics are made with factor 1f and set the message text and the cards. The caller's m
    // still sets the title, padding and buttons.
    val small = rememberGbaTextMetrics(1f)
    // This side drives two things: the FURTHER badge on one card and which choice is highlighted.
    val further = SyncPlanner.furtherSide(local, head.summary)

    // Dismissing counts as DECIDE LATER; neither onLocal nor onCloud runs.
    OptionOverlay(onDismiss = onLater, modifier = Modifier.widthIn(max = 760.dp)) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            OptionTitleWindow(tk("WHICH SAVE?"), m)
            OptionListWindow(m, Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(m.u * 4),
                    verticalArrangement = Arrangement.spacedBy(m.u * 4),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // What happened, in plain words.
                    GbaText(
                        if (unrelated)
                            tr("{0} has a different save on this device than in the cloud.", title)
                        else
                            tr("{0} was played here and on {1} since they last synced.",
                                title, head.deviceName),
                        OptionColors.label, OptionColors.labelShadow, small,
                        maxLines = 3,
                    )

                    // The two saves, side by side.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(m.u * 4),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // updatedAt is null for the local card, so it never gets a "Saved" line. A
                        // null local summary leaves only the fallback detail line.
                        SaveCard(
                            label = tk("THIS DEVICE"),
                            summary = local,
                            updatedAt = null,
                            further = further == SyncPlanner.Side.LOCAL,
                            metrics = m, small = small,
                            modifier = Modifier.weight(1f),
                        )
                        // The device name is uppercased to match the uppercase card labels.
                        SaveCard(
                            label = tr("CLOUD ({0})", head.deviceName.uppercase()),
                            summary = head.summary,
                            updatedAt = head.updatedAt,
                            further = further == SyncPlanner.Side.CLOUD,
                            metrics = m, small = small,
                            modifier = Modifier.weight(1f),
                        )
                    }

                    // The save not picked is kept as well.
                    GbaText(
                        tr("The one you don't pick is kept too: find it in CLOUD SYNC > CLOUD SAVES."),
                        OptionColors.muted, OptionColors.mutedShadow, small,
                        maxLines = 2,
                    )

                    // Three plain choices.
                    Choices(
                        m,
                        Triple(tk("DECIDE LATER"), false, onLater),
                        Triple(tk("USE THIS DEVICE'S"), further == SyncPlanner.Side.LOCAL, onLocal),
                        Triple(tk("USE THE CLOUD'S"), further != SyncPlanner.Side.LOCAL, onCloud),
                    )
                }
            }
        }
    }
}

/** Asks before sending a save on this device that looks older than the cloud's. */
@Composable
fun CloudRollbackWindow(
    local: SaveSummary?,
    head: CloudHead,
    m: GbaTextMetrics,
    onUpload: () -> Unit,
    onCloud: () -> Unit,
    onLater: () -> Unit,
) {
    val small = rememberGbaTextMetrics(1f)
    OptionOverlay(onDismiss = onLater, modifier = Modifier.widthIn(max = 760.dp)) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            OptionTitleWindow(tk("AN OLDER SAVE?"), m)
            OptionListWindow(m, Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(m.u * 4),
                    verticalArrangement = Arrangement.spacedBy(m.u * 4),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The device name is taken from head, not from the local summary, so the
                    // message names where the cloud save came from.
                    GbaText(
                        tr("The save on this device looks older than the cloud's, from {0}. Loading an old save state does that. Send it anyway?",
                            head.deviceName),
                        OptionColors.label, OptionColors.labelShadow, small,
                        maxLines = 4,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(m.u * 4),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The arguments are positional in SaveCard's order (label, summary,
                        // updatedAt, further, metrics, small, modifier). The cloud card always
                        // gets the FURTHER badge here and the local card never does, whatever the
                        // summaries hold.
                        SaveCard(tk("THIS DEVICE"), local, null, false, m, small, Modifier.weight(1f))
                        SaveCard(tr("CLOUD ({0})", head.deviceName.uppercase()),
                            head.summary, head.updatedAt, true, m, small, Modifier.weight(1f))
                    }
                    // Keeping the cloud's save is the highlighted choice. Sending the older save
                    // needs a deliberate press on a button that is not highlighted.
                    Choices(
                        m,
                        Triple(tk("DECIDE LATER"), false, onLater),
                        Triple(tk("SEND IT ANYWAY"), false, onUpload),
                        Triple(tk("USE THE CLOUD'S"), true, onCloud),
                    )
                }
            }
        }
    }
}

/** Choice buttons: one row when wide, a column in reverse order when narrow. */
@Composable
private fun Choices(metrics: GbaTextMetrics, vararg buttons: Triple<String, Boolean, () -> Unit>) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Buttons are 1.4 times the row height in both layouts, so switching layout changes only
        // their width and order.
        val boxHeight = metrics.rowHeight * 1.4f
        // maxWidth is the width this box gets after fillMaxWidth, measured inside the window's
        // padding. For example, with the conflict window's three triples, a narrow layout lists
        // USE THE CLOUD'S, USE THIS DEVICE'S, DECIDE LATER from top to bottom.
        if (maxWidth < 600.dp) {
            Column(
                verticalArrangement = Arrangement.spacedBy(metrics.u * 3),
                horizontalAlignment = Alignment.Start,
            ) {
                // reversed() returns a new list, so the caller's order is kept for the wide
                // layout. Each button takes the full column width.
                for ((label, focused, action) in buttons.reversed()) {
                    OptionButton(label, metrics, action,
                        value = focused, modifier = Modifier.height(boxHeight).fillMaxWidth())
                }
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(metrics.u * 4),
                verticalAlignment = Alignment.Top,
            ) {
                // With weight(1f) on each button, the row's width, less the u * 4 gaps, is split
                // equally, whatever the label lengths.
                for ((label, focused, action) in buttons) {
                    OptionButton(label, metrics, action,
                        value = focused,
                        modifier = Modifier.height(boxHeight).weight(1f))
                }
            }
        }
    }
}

/**
 * Draws one save inside a window filled with the well colour. A label row with an optional badge
 * comes first, then one line per known detail, all in the small metrics and spaced by one unit.
 */
@Composable
private fun SaveCard(
    label: String,
    summary: SaveSummary?,
    updatedAt: Long?,
    further: Boolean,
    metrics: GbaTextMetrics,
    small: GbaTextMetrics,
    modifier: Modifier,
) {
    OptionListWindow(metrics, modifier, fill = OptionColors.well) {
        Column(
            Modifier.padding(metrics.u * 3),
            verticalArrangement = Arrangement.spacedBy(metrics.u),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(metrics.u * 2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GbaText(label, OptionColors.value, OptionColors.valueShadow, small)
                // The badge appears only when the caller passes further as true. The caller
                // decides this; SaveCard does not compare saves itself.
                if (further)
                    OptionBadge(tk("FURTHER"), small, color = OptionColors.newBadge)
            }
            // Trainer, play time, badges, caught count and save age, whichever
            // are known; a fallback line when none are.
            val details = buildList {
                // Each detail is added only when its value is non-null, so an absent field leaves
                // no gap or placeholder.
                summary?.trainer?.let { add(it) }
                // playTime is called even when summary is null, with a null argument. Its line
                // appears only if it returns a non-null string.
                CloudSettingsPages.playTime(summary?.playMinutes)?.let { add(it) }
                summary?.badges?.let { add(tr("{0} badges", it)) }
                summary?.dexCaught?.let { add(tr("{0} caught", it)) }
                // The age text is lowercased to read inside "Saved {0}". Only cards given a
                // non-null updatedAt, the cloud ones here, get this line.
                updatedAt?.let { add(tr("Saved {0}", CloudSettingsPages.ago(it).lowercase())) }
                // For example, a local card with no summary and no updatedAt shows just "No
                // details for this game".
                if (isEmpty()) add(tr("No details for this game"))
            }
            // Each detail is its own GbaText with no maxLines, so the card grows as tall as its
            // detail lines need.
            for (detail in details)
                GbaText(detail, OptionColors.label, OptionColors.labelShadow, small)
        }
    }
}
