package com.garromex.app.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tr

private fun optionTextFieldIsPasswordVisible(state: MutableState<Boolean>) = state.value

private fun optionTextFieldSetPasswordVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun optionTextFieldIsFocused(state: MutableState<Boolean>) = state.value

private fun optionTextFieldSetFocused(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun optionTextFieldIsActive(state: MutableState<Boolean>) = state.value

private fun optionTextFieldSetActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun optionTextFieldCurrentKey(state: MutableState<Key?>) = state.value

private fun optionTextFieldSetCurrentKey(state: MutableState<Key?>, value: Key?) { state.value = value }

val NIGHT = Color(0xFF0A0D14)

private fun optionLineLatestFlag(state: State<Boolean>) = state.value

private fun optionLineLatestAction(state: State<out () -> Unit>) = state.value

private fun optionOverlayLatestAction(state: State<out () -> Unit>) = state.value

private fun optionTextFieldOnPasswordFocus(
    passwordFieldNeedsUnmask: MutableState<Boolean?>,
    passwordFieldFocused: MutableState<Boolean>,
    focusState: FocusState,
) {
    optionTextFieldSetActive(passwordFieldFocused, focusState.isFocused)
    // Gaining focus also clears passwordFieldNeedsUnmask, so both focus gain and focus loss leave
    // it false.
    if (focusState.isFocused) {
        passwordFieldNeedsUnmask.value = false
    }
}

private fun optionTextFieldOnFocusTracking(
    passwordFieldNeedsUnmask: MutableState<Boolean?>,
    focus: TextInputFocus?,
    estadoSlot: Any?,
    passwordFieldFocused: MutableState<Boolean>,
    focusState: FocusState,
) {
    // Only a focused-to-unfocused transition clears the flag, so the stored previous focus must be
    // read before it is overwritten below.
    if (optionTextFieldIsFocused(passwordFieldFocused) && !focusState.isFocused) {
        passwordFieldNeedsUnmask.value = false
    }
    optionTextFieldSetFocused(passwordFieldFocused, focusState.isFocused)
    // With no TextInputFocus supplied, the focus change is tracked locally only and not reported
    // for estadoSlot.
    focus?.set(estadoSlot, focusState.isFocused)
}

// Content of an option text field: optional leading icon, the input with its
// hint shown while empty, and an optional password-visibility toggle.
@Composable
internal fun optionTextFieldSlot(
    labelIcon: List<String>?,
    active: Boolean,
    sc: Float,
    metrics: GbaTextMetrics,
    label: String,
    hint: String?,
    passwordVisible: MutableState<Boolean>,
    inner: @Composable () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (labelIcon != null) {
            PixelIcon(
                icon = labelIcon,
                tint = OptionColors.muted,
                modifier = Modifier.size(metrics.lineHeight),
            )
            Spacer(Modifier.width((4f * sc).dp))
        }
        // Weight 1f gives the input all remaining width, which keeps the toggle pinned at the end
        // of the row.
        Box(modifier = Modifier.weight(1f)) {
            // The hint sits under inner in the same Box, so it shows only while label is empty and
            // a hint exists.
            if (label.isEmpty() && hint != null) {
                GbaText(
                    hint,
                    color = OptionColors.muted,
                    shadow = OptionColors.mutedShadow,
                    metrics = metrics,
                )
            }
            inner()
        }
        // The visibility toggle is drawn only when active is true, so an inactive field has no eye
        // icon.
        if (active) {
            val eyeInteractionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .padding(start = (4f * sc).dp)
                    .clickable(interactionSource = eyeInteractionSource, indication = null) {
                        optionTextFieldSetPasswordVisible(passwordVisible, !optionTextFieldIsPasswordVisible(passwordVisible))
                    }
                    .semantics {
                        // The description names the action a tap performs: while the password is
                        // visible it reads "Hide password".
                        contentDescription = if (optionTextFieldIsPasswordVisible(passwordVisible)) tr("Hide password") else tr("Show password")
                    },
            ) {
                PixelIcon(
                    icon = if (optionTextFieldIsPasswordVisible(passwordVisible)) PixelIcons.eyeClosed else PixelIcons.eyeOpen,
                    tint = OptionColors.label,
                    modifier = Modifier.size(metrics.lineHeight),
                )
            }
        }
    }
}
