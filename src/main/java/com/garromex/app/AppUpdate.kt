/*
 * Renders the update prompt from state held by an AppUpdateFlow: it reads release, progress and
 * error, and sends button taps back to the flow's dismiss, openReleasePage and update methods.
 * Nothing is drawn while the flow has no release. A non-null progress switches the dialog to its
 * downloading form, with a percentage line and a bar. All spacing is a multiple of m.u, so the
 * layout scales with the text metrics passed in.
 */
package com.garromex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.GbaText
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.OptionButton
import com.garromex.app.companion.ui.OptionColors
import com.garromex.app.companion.ui.OptionListWindow
import com.garromex.app.companion.ui.OptionOverlay
import com.garromex.app.companion.ui.OptionTitleWindow

/**
 * "New version available" prompt, drawn as a GBA menu window. LATER and UPDATE
 * are disabled while a download runs.
 */
@Composable
fun UpdateDialog(flow: AppUpdateFlow, m: GbaTextMetrics, small: GbaTextMetrics) {
    // Returning early leaves the composition empty, so the overlay disappears as soon as release
    // becomes null.
    val release = flow.release ?: return
    // Read once so the percentage text, the bar and both button states use the same value within
    // one composition.
    val progress = flow.progress
    // The overlay's dismiss callback goes to the same flow.dismiss() that LATER calls.
    OptionOverlay(onDismiss = { flow.dismiss() }, modifier = Modifier.widthIn(max = 720.dp)) {
        Column {
            OptionTitleWindow(tr("UPDATE AVAILABLE"), m)
            Spacer(Modifier.height(m.u * 4))
            OptionListWindow(m, Modifier.fillMaxWidth()) {
                Column(Modifier.padding(horizontal = m.u * 6, vertical = m.u * 2)) {
                    // The body scrolls so long notes don't push the buttons out of the window.
                    Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                        GbaText(
                            tr("PokéDaisy {0} is out - you have {1}.", release.version, "1.7.1-beta.2"),
                            OptionColors.label, OptionColors.labelShadow, m, maxLines = Int.MAX_VALUE,
                        )
                        if (release.notes.isNotEmpty()) {
                            Spacer(Modifier.height(m.u * 4))
                            GbaText(release.notes, OptionColors.muted, OptionColors.mutedShadow, small, maxLines = Int.MAX_VALUE)
                        }
                        // The error line only appears while the flow's error is non-null.
                        flow.error?.let {
                            Spacer(Modifier.height(m.u * 4))
                            GbaText(it, OptionColors.value, OptionColors.valueShadow, small, maxLines = Int.MAX_VALUE)
                        }
                        if (progress != null) {
                            Spacer(Modifier.height(m.u * 4))
                            // Progress is a fraction: 0.456 becomes 45.6, and toInt truncates it
                            // to 45%.
                            GbaText(tr("DOWNLOADING… {0}%", (progress * 100).toInt()), OptionColors.label, OptionColors.labelShadow, m)
                            Spacer(Modifier.height(m.u * 3))
                            SyncProgressBar(progress, m)
                        }
                    }
                    // Each button has weight 1f, so the row is split into three equal-width
                    // buttons with m.u * 4 between them.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = m.u * 6, bottom = m.u * 2),
                        horizontalArrangement = Arrangement.spacedBy(m.u * 4),
                    ) {
                        OptionButton(tr("LATER"), m, { flow.dismiss() }, Modifier.weight(1f), active = progress == null)
                        // This button has no active argument, unlike LATER and UPDATE, so a
                        // running download does not change it.
                        OptionButton(tr("RELEASE PAGE"), m, { flow.openReleasePage() }, Modifier.weight(1f))
                        OptionButton(tr("UPDATE"), m, { flow.update() }, Modifier.weight(1f), value = true, active = progress == null)
                    }
                }
            }
        }
    }
}
