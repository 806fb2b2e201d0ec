package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.TouchStage

/**
 * Captures the editor body's state and hands it, together with the constraints scope, the composer and
 * its flags, to [content].
 */
internal fun touchLayoutContent(
    fgPlaced: TouchGeometry.Placed,
    stage: TouchStage,
    area: Rect,
    placedState: State<*>,
    stickLeft: Boolean,
    bitmap: ImageBitmap?,
    style: TouchControlsStyle,
    measurer: TextMeasurer,
    family: FontFamily,
    items: List<*>,
    metrics: GbaTextMetrics,
    layoutMap: Map<*, *>,
    hitSlop: Boolean,
    selectedState: MutableState<*>,
    draggingState: MutableState<*>,
    pressedState: MutableState<*>,
    ffHeld: MutableState<*>,
    onDismiss: () -> Unit,
    triHeld: MutableState<*>,
    turboHeld: MutableState<*>,
    content: (
        TouchGeometry.Placed,
        TouchStage,
        Rect,
        State<*>,
        Boolean,
        ImageBitmap?,
        TouchControlsStyle,
        TextMeasurer,
        FontFamily,
        List<*>,
        GbaTextMetrics,
        Map<*, *>,
        Boolean,
        MutableState<*>,
        MutableState<*>,
        MutableState<*>,
        MutableState<*>,
        () -> Unit,
        MutableState<*>,
        MutableState<*>,
        BoxWithConstraintsScope,
        Composer,
        Int,
    ) -> Unit,
): (BoxWithConstraintsScope, Composer, Int) -> Unit = { s: BoxWithConstraintsScope, composer: Composer, changed: Int ->
    content(
        fgPlaced,
        stage,
        area,
        placedState,
        stickLeft,
        bitmap,
        style,
        measurer,
        family,
        items,
        metrics,
        layoutMap,
        hitSlop,
        selectedState,
        draggingState,
        pressedState,
        ffHeld,
        onDismiss,
        triHeld,
        turboHeld,
        s,
        composer,
        changed,
    )
}
