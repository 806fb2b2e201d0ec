package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.ui.unit.times
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp

import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.ui.theme.gbaFocusRing

import kotlin.math.roundToInt

// Default handle and track heights, in base units.
private const val KNOB = 17
private const val TRACK = 9

/**
 * A pixel-art slider: a framed track, a fill running up to the handle, and
 * the framed handle itself. When [enabled], a tap or a horizontal drag sets
 * the value.
 */
@Composable
fun GbaSlider(
    slider: SettingSlider,
    m: GbaTextMetrics,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    knobUnits: Int = KNOB,
    trackUnits: Int = TRACK,
) {
    // Interaction and semantics are registered once (`pointerInput(Unit)`), so
    // they read the current slider through this holder.
    val current = rememberUpdatedState(slider)
    val widget = OptionColors.titleLayers
    val paper = OptionColors.titleFill
    val fill = if (enabled) OptionColors.value else OptionColors.muted

    // valueAt inverts the draw-time handle position (half the knob plus its
    // travel) to set the value under a pointer x.
    fun valueAt(x: Float, width: Float, px: Float) {
        val knobPx = knobUnits * px
        // Maps the pointer so the handle centre lands under it: with width 200 and knobPx 20, x =
        // 10 gives 0, x = 190 gives 1 and x = 100 gives 0.5; points past either end clamp.
        val snapped = ((x - knobPx / 2) / (width - knobPx)).coerceIn(0f, 1f)
        val s = current.value
        val span = s.range.last - s.range.first
        // Rounds to the nearest whole value in the range, e.g. 0.5 of 0..10 gives 5.
        s.set((s.range.first + snapped * span).roundToInt())
    }

    Canvas(
        modifier
            .height(m.u * knobUnits)
            .semantics {
                val s = current.value
                progressBarRangeInfo = ProgressBarRangeInfo(
                    s.value.toFloat(),
                    s.range.first.toFloat().rangeTo(s.range.last.toFloat()),
                    (s.range.last - s.range.first) / s.step - 1,
                )
                // Accessibility passes a float, so it is rounded; returning true reports the
                // action as handled.
                setProgress { next -> current.value.set(next.roundToInt()); true }
            }
            .then(
                if (!enabled) Modifier
                else Modifier.pointerInput(Unit) {
                    // Converted inside the pointer scope, where the density is available; size
                    // there is in whole pixels.
                    val px = m.u.toPx()
                    detectTapGestures { valueAt(it.x, size.width.toFloat(), px) }
                }.pointerInput(Unit) {
                    val px = m.u.toPx()
                    // Drag start sets the value at the touch point at once; each move is consumed
                    // so enclosing scrollers don't also take the horizontal drag.
                    detectHorizontalDragGestures(
                        onDragStart = { valueAt(it.x, size.width.toFloat(), px) },
                        onHorizontalDrag = { change, _ ->
                            change.consume()
                            valueAt(change.position.x, size.width.toFloat(), px)
                        },
                    )
                },
            ),
    ) {
        val px = m.u.toPx()
        drawSlider(slider.fraction, px, widget, paper, fill, knobUnits, trackUnits)
    }
}

/**
 * Draws the track centred on the pixel grid, the [fill] up to the handle
 * centre, and the handle at [fraction] of the travel.
 */
private fun DrawScope.drawSlider(
    fraction: Float,
    px: Float,
    frame: List<Pair<Color, Int>>,
    paper: Color,
    fill: Color,
    knobUnits: Int,
    trackUnits: Int,
) {
    val knobPx = knobUnits * px
    val trackPx = trackUnits * px
    // Top of the track, rounded to whole base units to stay on the pixel grid: height 17 units
    // with track 9 gives 4 units down.
    val centerY = ((size.height - trackPx) / 2f / px).roundToInt() * px
    // Total frame thickness in pixels, used as the fill inset.
    val ring = frame.sumOf { it.second } * px

    translate(top = centerY) {
        drawLayeredBoxSized(frame.inPx(px), paper, Size(size.width, trackPx), trackPx / 2f, px)
    }

    // The fill sits inside the track's frame rings and runs up to the handle
    // centre.
    val inset = ring
    // Left edge of the handle; it travels width minus knob, snapped to whole units.
    val x = ((size.width - knobPx) * fraction.coerceIn(0f, 1f) / px).roundToInt() * px
    // Skipped while the handle centre is still inside the frame ring, which would give the fill
    // zero or negative width.
    if (x + knobPx / 2 > inset)
        drawPixelRoundRect(
            fill,
            Offset(inset, centerY + inset),
            Size(x + knobPx / 2 - inset, trackPx - 2 * inset),
            (trackPx - 2 * inset) / 2f,
            px,
        )

    // The canvas is knobUnits tall, so this is normally 0.
    val knobY = ((size.height - knobPx) / 2f / px).roundToInt() * px
    translate(left = x, top = knobY) {
        drawLayeredBoxSized(frame.inPx(px), paper, Size(knobPx, knobPx), knobPx / 2f, px)
    }
}

/**
 * Draws [layers] as nested pixel round rects, each inset by the thickness of
 * the layers before it, then [fill] inside them.
 */
private fun DrawScope.drawLayeredBoxSized(
    layers: List<Pair<androidx.compose.ui.graphics.Color, Float>>,
    fill: androidx.compose.ui.graphics.Color,
    box: Size,
    initialRadius: Float,
    px: Float,
) {
    var radius = initialRadius
    var insetFromEdge = 0f
    // Each layer is drawn over the previous one, inset by the thicknesses so far, leaving a ring
    // of its own width visible.
    for ((color, thick) in layers) {
        drawPixelRoundRect(
            color,
            Offset(insetFromEdge, insetFromEdge),
            Size(box.width - 2 * insetFromEdge, box.height - 2 * insetFromEdge),
            radius.coerceAtLeast(0f),
            px,
        )
        insetFromEdge += thick
        radius -= thick
    }
    drawPixelRoundRect(
        fill,
        Offset(insetFromEdge, insetFromEdge),
        Size(box.width - 2 * insetFromEdge, box.height - 2 * insetFromEdge),
        radius.coerceAtLeast(0f),
        px,
    )
}

/**
 * A popup with a title line showing the current [value], a row of `-`, the
 * slider and `+`, and a DONE button.
 */
@Composable
fun OptionSliderPopup(
    title: String,
    value: String,
    slider: SettingSlider,
    m: GbaTextMetrics,
    onDismiss: () -> Unit,
    onDone: () -> Unit = onDismiss,
) {
    OptionOverlay(onDismiss, Modifier.widthIn(max = 560.dp)) {
        Column {
            OptionTitleWindow(title, m, title2 = value)
            Spacer(Modifier.height(4 * m.u))
            OptionListWindow(m, Modifier.fillMaxWidth()) {
                val gap = 8 * m.u
                Column(
                    Modifier.padding(horizontal = gap, vertical = gap),
                    verticalArrangement = Arrangement.spacedBy(gap),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6 * m.u),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val step = slider.step
                        val rowH = m.rowHeight * 1.2f
                        OptionButton("-", m, { slider.set(slider.value - step) },
                            Modifier.size(rowH))
                        // Takes the width left between the two buttons.
                        SliderStop(slider, m, Modifier.weight(1f))
                        OptionButton("+", m, { slider.set(slider.value + step) },
                            Modifier.size(rowH))
                    }
                    OptionButton(
                        tk("DONE"),
                        m,
                        onDone,
                        Modifier
                            .fillMaxWidth()
                            .height(m.rowHeight * 1.3f),
                        value = true,
                    )
                }
            }
        }
    }
}

/** The slider as a focusable stop registered with the overlay's focus walk;
 *  key events go to [SettingSlider.onKey] and the focus ring shows while it
 *  is focused. */
@Composable
private fun SliderStop(slider: SettingSlider, metrics: GbaTextMetrics, modifier: Modifier) {
    val focus = remember { FocusRequester() }
    LocalOverlayStart.current?.register(focus, true)
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier
            .focusRequester(focus)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .onPreviewKeyEvent { slider.onKey(it) }
            .gbaFocusRing(focused, PixelRoundedShape(3 * metrics.u))
            .padding(3 * metrics.u),
    ) {
        // Larger handle and track than the defaults.
        GbaSlider(
            slider, metrics, true,
            Modifier.fillMaxWidth(),
            knobUnits = 23,
            trackUnits = 13,
        )
    }
}
