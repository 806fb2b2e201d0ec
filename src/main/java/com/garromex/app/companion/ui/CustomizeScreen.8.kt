package com.garromex.app.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

// Full-screen preview: a backdrop, the preview content with a tap-to-dismiss
// layer, and an option list of the current wizard choices plus a close button.
@Composable
private fun FullPreview(wizard: CustomizeWizard, metrics: GbaTextMetrics, strip: GbaTextMetrics, content: @Composable (Modifier, Boolean) -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .drawBehind { drawRect(Color(0xFF101318)) }
    ) {
        // The weight gives the preview all height left after the option list. Clipping keeps its
        // drawing from spilling over the list.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds()
        ) {
            // The preview is emitted before the tap layer so the layer sits on top in the Box and
            // receives taps that would otherwise reach the preview.
            content(Modifier.fillMaxSize(), false)
            // Invisible layer over the preview: a tap anywhere closes it.
            Box(
                Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { wizard.fullPreview = false }
                    .focusProperties { canFocus = false }
            )
        }
        OptionListWindow(metrics, Modifier.fillMaxWidth()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(metrics.u * 3),
                horizontalArrangement = Arrangement.spacedBy(metrics.u * 3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the first question for the current step is offered. When there is none, the
                // row holds no choices and only Close remains.
                val question = WizardChoices.of(wizard.step, wizard).firstOrNull()
                // The weight gives the choices all the width left after Close, and they scroll
                // horizontally when they don't fit.
                Row(
                    Modifier
                        .weight(1f)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(metrics.u * 3),
                ) {
                    question?.choices?.forEach { choice ->
                        OptionButton(
                            tr(choice.label),
                            metrics,
                            { wizard.pick(choice) },
                            Modifier.height(metrics.rowHeight * 1.2f),
                            selected = choice.isOn,
                        )
                    }
                }
                // Close sits outside the scrolling row, so it stays visible however many choices
                // overflow.
                OptionButton(
                    tk("CLOSE"),
                    metrics,
                    { wizard.fullPreview = false },
                    Modifier.height(metrics.rowHeight * 1.2f),
                )
            }
        }
    }
}
