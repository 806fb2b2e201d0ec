package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import com.garromex.app.companion.InstalledSkin
import com.garromex.app.companion.SkinFit
import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.TouchStage

/**
 * Captures the overlay's drawing state and hands it, together with the draw scope, to [draw].
 */
internal fun touchControlsOverlay(
    fit: SkinFit,
    pressed: TouchPressed,
    skin: InstalledSkin,
    fgPlaced: TouchGeometry.Placed,
    basePlaced: TouchGeometry.Placed,
    style: TouchControlsStyle,
    dp: Density,
    stickLeft: Boolean,
    controlOpacityAlpha: Float,
    turboAll: Boolean,
    hdMode: Boolean,
    turboPressed: Set<TouchButton>,
    showDebug: Boolean,
    measurer: TextMeasurer,
    family: FontFamily,
    enabledState: State<Boolean>,
    fgStageState: MutableState<TouchStage>,
    draw: DrawScope.(
        SkinFit,
        TouchPressed,
        InstalledSkin,
        TouchGeometry.Placed,
        TouchGeometry.Placed,
        TouchControlsStyle,
        Density,
        Boolean,
        Float,
        Boolean,
        Boolean,
        Set<TouchButton>,
        Boolean,
        TextMeasurer,
        FontFamily,
        State<Boolean>,
        MutableState<TouchStage>,
    ) -> Unit,
): (DrawScope) -> Unit = { s: DrawScope ->
    s.draw(
        fit,
        pressed,
        skin,
        fgPlaced,
        basePlaced,
        style,
        dp,
        stickLeft,
        controlOpacityAlpha,
        turboAll,
        hdMode,
        turboPressed,
        showDebug,
        measurer,
        family,
        enabledState,
        fgStageState,
    )
}
