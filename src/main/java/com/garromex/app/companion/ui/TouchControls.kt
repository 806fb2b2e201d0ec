package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchStage
import kotlin.math.roundToInt
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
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
import com.garromex.app.companion.TouchControlsStyle
import kotlin.math.max
import kotlin.math.min
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import com.garromex.app.companion.i18n.tr
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import com.garromex.app.companion.ui.theme.pixelFontFamily
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garromex.app.companion.TouchLayout
import com.garromex.app.companion.TouchPlace
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.input.pointer.pointerInput
import com.garromex.app.companion.i18n.tk

/** Idle pad alpha floor and fade delay. */
private const val IDLE_ALPHA = 0.18f
private const val IDLE_MS = 4_000L

private val PAD_ON = Color(0xFFFFCF5A)
private val PAD_SELECT = Color(0xFFFFCF5A)

private val MODERN_TEXT = TextStyle(fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)

/**
 * Lay out the live stage. In portrait the game sits at the top below the
 * status bar and [PortraitLayout] arranges the companion band and the pad
 * beneath it; [padStrip] is passed on to that arrangement.
 * Landscape centers the game area below the status bar and lets the pad
 * cover the whole screen.
 */
fun simulateTouchStage(
    w: Float, h: Float, dp: Float,
    gameAspect: Float = 1.5f,
    statusBar: Float = 0f,
    portraitRatio: Float = 0.87096775f,
    underGame: Boolean = true,
    gameBoy: Boolean = false,
    expand: Boolean = false,
    padStrip: Int = 0,
): TouchStage {
    // A square screen takes the landscape path.
    val portrait = h > w
    if (portrait) {
        val gameH = w / gameAspect
        val gameTop = (gameH + statusBar).roundToInt()
        val frame = (22 * dp).roundToInt()
        val arr = PortraitLayout.arrange(
            w.roundToInt(), h.roundToInt(), gameTop, frame, portraitRatio, underGame,
            expand, padStrip,
        )
        // The game keeps its aspect and shrinks when the layout leaves less room above.
        val gameH2 = minOf(gameH, arr.gameBottom - statusBar)
        val gameW = gameH2 * gameAspect
        val game = if (expand) {
            // With expand the game fills the full width down to gameAreaBottom and ignores its
            // aspect.
            Rect(0f, statusBar, w, arr.gameAreaBottom.toFloat())
        } else {
            Rect((w - gameW) / 2f, statusBar, (gameW + w) / 2f, gameH2 + statusBar)
        }
        val companion = Rect(
            0f, arr.companionTop.toFloat(), w,
            (arr.companionTop + arr.companionHeight).toFloat(),
        )
        return TouchStage(
            w, h, dp, true, game,
            Rect(0f, arr.padTop.toFloat(), w, arr.padBottom.toFloat()), companion, gameAspect, gameBoy,
        )
    } else {
        val status = h - statusBar
        // Width is capped by the screen or by the height below the status bar; e.g. w=2400,
        // h=1080, statusBar=80, aspect 1.5 gives gameW=1500, gameH=1000, left=450, top=80.
        val gameW = minOf(w, status * gameAspect)
        val gameH = gameW / gameAspect
        val left = (w - gameW) / 2f
        val top = (status - gameH) / 2f + statusBar   // centered below the status bar
        return TouchStage(w, h, dp, false, Rect(left, top, left + gameW, top + gameH), Rect(0f, 0f, w, h), null, gameAspect, gameBoy)
    }
}

/**
 * Maps the first [n] touch points to button bits, d-pad direction bits and,
 * with a fitted skin, one bit per placed item (up to 64) whose touch rect
 * contains a point. Points inside an excluded rect are ignored.
 */
fun touchHits(model: TouchHitModel, xs: FloatArray, ys: FloatArray, n: Int): TouchHits {
    val placed = model.placed
    val slop = 10 * placed.dp
    val fit = model.fit
    var freeBits = 0L
    var bits = 0
    var dpadBits = 0
    for (i in 0 until n) {
        val x = xs[i]
        val y = ys[i]
        // Excluded rects are half-open, so a point on their right or bottom edge still counts; a
        // point inside skips every hit for that touch.
        if (model.excluded.any { x >= it.left && x < it.right && y >= it.top && y < it.bottom }) continue
        if (fit != null) {
            val (buttons, dpad) = fit.touch(x, y, model.eightWay)
            bits = bits or buttons
            dpadBits = dpadBits or dpad
            // Only the first 64 items can get a bit, since each takes one bit of a Long.
            fit.items.forEachIndexed { index, item ->
                if (index < 64 && x >= item.touch.left && x <= item.touch.right &&
                    y >= item.touch.top && y <= item.touch.bottom
                ) {
                    freeBits = freeBits or (1L shl index)
                }
            }
        } else {
            for (item in TouchGeometry.hits(placed, x, y, slop)) {
                // Bits are ORed across points, so a button held by two fingers still sets one bit.
                bits = bits or (1 shl item.button.ordinal)
                if (item.button == TouchButton.DPAD) {
                    // The direction comes from the offset to the pad center, with half the pad
                    // width as radius.
                    dpadBits = dpadBits or TouchGeometry.dpadBits(x - item.cx, y - item.cy, item.w / 2, model.eightWay)
                }
            }
        }
    }
    return TouchHits(bits, dpadBits, freeBits)
}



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
internal fun PointerEvent.handleInGame(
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
internal fun DrawScope.drawPadCanvas(
    fit: SkinFit?,
    pressed: TouchPressed,
    skin: InstalledSkin?,
    placed: TouchGeometry.Placed,
    placedCurrent: TouchGeometry.Placed,
    style: TouchControlsStyle,
    density: Density,
    portrait: Boolean,
    gameAspect: Float,
    gameBoy: Boolean,
    ds: Boolean,
    unavailable: Set<TouchButton>,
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
            style, size.width, size.height, density.density, portrait, gameAspect, gameBoy,
            ds = ds, unavailable = unavailable,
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
                    false, sizeFor(item),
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


// Direction bits in [dirs]: 16 = right, 32 = left, 64 = up, 128 = down.
private fun DrawScope.drawSmoothCross(it: TouchGeometry.Item, paint: PadPaint, p: Float, dirs: Int) {
    // For w = 100: len = 36, r = 7.92.
    val w = it.w; val len = w * 0.36f; val cx = it.cx; val cy = it.cy; val r = len * 0.22f
    drawCircle(paint.disc, w / 2f, Offset(cx, cy))
    val cross = Path().apply {
        op(roundRectPath(r, cx - len / 2f, it.top, len, w),
           roundRectPath(r, it.left, cy - len / 2f, w, len), PathOperation.Union)
    }
    drawPath(cross, paint.cross(false))
    // Each lit band runs from the pad's outer edge to its centre line.
    val reach = w / 2f - len / 2f + len / 2f
    highlightSmoothCross(dirs, this, paint, cross, 64, cx - len / 2f, it.top, len, reach)
    highlightSmoothCross(dirs, this, paint, cross, 128, cx - len / 2f, cy, len, reach)
    highlightSmoothCross(dirs, this, paint, cross, 32, it.left, cy - len / 2f, reach, len)
    highlightSmoothCross(dirs, this, paint, cross, 16, cx, cy - len / 2f, reach, len)
    drawPath(cross, paint.edge, style = Stroke(width = max(1f, 1.5f * p)))
    // The tip sits ad from the centre. For w = 100: ad = 34.88, ah = 7.2.
    val ah = len * 0.2f; val ad = w / 2f - len * 0.42f
    arrowHead(cx, cy, ad, 0, -1, ah, this, paint)
    arrowHead(cx, cy, ad, 0, 1, ah, this, paint)
    arrowHead(cx, cy, ad, -1, 0, ah, this, paint)
    arrowHead(cx, cy, ad, 1, 0, ah, this, paint)
}

private fun roundRectPath(r: Float, x: Float, y: Float, wd: Float, ht: Float): Path =
    Path().apply { addRoundRect(RoundRect(x, y, x + wd, y + ht, CornerRadius(r, r))) }

private fun highlightSmoothCross(dirs: Int, s: DrawScope, paint: PadPaint, cross: Path, mask: Int, l: Float, t: Float, w: Float, h: Float) {
    if ((dirs and mask) != 0) {
        val seg = Path()
        val band = Path().apply { addRect(Rect(l, t, l + w, t + h)) }
        // Intersecting keeps the lit part inside the cross's rounded outline.
        seg.op(cross, band, PathOperation.Intersect)
        s.drawPath(seg, paint.cross(true))
    }
}

private fun arrowHead(cx: Float, cy: Float, d: Float, ux: Int, uy: Int, size: Float,
                      s: DrawScope, paint: PadPaint) {
    val tx = cx + ux * d; val ty = cy + uy * d
    val path = Path().apply {
        // The tip points along (ux, uy). The base lies size behind it and spans 2 * size across.
        if (ux != 0) { moveTo(tx, ty); lineTo(tx - ux * size, ty - size); lineTo(tx - ux * size, ty + size) }
        else { moveTo(tx, ty); lineTo(tx - size, ty - uy * size); lineTo(tx + size, ty - uy * size) }
        close()
    }
    s.drawPath(path, paint.arrow)
}

// --- Text -------------------------------------------------------------------
private fun DrawScope.labelSize(it: TouchGeometry.Item, measurer: TextMeasurer,
                                font: FontFamily, modern: Boolean): Int {
    val txt = tr(it.button.face)
    // An empty face is never measured and yields Int.MAX_VALUE.
    if (txt.isEmpty()) return Int.MAX_VALUE
    val lines = txt.count { c -> c == '\n' } + 1
    val limit = it.w * if (it.shape == TouchGeometry.Shape.ROUND) 0.78f else 0.86f
    return if (modern) {
        // Lines share 55% of the height: h = 80 with two lines starts at 22 sp.
        var sp = (if (lines > 1) it.h * 0.55f / lines
                  else it.h * (if (it.shape == TouchGeometry.Shape.ROUND) 0.42f else 0.5f)).roundToInt()
        // Stops at 6 sp even if the text still overflows the limit.
        while (sp > 6 && measurer.measure(txt, style = MODERN_TEXT.copy(fontSize = sp.toSp(), lineHeight = (sp * 1.05f).toSp())).size.width > limit) sp--
        sp
    } else {
        // This is a scale unit: labelWidth draws the font at 16 * px and the line height at 11 *
        // px. For one line on a square key, h = 90 gives 90 * 0.44 / 9 = 4.4, so px = 4.
        var px = max(1, if (lines > 1) (it.h * 0.5f / lines / 9f).toInt()
                        else (it.h * (if (it.shape == TouchGeometry.Shape.ROUND) 0.34f else 0.44f) / 9f).roundToInt())
        while (px > 1 && labelWidth(measurer, txt, this, px, font) > limit) px--
        px
    }
}

private fun labelWidth(measurer: TextMeasurer, txt: String, s: DrawScope, px: Int, font: FontFamily): Int =
    measurer.measure(txt, style = TextStyle(
        fontSize = s.run { (px * 16f).toSp() }, fontFamily = font,
        textAlign = TextAlign.Center, lineHeight = s.run { (px * 11f).toSp() },
    )).size.width

// --- The pixel d-pad -----------------------------------------------------------
// The disc, the cross arms and the arrows are built from whole [p]-sized pixel cells.
private fun DrawScope.drawCross(it: TouchGeometry.Item, paint: PadPaint, p: Float, dirs: Int) {
    val w = it.w
    // For example, w = 100 and p = 4 gives 36 / 4 = 9 cells, so len = 36.
    val len = (w * 0.36f / p).roundToInt() * p // arm width, a whole number of cells
    val cx = it.cx; val cy = it.cy

    val discRadius = w / 2f
    val dr = 2 * p // arm corner radius; also the raised drop and the ring width

    // An arm rectangle shrunk (shift > 0) or grown (shift < 0) by [shift] on every side.
    fun rect(x: Float, y: Float, wd: Float, ht: Float, shift: Float) =
        pixelRoundRectPath(Size(wd - 2 * shift, ht - 2 * shift),
            max(0f, dr - shift), p, Offset(x + shift, y + shift))
    fun crossPath(shift: Float) = Path().apply {
        op(rect(cx - len / 2f, it.top, len, w, shift),
           rect(it.left, cy - len / 2f, w, len, shift), PathOperation.Union)
    }
    drawPixelRoundRect(paint.disc, Offset(it.left, it.top), Size(w, w), discRadius, p)
    val cross = crossPath(0f)
    val crossInset = crossPath(p)
    // A raised pad shows a darkened copy of the cross dropped below it.
    if (paint.raised) translate(0f, dr) {
        drawPath(cross, lerp(paint.cross(false), Color.Black, 0.55f))
    }
    // Only the inset is filled here. The one-cell gap to the full cross is covered later by the
    // ring or outline, after the highlights, so they never paint over it.
    drawPath(crossInset, paint.cross(false))
    // Each lit band runs from the pad's outer edge to its centre line.
    val reach = discRadius - len / 2f + len / 2f
    highlightCross(dirs, 64, cx - len / 2f, it.top, len, reach, this, paint, crossInset)
    highlightCross(dirs, 128, cx - len / 2f, cy, len, reach, this, paint, crossInset)
    highlightCross(dirs, 32, it.left, cy - len / 2f, reach, len, this, paint, crossInset)
    highlightCross(dirs, 16, cx, cy - len / 2f, reach, len, this, paint, crossInset)
    // The ring between the cross and its inset.
    val cross2 = Path().apply { op(cross, crossInset, PathOperation.Difference) }
    val rimPath = Path().apply { op(crossPath(-p), cross, PathOperation.Difference) } // one cell outside the cross
    if (paint.outline) {
        // Outline: a shaded rim outside the cross and an edge-coloured ring inside it.
        drawPath(rimPath, paint.shadow.copy(alpha = 0.7f))
        val ringPath = Path().apply {
            // This ring is dr (2p) wide and lies inside the cross.
            op(cross, crossPath(dr), PathOperation.Difference)
        }
        drawPath(ringPath, paint.edge)
    } else {
        drawPath(cross2, if (paint.raised) lerp(paint.cross(false), Color.Black, 0.4f) else paint.edge)
    }

    // Stepped arrows: three rows of cells, widening away from the tip.
    val arm = max(p, (len * 0.1f / p).roundToInt() * p)
    val ad = discRadius - len * 0.42f
    fun arrow(ux: Int, uy: Int) {
        val tx = cx + ux * ad; val ty = cy + uy * ad
        repeat(3) { i ->
            val t = i * arm; val run = (2 * i + 1) * arm
            if (ux != 0) {
                // x is the cell's left edge for ux = 1 and its right edge for ux = -1, so min
                // picks the left edge. Either way, row i covers the band from t to t + arm behind
                // the tip.
                val x = tx - (t + arm) * ux
                drawRect(paint.arrow, Offset(min(x, ux * arm + x), ty - run / 2), Size(arm, run))
            } else {
                val y = ty - (t + arm) * uy
                drawRect(paint.arrow, Offset(tx - run / 2, min(y, uy * arm + y)), Size(run, arm))
            }
        }
    }
    arrow(0, -1); arrow(0, 1); arrow(-1, 0); arrow(1, 0)
}

private fun highlightCross(dirs: Int, mask: Int, l: Float, t: Float, w: Float, h: Float,
                           s: DrawScope, paint: PadPaint, cross: Path) {
    if ((dirs and mask) != 0) {
        val seg = Path()
        val band = Path().apply { addRect(Rect(l, t, l + w, t + h)) }
        seg.op(cross, band, PathOperation.Intersect)
        s.drawPath(seg, paint.cross(true))
    }
}


private fun DrawScope.drawLabel(
    item: TouchGeometry.Item,
    measurer: TextMeasurer,
    font: FontFamily,
    ink: Color,
    shadow: Color,
    step: Float,
    modern: Boolean,
    /** Label size in px; when null it is computed with labelSize. */
    sizePx: Int? = null,
) {
    val text = tr(item.button.face)
    // Buttons with an empty translated face get no label.
    if (text.isEmpty()) return
    val fontPx = sizePx ?: labelSize(item, measurer, font, modern)
    // Modern: font text drawn at its final size, centered on item.cx/cy.
    if (modern) {
        val size = fontPx.toSp()
        val spacing = (fontPx * 1.05f).toSp()
        val laid = measurer.measure(
            text, MODERN_TEXT.copy(color = ink, fontSize = size, lineHeight = spacing))
        val tl = Offset(item.cx - laid.size.width / 2f,
            item.cy - laid.size.height / 2f)
        // Drop shadow: a half-transparent copy offset downward.
        drawText(laid, color = shadow.copy(alpha = 0.5f),
            topLeft = tl + Offset(0f, maxOf(1f, fontPx / 14f)))
        drawText(laid, color = ink, topLeft = tl)
        return
    }
    val fg = ink
    val outline = shadow
    val laid = measurer.measure(
        text,
        style =
            TextStyle(
                color = fg,
                fontSize = (fontPx * 16f).toSp(),
                fontFamily = font,
                textAlign = TextAlign.Center,
                lineHeight = (fontPx * 11f).toSp(),
            ),
    )
    // Round onto whole pixels so the glyph bitmaps stay crisp.
    val x = (item.cx - laid.size.width / 2f).roundToInt().toFloat()
    val y = (item.cy - laid.size.height / 2f).roundToInt().toFloat()
    // Shadow copies offset right, down and diagonally by the label size.
    val o = fontPx.toFloat()
    // In the pixel-font path, fontPx is a scale step: fontPx 2 gives 32 px text with 22 px line
    // height, and shadows at (2,0), (0,2) and (2,2).
    for ((dx, dy) in listOf(o to 0f, 0f to o, o to o)) {
        drawText(laid, color = outline, topLeft = Offset(x + dx, y + dy))
    }
    drawText(laid, color = fg, topLeft = Offset(x, y))
}


/**
 * Draws a framed preview of the stage with the touch controls, or with the
 * chosen skin when there is one.
 */
@Composable
fun TouchControlsPreview(
    stage: TouchStage,
    style: TouchControlsStyle,
    bitmap: ImageBitmap?,
    modifier: Modifier = Modifier,
    skin: InstalledSkin? = null,
) {
    // Keeps up to 24 measured layouts cached across redraws.
    val measurer = rememberTextMeasurer(24)
    val font = pixelFontFamily()
    // Skin fitted to the stage area.
    val fit = remember(stage, skin) { skinFit(skin, stage.area.width, stage.area.height, stage.portrait) }
    val skinImage = rememberSkinImage(skin, fit)
    // Buttons placed by TouchGeometry for the stage area.
    val items =
        remember(stage, style) {
            TouchGeometry.place(
                style,
                stage.area.width,
                stage.area.height,
                stage.dp,
                stage.portrait,
                stage.gameAspect,
                stage.gameBoy,
                ds = stage.ds,
            )
        }
    Canvas(modifier = modifier) {
        val px = gbaPixelPx(this)
        // Portrait shows a band of the stage around the game area, grown to fill
        // the canvas height; landscape shows the whole stage.
        val os = px * 3f
        // The portrait band reaches 12% of the stage width above and below the area, clamped to
        // the stage.
        val surfTop = if (stage.portrait) (stage.area.top - stage.w * 0.12f).coerceAtLeast(0f) else 0f
        val surfBottom =
            if (stage.portrait) (stage.area.bottom + stage.w * 0.12f).coerceAtMost(stage.h) else stage.h
        // The scale fits both the stage width and the band height inside the canvas, leaving room
        // for the outline on every side.
        val z0 = minOf((size.width - os * 2) / stage.w, (size.height - os * 2) / (surfBottom - surfTop))
        var yTop = surfTop
        var yBottom = surfBottom
        if (stage.portrait) {
            // Extra stage rows, beyond the band, needed to fill the canvas height at scale z0. It
            // is positive when width limits z0. For example, a 300-unit band scaled to 500 px of a
            // 600 px inner height gives 360 rows, so crop = 60 and the band grows 30 rows each
            // way.
            val crop = (size.height - os * 2) / z0 - (yBottom - yTop)
            if (crop > 0f) {
                yTop -= crop / 2f
                yBottom += crop / 2f
                // Growth past an edge is moved to the other side so the band stays inside the
                // stage. When the band is taller than the stage, yTop ends clamped at 0.
                if (yTop < 0f) {
                    yBottom -= yTop
                    yTop = 0f
                }
                if (yBottom > stage.h) {
                    yTop -= yBottom - stage.h
                    yBottom = stage.h
                }
                yTop = yTop.coerceAtLeast(0f)
            }
        }
        val surfH = (yBottom - yTop) * z0
        // The framed surface is centered on the canvas.
        val ox = (size.width - stage.w * z0) / 2f
        val oy = (size.height - surfH) / 2f
        // Cropped edges get no outline; the corners are only rounded when nothing is cropped.
        val cropTop = yTop > 0f
        val cropBottom = yBottom < stage.h
        drawPixelRoundRect(
            androidx.compose.ui.graphics.Color(0xFF1C1C22),
            Offset(ox - os, oy - (if (cropTop) 0f else os)),
            Size(stage.w * z0 + 2f * os,
                (if (cropTop) 0f else os) + surfH + (if (cropBottom) 0f else os)),
            radius = if (!cropTop && !cropBottom) 5 * px else px,
            pixel = px,
        )
        clipRect(ox, oy, ox + stage.w * z0, oy + surfH) {
            drawRect(Color.Black, Offset(ox, oy),
                Size(stage.w * z0, surfH))
            // Stage coordinates: the visible band moved to the frame's top and scaled to fit.
            withTransform({
                // Stage row yTop lands at the frame's top edge oy.
                translate(ox, oy - yTop * z0)
                scale(z0, z0, Offset.Zero)
            }) {
                if (fit != null) {
                    // fit.game is relative to the stage area, so it is shifted into stage
                    // coordinates.
                    val game = fit.game?.translate(stage.area.topLeft)
                    drawStage(if (game != null) stage.copy(game = game) else stage, bitmap)
                    translate(stage.area.left, stage.area.top) {
                        // Translucent skins are drawn through a layer at the style's opacity.
                        if (fit.rep.translucent) {
                            // The opacity is applied once to the whole skin through the layer.
                            // saveLayer must always be paired with the restore below.
                            val group = Paint()
                            group.alpha = style.opacity / 100f
                            drawContext.canvas.saveLayer(
                                androidx.compose.ui.geometry.Rect(Offset.Zero, Size(fit.w, fit.h)), group,
                            )
                            drawSkin(fit, skinImage.value)
                            drawContext.canvas.restore()
                        } else {
                            drawSkin(fit, skinImage.value)
                        }
                    }
                } else {
                    drawStage(stage, bitmap)
                    translate(stage.area.left, stage.area.top) {
                        drawTouchControls(items, PadPaint(style), null, false, measurer, font,
                            alpha = style.opacity / 100f)
                    }
                }
            }
        }
    }
}

/** The game area of a preview without a screenshot: one plain fill. */
private fun DrawScope.drawStandIn(screen: Rect) {
    drawRect(Color(0xFF6F8A5C), screen.topLeft, screen.size)
}

internal fun DrawScope.drawStage(stage: TouchStage, shot: ImageBitmap?) {
    val screen = stage.game
    if (shot != null) {
        // The screenshot is scaled up crisp, without filtering.
        drawImage(
            shot,
            dstOffset = IntOffset(screen.left.roundToInt(), screen.top.roundToInt()),
            dstSize = IntSize(screen.width.roundToInt(), screen.height.roundToInt()),
            filterQuality = FilterQuality.None,
        )
    } else {
        clipRect(left = screen.left, top = screen.top, right = screen.right, bottom = screen.bottom) {
            drawStandIn(screen)
        }
    }
    stage.companion?.let { area ->
        drawRect(Color(0xFF6D8FC7), topLeft = area.topLeft, size = area.size)
        // The companion sketch is laid out on a grid 120 cells wide. A 240 px area gives 2 px
        // cells: an 8 px inset and a 24 px title bar.
        val cell = area.width / 120f
        drawRect(
            OptionColors.titleFill,
            topLeft = area.topLeft + Offset(4 * cell, 4 * cell),
            size = Size(area.width - 8 * cell, 12 * cell),
        )
        drawRect(
            OptionColors.listFill,
            topLeft = area.topLeft + Offset(4 * cell, 20 * cell),
            size = Size(area.width - 8 * cell, area.height - 24 * cell),
        )
        // Rows start 26 cells down and sit 10 cells apart, capped at 8. A height of 120 cells
        // gives (120 - 30) / 10 = 9, which is capped to 8. Below 30 cells the count is zero or
        // negative, and repeat then draws nothing.
        val rows = ((area.height - 30 * cell) / (10 * cell)).toInt().coerceAtMost(8)
        repeat(rows) { i ->
            drawRect(
                OptionColors.muted,
                topLeft = area.topLeft + Offset(10 * cell, 26 * cell + 10 * cell * i),
                size = Size(area.width * 0.35f, 3 * cell),
            )
        }
    }
}

// Body of the layout editor: the editing surface, the bar with its buttons,
// and the hidden-button and reset dialogs.
@Composable
fun BoxWithConstraintsScope.touchLayoutEditorContent(placed: TouchGeometry.Placed, stage: TouchStage, rect: Rect, dragState: State<TouchGeometry.Placed>, showLabels: Boolean, bitmap: ImageBitmap?, style: TouchControlsStyle, measurer: TextMeasurer, family: FontFamily, hidden: List<TouchButton>, metrics: GbaTextMetrics, scales: Map<TouchButton, TouchPlace>, upright: Boolean, editActive: MutableState<Boolean>, selected: MutableState<TouchButton?>, layout: MutableState<TouchLayout>, snap: MutableState<Boolean>, onDone: () -> Unit, hiddenOpen: MutableState<Boolean>, resetOpen: MutableState<Boolean>) {
    // While a drag is active, the bar keeps the placement it had when the drag began.
    val frozen = remember(editActive.value) { placed }
    // Outside a drag this uses the live placement, so the bar can move to another spot as soon as
    // the drag ends.
    val barPlaced = if (editActive.value) frozen else placed
    val density = LocalDensity.current
    val bx = constraints.maxWidth.toFloat()
    val by = constraints.maxHeight.toFloat()
    // Matches the widthIn(max = 560.dp) on the bar and is clamped to the screen. At density 2.75,
    // 560dp is 1540px, so on a 1080px-wide screen barWidth is 1080.
    val barWidth = min(with(density) { 560.dp.toPx() }, bx)

    // This is a fixed estimate of the bar's height, used only to choose a spot. The bar is not
    // measured, so a taller bar can still overlap buttons.
    val barHeight = with(density) { 170.dp.toPx() }
    val margin = with(density) { 8.dp.toPx() }
    // Top, bottom or middle: the first spot that covers no button, else the one covering least.
    val placements = listOf(margin, by - barHeight - margin, (by - barHeight) / 2f)
    val tile = placements.firstOrNull { barTop -> coveredArea(barPlaced, rect, bx, barWidth, barHeight, barTop) == 0.0 }
        ?: placements.minBy { barTop -> coveredArea(barPlaced, rect, bx, barWidth, barHeight, barTop) }
    val barTop = tile.roundToInt()
    Canvas(
        Modifier.fillMaxSize().pointerInput(stage) {
            // The gesture handler restarts only when stage changes. The MutableState arguments are
            // read through, so their later values are still seen.
            touchLayoutDrag(rect, dragState, selected, editActive, stage, layout, snap, ::touchLayoutEditorResize, ::touchLayoutEditorMoveTo)
        }
    ) { drawLayoutEditorCanvas(showLabels, stage, bitmap, rect, placed, style, measurer, family, selected, this) }
    val barModifier = Modifier.align(Alignment.TopCenter)
        .offset { IntOffset(0, barTop) }
        .widthIn(max = 560.dp).padding(horizontal = 12.dp)
    Column(barModifier, verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally) {
        OptionTitleWindow(
            title = tr(if (upright) "EDIT LAYOUT: UPRIGHT" else "EDIT LAYOUT: SIDEWAYS"),
            metrics = metrics,
        ) {
            OptionButton(tk("DONE"), metrics, onDone, padUnits = 2)
        }
        Spacer(Modifier.height(metrics.u * 3))
        Row(horizontalArrangement = Arrangement.spacedBy(metrics.u * 3),
            verticalAlignment = Alignment.Top) {
            OptionButton(
                label = tk(if (snap.value) "SNAP ON" else "SNAP OFF"),
                metrics = metrics,
                onClick = { snap.value = !snap.value },
            )
            if (hidden.isNotEmpty()) {
                OptionButton(tr("HIDDEN ({0})", hidden.size), metrics, { hiddenOpen.value = true })
            }
            OptionButton(tk("RESET"), metrics, { resetOpen.value = true })
        }
        // A selection counts only while the button is in the current placement, so the scale and
        // hide row appears only for a button that is on screen.
        val active = selected.value?.takeIf { button -> placed.item(button) != null }
        if (active != null) {
            Spacer(Modifier.height(metrics.u * 3))
            Row(
                Modifier.drawBehind {
                    drawLayeredBox(
                        inPx(OptionColors.titleLayers, metrics.u.toPx()),
                        OptionColors.titleFill,
                        2f * metrics.u.toPx(),
                    )
                }
                    .padding(horizontal = metrics.u * 8, vertical = metrics.u * 4),
                horizontalArrangement = Arrangement.spacedBy(metrics.u * 3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GbaText(tr(active.label), OptionColors.titleText, OptionColors.titleShadow, metrics)
                Spacer(Modifier.width(metrics.u * 4))
                OptionButton("-", metrics, { shrinkButton(active, stage, dragState, layout) })
                // A button with no stored place is shown at 1f. A stored scale of 1.25 reads as
                // "125%".
                val scale = scales[active]?.scale ?: 1f
                GbaText(
                    "${(scale * 100f).roundToInt()}%",
                    OptionColors.value, OptionColors.valueShadow, metrics,
                )
                OptionButton("+", metrics, { growButton(active, stage, dragState, layout) })
                OptionButton(tk("HIDE"), metrics, { lockButton(active, stage, dragState, layout, selected) })
            }
        } else {
            Spacer(Modifier.height(metrics.u * 3))
            // The hint text uses its own metrics at gbaScale 1, while its padding and box still
            // follow the bar's metrics.
            val caption = rememberGbaTextMetrics(unit = 1f)
            Box(
                Modifier.drawBehind {
                    drawLayeredBox(
                        inPx(OptionColors.titleLayers, metrics.u.toPx()),
                        OptionColors.titleFill,
                        2f * metrics.u.toPx(),
                    )
                }
                    .padding(horizontal = metrics.u * 8, vertical = metrics.u * 4),
                contentAlignment = Alignment.TopStart,
            ) {
                GbaText(
                    tr("Drag to move. Tap to resize or hide."),
                    OptionColors.titleText, OptionColors.titleShadow, caption,
                )
            }
        }
    }
    if (hiddenOpen.value) {
        // hidden must be non-empty whenever hiddenOpen is true, because first() throws on an empty
        // list.
        OptionSelector(
            title = tk("SHOW AGAIN"),
            options = hidden,
            selected = hidden.first(),
            label = { button -> tr(button.label) },
            m = metrics,
            onPick = { button -> withoutButton(stage, scales, layout, hiddenOpen, button) },
            onDismiss = { hiddenOpen.value = false },
        )
    }
    if (resetOpen.value) {
        val defaults = if (upright) {
            tr("Every button goes back to where {0} puts it, upright.",
                tr(style.preset.label))
        } else {
            tr("Every button goes back to where {0} puts it, sideways.",
                tr(style.preset.label))
        }
        // A fresh TouchLayout() drops every custom place. The selection is cleared with it so no
        // button keeps a highlight from the old layout.
        OptionConfirm(
            title = tk("RESET LAYOUT?"),
            message = defaults,
            confirmLabel = tk("RESET"),
            m = metrics,
            onConfirm = {
                layout.value = TouchLayout()
                selected.value = null
                resetOpen.value = false
            },
            onDismiss = { resetOpen.value = false },
        )
    }
}

/**
 * Area of the placed controls (offset by [sg]) that falls inside a band
 * [steal] wide, centred in [pad], running from [rowY] down [rowH].
 */
private fun coveredArea(placed: TouchGeometry.Placed, sg: Rect, pad: Float, steal: Float, rowH: Float, rowY: Float): Double {
    var sum = 0.0
    for (p in placed.items) {
        // The band runs from (pad - steal) / 2 to (pad + steal) / 2, so it is steal wide and
        // centred on pad / 2. For example, pad 100 and steal 20 give 40 to 60.
        val outerL = (p.left + sg.left).coerceAtLeast((pad - steal) / 2)
        val outerR = (p.right + sg.left).coerceAtMost((pad + steal) / 2)
        val outerT = (p.top + sg.top).coerceAtLeast(rowY)
        val outerB = (p.bottom + sg.top).coerceAtMost(rowY + rowH)
        // A control outside the band leaves the clamped edges crossed or equal and adds nothing.
        // Controls that overlap each other each add their own share.
        if (outerR > outerL && outerB > outerT) {
            sum += (outerR - outerL) * (outerB - outerT)
        }
    }
    return sum
}

/**
 * The editing canvas: the stage backdrop when [auto] is set, a dimming layer,
 * a dashed outline around the screen rect and the controls with edit handles.
 */
private fun drawLayoutEditorCanvas(
    auto: Boolean, stage: TouchStage, shot: ImageBitmap?, sg: Rect, placed: TouchGeometry.Placed,
    st: TouchControlsStyle, measurer: TextMeasurer, mono: FontFamily, selState: MutableState<TouchButton?>,
    canvas: DrawScope,
) {
                        // The backdrop must be drawn first so the dimming layer below darkens it.
                        if (auto) {
                            canvas.drawRect(Color.Black)
                            canvas.drawStage(stage, shot)
                        }
                        canvas.drawRect(Color(0x55000000))
                        canvas.drawRect(
                            Color(0x66FFFFFF), sg.topLeft, sg.size,
                            style = Stroke(width = gbaPixelPx(canvas), pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f))),
                        )
                        // Controls are drawn in the screen rect's coordinates.
                        canvas.translate(sg.left, sg.top) {
                            drawTouchControls(
                                placed, PadPaint(st), null, false, measurer, mono, selState.value, editing = true,
                            )
                        }
}

/**
 * Rebuilds the places of every visible control from [items], keeps the hidden ones as stored, then
 * swaps in [retune] applied to [button] only; a button neither laid out nor hidden leaves the
 * layout alone.
 */
private fun touchLayoutEditorEdit(
    stage: TouchStage, placed: State<TouchGeometry.Placed>, layoutState: MutableState<TouchLayout>,
    button: TouchButton, items: List<TouchGeometry.Item> = placed.value.items,
    retune: (TouchPlace) -> TouchPlace = { it },
) {
    val p = placed.value
    val live = layoutState.value.forGame(stage.ds)
    // A control with no stored place is laid out at scale 1; a hidden control keeps its stored place.
    val full = TouchGeometry.placesOf(items, p.w, p.h, p.dp) { live[it]?.scale ?: 1f } + live.filterValues { it.hidden }
    val current = full[button] ?: return
    layoutState.value = layoutState.value.withGame(stage.ds, full + (button to retune(current)))
}

/** Scales [button] by [factor], compounding, clamped to 0.5–2. */
private fun touchLayoutEditorResize(
    stage: TouchStage, placed: State<TouchGeometry.Placed>, layoutState: MutableState<TouchLayout>,
    button: TouchButton, factor: Float,
) = touchLayoutEditorEdit(stage, placed, layoutState, button) { old ->
    old.copy(scale = (old.scale * factor).coerceIn(TouchLayout.MIN_SCALE, TouchLayout.MAX_SCALE))
}

/** Moves [button]'s centre to ([x], [y]), on the 8-unit grid while [snap] is on, kept on the stage. */
private fun touchLayoutEditorMoveTo(
    placed: State<TouchGeometry.Placed>, snap: MutableState<Boolean>, stage: TouchStage,
    layoutState: MutableState<TouchLayout>, button: TouchButton, x: Float, y: Float,
) {
    val items = placed.value
    val item = items.item(button) ?: return
    val grid = 8 * items.dp
    val sx = if (snap.value) (x / grid).roundToInt() * grid else x
    val sy = if (snap.value) (y / grid).roundToInt() * grid else y
    val moved = item.copy(
        cx = sx.coerceIn(item.w / 2, maxOf(item.w / 2, items.w - item.w / 2)),
        cy = sy.coerceIn(item.h / 2, maxOf(item.h / 2, items.h - item.h / 2)),
    )
    touchLayoutEditorEdit(stage, placed, layoutState, button, items.items.map { if (it.button == button) moved else it })
}

/** Shrink a button, undoing one grow step. */
private fun shrinkButton(
    button: TouchButton, stage: TouchStage, placed: State<TouchGeometry.Placed>,
    layoutState: MutableState<TouchLayout>,
) = touchLayoutEditorResize(stage, placed, layoutState, button, 0.9090909f)

/** Grow a button by a tenth. */
private fun growButton(
    button: TouchButton, stage: TouchStage, placed: State<TouchGeometry.Placed>,
    layoutState: MutableState<TouchLayout>,
) = touchLayoutEditorResize(stage, placed, layoutState, button, 1.1f)

/** Hide a button and clear the selection. */
private fun lockButton(
    button: TouchButton, stage: TouchStage,
    placed: State<TouchGeometry.Placed>, layoutState: MutableState<TouchLayout>,
    selectedState: MutableState<TouchButton?>,
) {
    touchLayoutEditorEdit(stage, placed, layoutState, button) { place -> place.copy(hidden = true) }
    // The selection is cleared so it does not keep pointing at the hidden button.
    selectedState.value = null
}

/** Take a button off the stage entirely. */
private fun withoutButton(
    stage: TouchStage, placed: Map<TouchButton, TouchPlace>, layoutState: MutableState<TouchLayout>,
    openState: MutableState<Boolean>, button: TouchButton,
) {
        // If the button is not in the map, the layout is still rewritten unchanged and the flag is
        // still cleared.
        layoutState.value = layoutState.value.withGame(stage.ds, placed - button)
        openState.value = false
}
