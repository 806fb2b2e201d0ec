package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.FieldHudLook

/** The field HUD's look ([FieldHudLook]) that the HUD's cards draw in; the game screen's HUD style provides it. */
internal val LocalHudLook = staticCompositionLocalOf { FieldHudLook.GAME }

/** The HUD's ink, in the companion's option colours. */
internal val ink: HudInk
    @Composable get() = HudInk(
        text = OptionColors.label,
        shadow = OptionColors.labelShadow,
        accent = OptionColors.value,
        accentShadow = OptionColors.valueShadow,
        onAccent = optionLook.listFill,
        muted = OptionColors.muted,
        cell = optionLook.listFill,
        cellOn = OptionColors.tabSelectedFill,
        divider = OptionColors.divider,
    )

/**
 * A HUD card's panel: the option list's fill, see-through in the glass and window looks as the
 * quick menu's window is, with pixel corners of [corner] units of [u].
 */
@Composable
internal fun Modifier.hudPanel(u: Dp, corner: Int): Modifier {
    val fill = optionLook.listFill.let { if (LocalHudLook.current == FieldHudLook.GAME) it else it.copy(alpha = 0.8f) }
    return background(fill, PixelRoundedShape(u * corner))
}
