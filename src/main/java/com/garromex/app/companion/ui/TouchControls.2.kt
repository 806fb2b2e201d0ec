package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.garromex.app.companion.InstalledSkin
import com.garromex.app.companion.SkinFit
import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchControlsStyle
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

private val PAD_ON = Color(0xFFFFCF5A) // FF engaged

// Highlight for the selected control while editing.
private val PAD_SELECT = Color(0xFFFFCF5A)

private fun writeSize(state: MutableState<IntSize>, size: IntSize) {
    state.value = size
}

private fun readSize(state: MutableState<IntSize>): IntSize = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun readCounter(state: MutableIntState): Int = state.intValue

/**
 * Multi-touch handling for the pad on the [PointerEventPass.Main] pass. While [inGame] is set, a new
 * touch is captured only when it hits a control and stays captured until it is released; otherwise
 * every touch is consumed.
 */
private fun PointerEvent.handleInGame(
    pass: PointerEventPass,
    pointerState: TouchControlsPointerState,
    tracker: TouchPressTracker,
    placed: State<TouchGeometry.Placed>,
    fit: State<SkinFit?>,
    style: State<TouchControlsStyle>,
    inGame: State<Boolean>,
    pressCount: MutableIntState,
) {
    // Only the Main pass is handled, so each event updates capture and held buttons once, not once
    // per pass.
    if (pass != PointerEventPass.Main) return
    // The hit model is rebuilt from current state on every event, so layout or style changes apply
    // from the next event.
    val model = TouchHitModel(placed.value, fit.value, style.value.eightWay)
    val capturing = inGame.value
    val capturedIds = pointerState.capturedIds
    val xs = pointerState.xs
    val ys = pointerState.ys
    val singleX = pointerState.singleX
    val singleY = pointerState.singleY
    var pressEdge = false
    var n = 0

    if (capturing) {
        changes.forEach { change ->
            when {
                // A new contact is captured only when it hits a control.
                change.pressed && !change.previousPressed -> {
                    singleX[0] = change.position.x
                    singleY[0] = change.position.y
                    // The new contact is tested alone with a count of 1. It is captured only if it
                    // hits a held button, a d-pad direction or a skin item.
                    if (touchHits(model, singleX, singleY, 1).let { it.held != 0 || it.dpad != 0 || it.skin != 0L }) {
                        capturedIds.add(change.id)
                        change.consume()
                        // Contacts beyond the capacity of xs are still captured and consumed, but
                        // they are left out of the held-button calculation.
                        if (n < xs.size) {
                            xs[n] = change.position.x; ys[n] = change.position.y; n++
                        }
                        pressEdge = true
                    }
                }
                // A captured contact is consumed until its release, and the release drops its id.
                // Contacts that were never captured are left unconsumed for other handlers.
                capturedIds.contains(change.id) -> {
                    change.consume()
                    if (change.pressed) {
                        if (n < xs.size) {
                            xs[n] = change.position.x; ys[n] = change.position.y; n++
                        }
                    } else capturedIds.remove(change.id)
                }
            }
        }
    } else {
        // Every contact is consumed and counted while it is pressed.
        capturedIds.clear()
        changes.forEach { c ->
            if (c.pressed && !c.previousPressed) pressEdge = true
            if (c.pressed) {
                if (n < xs.size) {
                    xs[n] = c.position.x
                    ys[n] = c.position.y
                    n++
                }
            }
            c.consume()
        }
    }
    // This counts events, not fingers. Two touches landing in the same event add only 1.
    if (pressEdge) pressCount.intValue = readCounter(pressCount) + 1
    // Make press/release level-triggered: held buttons are re-derived from every event.
    tracker.update(0, if (n == 0) TouchHits.NONE
        else touchHits(model, xs, ys, n))
}

/** Canvas content: the fitted skin when there is one, else the drawn pad. */
private fun DrawScope.drawPadCanvas(
    fit: SkinFit?,
    pressed: TouchPressed,
    skin: InstalledSkin?,
    placed: TouchGeometry.Placed,
    placedCurrent: TouchGeometry.Placed,
    style: TouchControlsStyle,
    density: Density,
    portrait: Boolean,
    scale: Float,
    mirrored: Boolean,
    compact: Boolean,
    hidden: Set<TouchButton>,
    ffOn: Boolean,
    measurer: TextMeasurer,
    family: FontFamily,
    skinBitmap: State<ImageBitmap?>,
    skinSize: MutableState<IntSize>,
) {
    if (fit != null) {
        // The skin is drawn only once its fit matches the current canvas size.
        if (fit.w == size.width && fit.h == size.height) drawSkin(fit, skinBitmap.value, pressed.skinItems)
        return
    }
    // Nothing is drawn while an installed skin still has a zero size.
    if (skin != null && readSize(skinSize) == IntSize.Zero) return
    // A layout placed for another canvas size is re-placed for this one on the fly, so controls
    // never draw at stale positions.
    drawTouchControls(
        if (placed.w == size.width && placed.h == size.height) placedCurrent
        else TouchGeometry.place(
            style, size.width, size.height, density.density, portrait, scale, mirrored,
            compact = compact, hidden = hidden,
        ),
        PadPaint(style), pressed, ffOn, measurer, family,
    )
}

/** Picks the skin representation for a [w] x [h] canvas; null when there is none. */
fun skinFit(skin: InstalledSkin?, w: Float, h: Float, portrait: Boolean): SkinFit? {
    // A zero or negative size gives no fit, which lets the drawn pad be used instead.
    if (skin == null || w <= 0f || h <= 0f) return null
    val representation = skin.skin.pick(w, h, portrait) ?: return null
    return SkinFit(representation, w, h, portrait)
}

/**
 * Draws the pad controls, in the modern smooth style or the classic pixel style. Below full [alpha]
 * the whole pad is composited once through a layer.
 */
private fun DrawScope.drawTouchControls(
    placed: TouchGeometry.Placed,
    paint: PadPaint,
    pressed: TouchPressed?,
    ffOn: Boolean,
    measurer: TextMeasurer,
    family: FontFamily,
    selected: TouchButton? = null,
    editing: Boolean = false,
    alpha: Float = 1f,
) {
    if (alpha < 1f) {
        // Composite the complete pad layer once; drawing each rim, glyph and shadow at alpha
        // would pile up translucency where they overlap.
        val compose = Paint().apply { this.alpha = alpha }
        drawContext.canvas.saveLayer(Rect(Offset.Zero, Size(placed.w, placed.h)), compose)
        // The call uses the default alpha of 1f, so the recursion stops after one level.
        drawTouchControls(placed, paint, pressed, ffOn, measurer, family, selected, editing)
        drawContext.canvas.restore()
        return
    }
    // step is the pixel unit for the classic style, never less than 1. For example, dp 3 gives
    // 3.75, which rounds to 4.
    val step = max(1f, (placed.dp * 1.25f).roundToInt().toFloat())
    // Pills of the same size share the smallest label size among them.
    val pillSize = placed.items.filter { it.shape == TouchGeometry.Shape.PILL }.groupBy { it.w.roundToInt() to it.h.roundToInt() }
        .mapValues { (_, pair) -> pair.minOf { labelSize(it, measurer, family, paint.modern) } }

    // The key is rounded the same way as in the grouping. Non-pill items get null and size their
    // own label.
    fun sizeFor(item: TouchGeometry.Item): Int? =
        if (item.shape == TouchGeometry.Shape.PILL) pillSize[item.w.roundToInt() to item.h.roundToInt()] else null

    if (paint.modern) {
        placed.items.forEach { item ->
            val held = pressed != null && pressed.has(item.button)
            when (item.shape) {
                TouchGeometry.Shape.CROSS -> drawSmoothCross(item, paint, placed.dp, pressed?.dpad ?: 0)
                else -> {
                    // For example, dp 2 gives an edge of 3 pixels.
                    val edge = max(1f, 1.5f * placed.dp)
                    if (item.shape == TouchGeometry.Shape.ROUND) {
                        val r = min(item.w, item.h) / 2f
                        drawCircle(paint.fill(item.button, held), r, Offset(item.cx, item.cy))
                        // The stroke is centred on its path, so shrinking the radius by half the
                        // edge keeps the rim inside the fill.
                        drawCircle(paint.edge, r - edge / 2f, Offset(item.cx, item.cy), style = Stroke(edge))
                    } else {
                        // A corner radius of half the height makes fully round pill ends.
                        val radius = CornerRadius(item.h / 2f, item.h / 2f)
                        drawRoundRect(paint.fill(item.button, held), Offset(item.left, item.top), Size(item.w, item.h), radius)
                        drawRoundRect(
                            paint.edge, Offset(item.left + edge / 2f, item.top + edge / 2f),
                            Size(item.w - edge, item.h - edge),
                            CornerRadius(item.h / 2f - edge / 2f, item.h / 2f - edge / 2f),
                            style = Stroke(edge),
                        )
                    }
                    drawLabel(
                        item, measurer, family,
                        if (item.button == TouchButton.FF && ffOn) PAD_ON else paint.inkOn(item.button), paint.shadowOn(item.button), step,
                        true, sizeFor(item),
                    )
                }
            }
            drawEditMark(item, selected, editing, step)
        }
        return
    }
    placed.items.forEach { item ->
        val held = pressed != null && pressed.has(item.button)
        when (item.shape) {
            TouchGeometry.Shape.CROSS ->
                drawCross(item, paint, step, pressed?.dpad ?: 0)
            TouchGeometry.Shape.ROUND, TouchGeometry.Shape.PILL -> {
                val radius = min(item.w, item.h) / 2f
                // Raised style: a base slab in the depth colour shows below the face, and a held
                // face drops down onto it. Other styles keep the face at rest.
                val raise = (if (paint.raised) 2f * step else 0f)
                val press = if (paint.raised && held) raise else 0f
                val slab = Size(item.w, item.h - raise)
                if (raise > 0f) drawPixelRoundRect(paint.depth(item.button), Offset(item.left, item.top + raise), slab, radius, step)
                val top = Offset(item.left, item.top + press)
                drawPixelRoundRect(paint.fill(item.button, held), top, slab, radius, step)
                if (paint.raised) drawPixelRoundFrame(paint.depth(item.button).copy(alpha = 0.6f), top, slab, radius, step, step)
                else {
                    // Outlined styles get a contrasting frame outside the face and a heavier edge.
                    if (paint.outline) drawPixelRoundFrame(paint.shadow.copy(alpha = 0.7f), Offset(top.x - step, top.y - step), Size(slab.width + step * 2, slab.height + step * 2), radius + step, step, step)
                    drawPixelRoundFrame(paint.edge, top, slab, radius, if (paint.outline) step * 2 else step, step)
                }
                val ink = if (item.button == TouchButton.FF && ffOn) PAD_ON else paint.inkOn(item.button)
                // The label is centred on the face. At rest it moves up by raise / 2, for example
                // 4 when raise is 8. When held, press equals raise, so it is not moved.
                drawLabel(
                    item.copy(cy = item.cy - (raise - press) / 2f), measurer, family, ink,
                    paint.shadowOn(item.button), step,
                    size = sizeFor(item),
                )
            }
        }
        drawEditMark(item, selected, editing, step)
    }
}

/** Dashed box around a control while editing; the selected control gets a heavier highlight. */
private fun DrawScope.drawEditMark(item: TouchGeometry.Item, selected: TouchButton?, editing: Boolean, step: Float) {
    if (!editing) return
    val ink = if (item.button == selected) PAD_SELECT else Color(0x99FFFFFF)
    // The box is 3 steps outside the control, with dashes as long as that gap and spaces of 2
    // steps.
    val pad = 3f * step
    drawRect(
        ink, Offset(item.left - pad, item.top - pad),
        Size(item.w + pad * 2, item.h + pad * 2),
        style = Stroke(if (item.button == selected) step * 2 else step, pathEffect = PathEffect.dashPathEffect(floatArrayOf(pad, step * 2))),
    )
}
