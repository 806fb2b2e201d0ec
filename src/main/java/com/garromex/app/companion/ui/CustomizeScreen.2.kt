package com.garromex.app.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garromex.app.companion.i18n.tk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts the wizard panel animation on the given scope.
private fun launchWizardPanelAnimation(scope: CoroutineScope, animatable: Animatable<Float, AnimationVector1D>) {
    // Returns at once; the animation runs from its current value to 1 and stops if the scope is
    // cancelled.
    scope.launch { animatable.animateTo(1f) }
}

/**
 * BACK / NEXT (or UNDO ALL / KEEP IT on the last step), plus a toggle that flips
 * the preview between the applied draft (AFTER) and the original (BEFORE).
 */
@Composable
private fun WizardButtons(
    wizard: CustomizeWizard,
    layout: CustomizeLayout,
    metrics: GbaTextMetrics,
    keyboardVisible: Boolean,
    onStay: () -> Unit,
    onFinish: () -> Unit,
) {
    // Buttons are 1.25 text rows tall, so a 16.dp row gives 20.dp buttons.
    val buttonModifier = Modifier.height(metrics.rowHeight * 1.25f)
    val arrangement = Arrangement.spacedBy(metrics.u * 4)
    if (wizard.step == WizardStep.DONE) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = arrangement,
            verticalAlignment = Alignment.Top,
        ) {
            OptionButton(
                label = tk("UNDO ALL"),
                metrics = metrics,
                onClick = remember(wizard) { { wizard.undoAll() } },
                modifier = buttonModifier.weight(1f),
                enabled = wizard.changes().isNotEmpty(),
            )
            OptionButton(
                label = tk("KEEP IT"),
                metrics = metrics,
                onClick = remember(wizard, onFinish) { { wizard.keep(); onFinish() } },
                modifier = buttonModifier.weight(1f),
                selected = true,
            )
        }
    } else {
        // On the first step BACK calls onStay instead of wizard.back(), since there is no earlier
        // step. The lambda reads wizard.first at click time, so remembering it per wizard and
        // onStay stays correct as steps change.
        val backButton: @Composable (Modifier) -> Unit = { modifier ->
            OptionButton(
                label = tk("BACK"),
                metrics = metrics,
                onClick = remember(wizard, onStay) { { if (wizard.first) onStay() else wizard.back() } },
                modifier = modifier,
            )
        }
        val nextButton: @Composable (Modifier) -> Unit = { modifier ->
            OptionButton(
                label = tk("NEXT"),
                metrics = metrics,
                onClick = remember(wizard) { { wizard.next() } },
                modifier = modifier,
                selected = true,
            )
        }
        val swapButton: @Composable (Modifier) -> Unit = { modifier ->
            OptionButton(
                label = tk(if (wizard.before) "SEE AFTER" else "SEE BEFORE"),
                metrics = metrics,
                onClick = remember(wizard) { { wizard.toggleBefore() } },
                modifier = modifier,
                selected = wizard.before,
                // Disabled on steps without fields.
                enabled = wizard.step.fields.isNotEmpty(),
            )
        }
        // Splits into two rows (BACK and NEXT, then the toggle below at full width) only when the
        // layout isn't WIZARD_ONLY and the keyboard is hidden. Otherwise all three share one row
        // to save height.
        val splitRows = layout != CustomizeLayout.WIZARD_ONLY && !keyboardVisible
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            if (splitRows) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = arrangement,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = arrangement,
                    ) {
                        backButton(buttonModifier.weight(1f))
                        nextButton(buttonModifier.weight(1f))
                    }
                    swapButton(buttonModifier.fillMaxWidth())
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = arrangement,
                ) {
                    backButton(buttonModifier.weight(1f))
                    swapButton(buttonModifier.weight(1f))
                    nextButton(buttonModifier.weight(1f))
                }
            }
        }
    }
}
