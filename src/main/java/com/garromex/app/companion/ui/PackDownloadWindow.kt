/*
 * Renders the pack download prompt as an overlay built from the shared option widgets, driven by a
 * PackDownloadView: a non-null working fraction means a download is running, otherwise an optional
 * error may show. The caller owns the state; taps are routed to onDownload or onClose.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garromex.app.companion.i18n.tr

/**
 * A small overlay prompting to download a pack, showing its progress or the
 * last error. It cannot be dismissed while a download is running.
 */
@Composable
fun PackDownloadWindow(
    view: PackDownloadView,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onDownload: () -> Unit,
    onClose: () -> Unit,
) {
    // A non-null working value is the in-progress flag, and the dismiss, back and both buttons all
    // key off this one boolean.
    val working = view.working != null
    // Taps outside are ignored while working, so the overlay stays up until the view clears
    // working.
    OptionOverlay(
        onDismiss = { if (!working) onClose() },
        modifier = Modifier.widthIn(max = 620.dp),
    ) {
        Column {
            // Passing null for onBack while working withholds the back action, matching the
            // dismiss gate.
            OptionTitleWindow(
                title = view.title,
                metrics = m,
                onBack = if (working) null else onClose,
            )
            Spacer(Modifier.height(m.u * 4))
            OptionListWindow(
                metrics = m,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(
                    modifier = Modifier.padding(
                        horizontal = m.u * 6,
                        vertical = m.u * 2,
                    )
                ) {
                    // maxLines = Int.MAX_VALUE lets the body wrap to any length.
                    GbaText(view.text, OptionColors.label, OptionColors.labelShadow, small, maxLines = Int.MAX_VALUE)
                    if (working) {
                        Spacer(Modifier.height(m.u * 4))
                        // The fraction is scaled and truncated, so 0.456 shows as 45% and 0.999 as
                        // 99%.
                        GbaText(
                            text = tr("Downloading… {0}%", (view.working * 100).toInt()),
                            color = OptionColors.label,
                            shadow = OptionColors.labelShadow,
                            metrics = m,
                        )
                        Spacer(Modifier.height(m.u * 3))
                        SetupProgressBar(fraction = view.working, m = m)
                    } else if (view.error != null) {
                        // The error appears only when no download is running, so progress wins if
                        // both are set.
                        Spacer(Modifier.height(m.u * 4))
                        GbaText(
                            text = view.error,
                            color = OptionColors.value,
                            shadow = OptionColors.valueShadow,
                            metrics = small,
                            maxLines = Int.MAX_VALUE,
                        )
                    }
                    // Equal weights split the row evenly between the two buttons.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(m.u * 4),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                top = m.u * 6,
                                bottom = m.u * 2,
                            ),
                    ) {
                        OptionButton(
                            label = tr("CANCEL"),
                            metrics = m,
                            onClick = onClose,
                            active = !working,
                            modifier = Modifier.weight(1f),
                        )
                        // One onDownload callback serves both the first attempt and a retry; only
                        // the label changes when an error is present.
                        OptionButton(
                            label = tr(if (view.error != null) "TRY AGAIN" else "DOWNLOAD"),
                            metrics = m,
                            onClick = onDownload,
                            value = true,
                            active = !working,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}
