package com.garromex.app.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.unit.dp

/**
 * A themed overlay: back handling plus a translucent background scrim that
 * dismisses the overlay when tapped. The content panel is inset 16dp inside
 * the scrim and swallows its own clicks.
 */
@Composable
fun OptionOverlay(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Back dismisses this overlay.
    CompanionBackHandler(onBack = onDismiss)
    // Shared by the scrim and the panel; both clicks use no indication.
    val overlayInteractionSource = remember { MutableInteractionSource() }
    // Focus on open: this overlay advertises where its focus starts (the preferred
    // option, else the first focusable) and moves focus there once registered.
    val stack = LocalOverlayStack.current
    val startAt = remember { OverlayStart() }
    val starts = LocalFocusStarts.current
    if (stack != null && starts != null) DisposableEffect(startAt) {
        starts.add(startAt)
        onDispose { starts.remove(startAt) }
    }
    // This overlay's dismiss entry; it always calls the latest onDismiss.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // Remembered once, so stack.lastClicked is captured at first composition and is not updated
    // afterwards.
    val entry = if (stack != null) remember {
        OverlayStack.Entry({ currentOnDismiss() }, stack.lastClicked)
    } else null
    // Register while composed and unregister on leave.
    if (stack != null && entry != null) {
        DisposableEffect(entry) {
            // Entries are appended on enter, so the last entry is the newest open overlay; the
            // exit rule above depends on this order.
            stack.entries.add(entry)
            onDispose { stack.entries.remove(entry) }
        }
        val inputModes = LocalInputModeManager.current
        LaunchedEffect(entry) {
            // Wait one frame, then move focus to the overlay's start.
            withFrameNanos { }
            // A preferred start wins over the first focusable; if neither was set, focus is left
            // where it is.
            val requester = startAt.preferred ?: startAt.first
            if (requester != null) {
                if (inputModes.inputMode == InputMode.Touch) {
                    // Under touch input the target is only noted for a later jump.
                    FocusJump.target = requester
                } else {
                    // Clears any target noted under touch input so a later jump cannot pull focus
                    // away from this overlay.
                    FocusJump.target = null
                    // A failing request is swallowed, so focus simply stays where it was.
                    runCatching { requester.requestFocus() }
                }
            }
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .bleedingScrim(Color(0xE6000000))
            // The scrim itself never takes focus; a tap on it dismisses.
            .focusProperties { canFocus = false }
            .soundClickable(
                interactionSource = overlayInteractionSource,
                indication = null,
                onClick = onDismiss,
            )
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = modifier
                // Focus may leave the panel only while a newer overlay sits on top of this one;
                // otherwise leaving is cancelled.
                .focusProperties {
                    // Without a stack the condition is false, so focus can never leave the panel;
                    // with one, it may leave only when this entry is not the last one registered.
                    exit = {
                        if (stack != null && stack.entries.lastOrNull() != entry) FocusRequester.Default
                        else FocusRequester.Cancel
                    }
                }
                .focusGroup()
                // Swallow clicks so the panel is not treated as a scrim tap.
                .focusProperties { canFocus = false }
                .clickable(indication = null, interactionSource = overlayInteractionSource, onClick = {}),
            contentAlignment = Alignment.TopStart,
        ) {
            // The content sees this overlay's focus start only when an overlay stack is present.
            CompositionLocalProvider(
                LocalOverlayStart provides if (stack != null) startAt else null,
            ) {
                content()
            }
        }
    }
}
