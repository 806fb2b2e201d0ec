package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

private val LocalWizardTargets = staticCompositionLocalOf<WizardTargets?> { null }

@Composable
fun CustomizeScreen(
    wizard: CustomizeWizard,
    layout: CustomizeLayout,
    /**
     * The portrait preview, passed in as a composable and shown by the
     * screen body.
     */
    preview: @Composable (Modifier, Boolean) -> Unit,
    onClose: () -> Unit,
) {
    val gba = rememberGbaTextMetrics()
    val gbaProgress = rememberGbaTextMetrics(1f)
    // Discard-changes confirmation.
    val showLeaveConfirm = remember { mutableStateOf(false) }
    // Keyed on wizard and onClose so the body gets a stable callback. changes() is read when the
    // callback runs, not when it is built.
    val onExitAttempt = remember(wizard, onClose) {
        {
            // Close immediately only when the wizard has no changes;
            // otherwise ask for confirmation first.
            if (wizard.changes().isEmpty()) onClose() else showLeaveConfirm.value = true
        }
    }
    // Gated off in full preview and while the leave-confirmation modal
    // is open.
    CompanionBackHandler(!wizard.fullPreview && !showLeaveConfirm.value) {
        when {
            // On every step but the first, back steps the wizard back. Only the first step goes
            // through the exit check, so back never closes the screen while there are unsaved
            // changes.
            !wizard.first -> wizard.back()
            else -> onExitAttempt()
        }
    }
    // In full preview, back returns to the wizard rather than backing
    // out of it.
    CompanionBackHandler(wizard.fullPreview) { wizard.fullPreview = false }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        customizeScreenBody(gba, layout, wizard, gbaProgress, preview, onClose, onExitAttempt, showLeaveConfirm)
    }
}
