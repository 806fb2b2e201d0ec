package com.garromex.app.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.focusProperties
import com.garromex.app.companion.i18n.tr

/**
 * Lists each change with its current value and, smaller, the former one.
 */
@Composable
private fun ChangesList(
    wizard: CustomizeWizard,
    metrics: GbaTextMetrics,
    smallMetrics: GbaTextMetrics,
) {
    val changes = wizard.changes()
    Spacer(Modifier.height(metrics.u * 4))
    if (changes.isEmpty()) {
        GbaText(
            tr("Nothing changed: the look is as it was."),
            color = OptionColors.muted,
            shadow = OptionColors.mutedShadow,
            metrics = smallMetrics,
            modifier = Modifier.padding(horizontal = metrics.u * 2),
            maxLines = Int.MAX_VALUE,
        )
        // With no changes, only the muted message follows the spacer.
        return
    }
    changes.forEach { change ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = metrics.u * 2, vertical = metrics.u),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the label take the leftover width, pushing the value column to the
            // right edge.
            GbaText(
                tr(change.label),
                color = OptionColors.label,
                shadow = OptionColors.labelShadow,
                metrics = metrics,
                modifier = Modifier.weight(1f),
            )
            Column(horizontalAlignment = Alignment.End) {
                GbaText(
                    tr(change.now),
                    color = OptionColors.value,
                    shadow = OptionColors.valueShadow,
                    metrics = metrics,
                )
                // The old value is translated on its own, then placed into the translated
                // template.
                GbaText(
                    tr("WAS {0}", tr(change.was)),
                    color = OptionColors.muted,
                    shadow = OptionColors.mutedShadow,
                    metrics = smallMetrics,
                )
            }
        }
    }
}

@Composable
private fun PreviewFrame(
    wizard: CustomizeWizard,
    metrics: GbaTextMetrics,
    modifier: Modifier,
    hComp: @Composable (Modifier, Boolean) -> Unit,
) {
    OptionListWindow(metrics, modifier) {
        // Clipping keeps the preview from drawing outside the window frame.
        Box(
            Modifier
                .fillMaxSize()
                .clipToBounds(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Drawn first so the overlay after it sits on top and takes every tap before the
            // preview content can.
            hComp(Modifier.fillMaxSize(), true)
            // Remembered so the same source survives recomposition; indication is null, so no
            // ripple shows.
            val ints = remember { MutableInteractionSource() }
            // Invisible overlay: a tap opens the full preview; it never takes focus.
            Box(
                Modifier
                    .fillMaxSize()
                    .clickable(ints, indication = null) {
                        wizard.fullPreview = true
                    }
                    .focusProperties { canFocus = false },
            )
        }
    }
}
