package com.garromex.app.companion.ui

import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.Role

/** Plays the menu click sound. Defaults to a no-op. */
val LocalClickSound = staticCompositionLocalOf<() -> Unit> { {} }

/** Whether game audio is silenced. Defaults to false. */
val LocalGameSilent = staticCompositionLocalOf<() -> Boolean> { { false } }

/**
 * [clickable] that records the clicked item in [FocusJump], registers it via
 * [menuFocusAction] and plays [LocalClickSound] after [onClick].
 */
fun Modifier.soundClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    // This is read inside composed, so each call site uses the nearest provided sound.
    val sound = LocalClickSound.current
    // Remembered so the same requester stays attached through recomposition; FocusJump is handed
    // this instance on click.
    val requester = remember { FocusRequester() }
    // The focus origin is recorded before onClick runs, and the sound plays only after onClick
    // returns. The same lambda goes to both menuFocusAction and clickable, so both paths behave
    // the same. It is rebuilt when onClick or sound changes.
    val action = remember(onClick, sound) { { FocusJump.from = requester; onClick(); sound() } }
    this
        .menuFocusAction(enabled, action)
        .focusRequester(requester)
        .clickable(enabled = enabled, onClick = action)
}

/** [soundClickable] with an explicit [indication]/[interactionSource]. */
fun Modifier.soundClickable(
    interactionSource: MutableInteractionSource,
    indication: Indication?,
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier = composed {
    val sound = LocalClickSound.current
    val requester = remember { FocusRequester() }
    // This uses the same ordering as the default overload. The interaction source and indication
    // reach only clickable, not menuFocusAction.
    val action = remember(onClick, sound) { { FocusJump.from = requester; onClick(); sound() } }
    this
        .menuFocusAction(enabled, action)
        .focusRequester(requester)
        .clickable(interactionSource = interactionSource, indication = indication,
            enabled = enabled, onClick = action)
}

/**
 * [clickable] with the same focus handling as [soundClickable], but without
 * the click sound. The [role] is forwarded.
 */
fun Modifier.menuClickable(
    enabled: Boolean = true,
    role: Role? = null,
    onClick: () -> Unit,
): Modifier = composed {
    val requester = remember { FocusRequester() }
    // This is keyed on onClick alone because no sound is captured.
    val action = remember(onClick) { { FocusJump.from = requester; onClick() } }
    this
        .menuFocusAction(enabled, action)
        .focusRequester(requester)
        .clickable(enabled = enabled, role = role, onClick = action)
}

/** [menuClickable] with an explicit [indication]/[interactionSource] (e.g. none). */
fun Modifier.menuClickable(
    interactionSource: MutableInteractionSource,
    indication: Indication?,
    enabled: Boolean = true,
    role: Role? = null,
    onClick: () -> Unit,
): Modifier = composed {
    val requester = remember { FocusRequester() }
    val action = remember(onClick) { { FocusJump.from = requester; onClick() } }
    this
        .menuFocusAction(enabled, action)
        .focusRequester(requester)
        .clickable(interactionSource = interactionSource, indication = indication,
            enabled = enabled, role = role, onClick = action)
}

/** A party or list slot's click: [soundClickable] when [sound], else [menuClickable]. */
fun Modifier.slotClickable(enabled: Boolean, sound: Boolean, onClick: () -> Unit): Modifier =
    if (sound) soundClickable(enabled, onClick) else menuClickable(enabled, onClick = onClick)
