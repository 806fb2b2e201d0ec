package com.garromex.app.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.garromex.app.companion.i18n.tr
import kotlinx.coroutines.launch

// The wizard panel: its title, hint lines, question tiles, notes and the
// buttons at its foot.
@Composable
private fun WizardPanel(
    wizard: CustomizeWizard,
    layout: CustomizeLayout,
    metrics: GbaTextMetrics,
    wmetrics: GbaTextMetrics,
    lettuce: Boolean,
    onClose: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier,
) {
    val step = wizard.step
    Column(modifier = modifier) {
        OptionTitleWindow(
            title = tr(step.title),
            metrics = metrics,
            pageLabel = "${wizard.index + 1} / ${wizard.steps.size}",
            // On the first step back closes the wizard; otherwise it steps back.
            onBack = {
                if (wizard.first) {
                    onClose()
                } else {
                    wizard.back()
                }
            },
            showBack = true,
        )
        WindowGap(metrics)
        // The weight gives the list all the height left between the title and the buttons, so long
        // steps scroll inside it.
        OptionListWindow(
            metrics = metrics,
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            // Keying on the step gives each step fresh remembered state, so the scroll position
            // and each question's flash start over rather than carrying across steps.
            key(step) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(metrics.u * 4),
                ) {
                    GbaText(
                        text = tr(step.line),
                        color = OptionColors.label,
                        shadow = OptionColors.labelShadow,
                        metrics = wmetrics,
                        modifier = Modifier.padding(horizontal = metrics.u * 2),
                        maxLines = Int.MAX_VALUE,
                    )

                    // In the wizard-only layout, point the player to the other screen.
                    if (layout == CustomizeLayout.WIZARD_ONLY &&
                        step != WizardStep.DONE && !step.libraryOnly
                    ) {
                        Spacer(Modifier.height(metrics.u * 2))
                        GbaText(
                            text = tr("See it on the other screen."),
                            color = OptionColors.muted,
                            shadow = OptionColors.mutedShadow,
                            metrics = wmetrics,
                            modifier = Modifier.padding(horizontal = metrics.u * 2),
                        )
                    }

                    // The subtitle is looked up on every step but shown only on the colours step;
                    // a null subtitle shows nothing.
                    themeSubtitle()?.takeIf { step == WizardStep.COLORS }?.let {
                        Spacer(Modifier.height(metrics.u * 2))
                        GbaText(
                            text = tr(it),
                            color = OptionColors.muted,
                            shadow = OptionColors.mutedShadow,
                            metrics = wmetrics,
                            modifier = Modifier.padding(horizontal = metrics.u * 2),
                            maxLines = Int.MAX_VALUE,
                        )
                    }
                    if (step == WizardStep.IN_GAME) {
                        Spacer(Modifier.height(metrics.u * 2))
                        GbaText(
                            text = tr("Outside a game the companion always wears your theme."),
                            color = OptionColors.muted,
                            shadow = OptionColors.mutedShadow,
                            metrics = wmetrics,
                            modifier = Modifier.padding(horizontal = metrics.u * 2),
                            maxLines = Int.MAX_VALUE,
                        )
                    }
                    if (step == WizardStep.LIBRARY) {
                        Spacer(Modifier.height(metrics.u * 2))
                        GbaText(
                            text = tr("You'll see it in the library when you close CUSTOMIZE."),
                            color = OptionColors.muted,
                            shadow = OptionColors.mutedShadow,
                            metrics = wmetrics,
                            modifier = Modifier.padding(horizontal = metrics.u * 2),
                            maxLines = Int.MAX_VALUE,
                        )
                    }

                    for (question in WizardChoices.of(step, wizard)) {
                        Spacer(Modifier.height(metrics.u * 4))
                        WizardHeading(question.title, metrics)
                        if (question.multi) {
                            GbaText(
                                text = tr("Tap each to show or hide it."),
                                color = OptionColors.muted,
                                shadow = OptionColors.mutedShadow,
                                metrics = wmetrics,
                                modifier = Modifier.padding(horizontal = metrics.u * 2, vertical = metrics.u),
                                maxLines = Int.MAX_VALUE,
                            )
                        }
                        // Briefly highlights the note when a tile is tapped.
                        val flash = remember(question.title) { Animatable(0f) }
                        val flashScope = rememberCoroutineScope()
                        // Remembered against the scope and the animatable so TileGrid keeps the
                        // same callback across recompositions. Each tap snaps to full and fades
                        // over 450 ms. A new run on the same Animatable cancels the one in
                        // progress, so repeated taps restart the flash.
                        val mark = remember<() -> Unit>(flashScope, flash) {
                            {
                                flashScope.launch {
                                    flash.snapTo(1f)
                                    flash.animateTo(0f, tween(450))
                                }
                            }
                        }
                        TileGrid(question, wizard, metrics, wmetrics, mark)
                        question.note?.let { note ->
                            // The note sits on a soft panel that shows while the flash runs.
                            Box(
                                modifier = Modifier
                                    .padding(horizontal = metrics.u * 2, vertical = metrics.u * 2)
                                    .drawBehind {
                                        // The flash value is read inside the draw block, so the
                                        // panel only redraws as it fades. Its alpha peaks at 0.18
                                        // and falls to zero, and nothing is drawn at zero.
                                        val a = flash.value
                                        // The panel reaches past the note by 2u on each side and
                                        // by u above and below. With u at 3 px it starts at (-6,
                                        // -3), measures width + 12 by height + 6, and uses the
                                        // arguments 9 px and 3 px.
                                        if (a > 0f) drawPixelRoundRect(
                                            OptionColors.value.copy(alpha = a * 0.18f),
                                            Offset(-metrics.u.toPx() * 2, -metrics.u.toPx()),
                                            Size(
                                                size.width + metrics.u.toPx() * 4,
                                                size.height + metrics.u.toPx() * 2,
                                            ),
                                            metrics.u.toPx() * 3,
                                            metrics.u.toPx(),
                                        )
                                    },
                            ) {
                                GbaText(
                                    text = tr(note),
                                    color = when {
                                        // Reading the flash value here recomposes the text on each
                                        // frame of the fade. The note keeps the value colour until
                                        // the flash drops to 0.05, then returns to muted.
                                        flash.value > 0.05f -> OptionColors.value
                                        else -> OptionColors.muted
                                    },
                                    shadow = if (flash.value > 0.05f) OptionColors.valueShadow else OptionColors.mutedShadow,
                                    metrics = wmetrics,
                                    maxLines = Int.MAX_VALUE,
                                )
                            }
                        }
                    }

                    // The summary and the option to save as a theme come after any questions the
                    // final step has.
                    if (step == WizardStep.DONE) {
                        ChangesList(wizard, metrics, wmetrics)
                        SaveAsTheme(wizard, metrics, wmetrics)
                    }
                }
            }
        }
        Spacer(Modifier.height(metrics.u * 4))
        // With lettuce set, the buttons use the second text metrics.
        val buttons = if (lettuce) wmetrics else metrics
        WizardButtons(wizard, layout, buttons, lettuce, onClose, onConfirm)
    }
}
