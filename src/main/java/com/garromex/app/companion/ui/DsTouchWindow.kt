package com.garromex.app.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.unit.times
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import com.garromex.app.companion.i18n.tr
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sin

// Share of the container the window may take.
private const val WIDTH_SHARE = 0.92f
private const val HEIGHT_SHARE = 0.88f

// Frame ring thickness in text pixel units.
private const val FRAME = 3

// Backdrop dim at full open.
private const val DIM = 0.55f

// Open pop: duration and the scale it grows from.
private const val OPEN_MS = 130
private const val START_SCALE = 0.92f

// Held shade: fade-in / fade-out durations and its peak darkness.
private const val HELD_SHADE_IN_MS = 90
private const val HELD_OUT_MS = 140
private const val HELD_SHADE = 0.3f

/** Fill behind the loader while the window is loading. */
private val LOADING_FILL = Color(0xFF101418)

/**
 * A docked 4:3 window over a dimmed backdrop, framed in the title-band style,
 * with an optional close button beside it. Taps outside the window dismiss it
 * unless [held].
 */
@Composable
fun DsTouchWindow(
    visible: Boolean,
    onClose: (() -> Unit)?,
    sizeFor: (leftPx: Float, rightPx: Float) -> Pair<Int, Int> = { _, _ -> 0 to 0 },
    onDismiss: () -> Unit = {},
    backdrop: ImageBitmap? = null,
    loading: Boolean = false,
    dim: Boolean = true,
    held: Boolean = false,
    // Image painted over the window while [held]; fades out on release.
    frozen: ImageBitmap? = null,
    screen: @Composable (Modifier) -> Unit,
) {
    // The frozen image appears at once and fades out when the hold ends.
    val frozenAlpha by
        animateFloatAsState(
            targetValue = if (held) 1f else 0f,
            animationSpec = if (held) snap() else tween(HELD_OUT_MS),
            label = "dsFrozen",
        )
    // Held shade: enter fast, leave on the slower exit tween.
    val shade by
        animateFloatAsState(
            targetValue = if (held) 1f else 0f,
            animationSpec = tween(if (held) HELD_SHADE_IN_MS else HELD_OUT_MS),
            label = "dsShade",
        )
    // Everything below this return leaves the composition while hidden, so `pop` and its effect
    // are recreated and the open pop replays on every reopen. The two held fades above stay alive
    // while hidden.
    if (!visible) return
    // Open pop (scale + fade); starts fully open in inspection mode.
    val inspecting = LocalInspectionMode.current
    // In inspection mode the window starts fully open, and animateTo(1f) below ends at once.
    val pop = remember { Animatable(if (inspecting) 1f else 0f) }
    LaunchedEffect(Unit) { pop.animateTo(1f, tween(OPEN_MS, easing = FastOutSlowInEasing)) }

    // Window rect [left, top, right, bottom] in container px, updated on each
    // layout pass so taps hit-test correctly.
    val fs = remember { FloatArray(4) }
    // Latest values for the long-lived tap handler.
    val dismissState = rememberUpdatedState(onDismiss)
    // pointerInput(Unit) never restarts, so the handler reads `held` and `onDismiss` through these
    // states instead of capturing stale values.
    val heldState = rememberUpdatedState(held)
    val u = rememberGbaTextMetrics().u
    val p = pop.value

    // The backdrop image is drawn only with the dim. With dim off, the container is transparent.
    if (backdrop != null && dim) {
        Image(
            bitmap = backdrop,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer { alpha = p },
            contentScale = ContentScale.Crop,
        )
    }
    BoxWithConstraints(
        modifier =
            Modifier.fillMaxSize()
                .background(Color.Black.copy(alpha = if (dim) DIM * p else 0f))
                // Tap outside the window to dismiss.
                .pointerInput(Unit) {
                    detectTapGestures { o ->
                        // Ignored while held.
                        if (!heldState.value && (o.x < fs[0] || o.y < fs[1] || o.x > fs[2] || o.y > fs[3])) {
                            dismissState.value()
                        }
                    }
                },
    ) {
        val frame = FRAME * u
        val density = LocalDensity.current
        var topInset = 0.dp
        var bottomInset = 0.dp
        val gap = frame * 2
        // The first guess ignores insets. For example, a 400x300dp container with frame 6dp gives
        // a gap of 12. The width limit is 368 - 12 = 356 and the height limit is 264 - 12 = 252,
        // so 252 * 4/3 = 336 gives a 336x252 window.
        var window = windowSize(maxWidth * WIDTH_SHARE - gap, maxHeight * HEIGHT_SHARE - gap)
        // [sizeFor] reserves space above and below for the window's horizontal
        // span, which in turn depends on that space; two passes settle it.
        repeat(2) {
            // Half the outer width, ring included, so `sizeFor` gets the left and right px of the
            // whole framed window around the container centre.
            val halfPx = with(density) { (window.first / 2 + frame).toPx() }
            val centerPx = with(density) { (maxWidth / 2).toPx() }
            val (above, below) = sizeFor(centerPx - halfPx, centerPx + halfPx)
            topInset = with(density) { above.toDp() }
            bottomInset = with(density) { below.toDp() }
            // The second pass sizes from the span of the window shrunk by the first pass. The
            // result is used as is, with no check that it settled. HEIGHT_SHARE applies to the
            // space left between the insets, and the gap is subtracted afterwards.
            window = windowSize(maxWidth * WIDTH_SHARE - gap, (maxHeight - topInset - bottomInset) * HEIGHT_SHARE - gap)
        }
        val (cw, ch) = window
        val available = maxHeight - topInset - bottomInset
        // Centres the framed box (ch + gap) vertically in the space between the insets, measured
        // from the container top.
        val top = topInset + (available - ch - gap) / 2
        with(density) {
            // Pixel rect of the outer ring edge. It matches the Box below, whose size is gap + cw
            // by ch + gap.
            fs[0] = ((maxWidth - cw) / 2 - frame).toPx()
            fs[1] = top.toPx()
            fs[2] = fs[0] + (gap + cw).toPx()
            fs[3] = fs[1] + (gap + ch).toPx()
        }

        Box(
            modifier =
                Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = top)
                    .size(gap + cw, ch + gap)
                    // Window pop: grow from START_SCALE while fading in.
                    .graphicsLayer {
                        // The scale runs from 0.92 at p = 0 to 1 at p = 1. For example, p = 0.5
                        // gives 0.96.
                        val s = START_SCALE + (1f - START_SCALE) * p
                        scaleX = s
                        scaleY = s
                        alpha = p
                    }.drawBehind {
                        // Hard-edged drop shadow under the frame ring.
                        val f = u.toPx()
                        // The shadow is drawn before the clip, and graphicsLayer does not clip, so
                        // it shows 3 units below the rounded box.
                        drawPixelRoundRect(
                            Color.Black.copy(alpha = 0.35f),
                            Offset(0f, 3f * f),
                            size,
                            4f * f,
                            f,
                        )
                    }.clip(PixelRoundedShape(u * 4))
                    .background(OptionColors.titleFill)
                    // Title-band frame drawn over the content.
                    .drawWithContent {
                        // Content first, so the frame overlays the screen's edges.
                        drawContent()
                        drawLayeredFrame(OptionColors.titleLayers.inPx(u.toPx()), 4f * u.toPx())
                    },
        ) {
            // The padding puts the screen inside the ring at exactly cw x ch. The overlays below
            // reuse the same padding and size so they line up.
            screen(Modifier.padding(frame).size(cw, ch))
            if (loading) {
                Box(
                    modifier =
                        Modifier
                            .padding(frame)
                            .size(cw, ch)
                            .background(LOADING_FILL),
                ) { DsLoader(pokeball = false) }
            }
            // Frozen frame while held, nearest-neighbour; painted before the
            // shade so the shade covers it too.
            if (frozen != null && frozenAlpha > 0f) {
                Image(
                    bitmap = frozen,
                    contentDescription = null,
                    modifier =
                        Modifier
                            .padding(frame)
                            .size(cw, ch)
                            .graphicsLayer { alpha = frozenAlpha },
                    contentScale = ContentScale.FillBounds,
                    filterQuality = FilterQuality.None,
                )
            }
            // Dim curtain over the window while held, with the loader.
            if (shade > 0f) {
                // The loader shows only while held, so on release the curtain fades out without
                // it.
                Box(
                    modifier =
                        Modifier
                            .padding(frame)
                            .size(cw, ch)
                            .background(Color.Black.copy(alpha = shade * HELD_SHADE)),
                ) { if (held) DsLoader(pokeball = false) }
            }
        }
        if (onClose != null) {
            // Beside the window's right edge, or tucked inside it when there
            // is no room.
            val titleRight = (maxWidth + cw) / 2 + frame
            // The button goes beside the window only if at least 30 units remain right of the
            // ring. Otherwise it sits 26 units inside the right edge.
            val roomy = maxWidth - titleRight >= 30 * u
            Box(
                modifier =
                    Modifier
                        .align(Alignment.TopStart)
                        .offset(
                            x = if (roomy) titleRight + u * 4 else titleRight - 26 * u,
                            y = top + if (roomy) 0 * u else 2 * u,
                        ).graphicsLayer { alpha = p },
            ) { WindowCloseButton(onClose, contentDescription = tr("Close the touch screen")) }
        }
    }
}

@Composable
fun DsHeldShade(held: Boolean) {
    val level by
        animateFloatAsState(
            targetValue = if (held) 1f else 0f,
            animationSpec = tween(if (held) HELD_SHADE_IN_MS else HELD_OUT_MS),
            label = "dsHeldShade",
        )
    // Once fully faded, the overlay is removed rather than drawn at zero alpha.
    if (level <= 0f) return
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = level * HELD_SHADE)),
    ) { if (held) DsLoader(pokeball = false) }
}

// Largest 4:3 size that fits in maxW x maxH.
private fun windowSize(maxW: Dp, maxH: Dp): Pair<Dp, Dp> {
    // The width is capped so the 4:3 height also fits. For example, (356, 252) gives min(356, 336)
    // = 336, so 336x252.
    val frameW = min(maxW, maxH * 4f / 3f)
    return frameW to frameW * 3f / 4f
}

/**
 * Screenshot backdrop: the bitmap (optionally blurred) under a dim, with a
 * window frame drawn around [rect] when one is given.
 */
@Composable
fun DsShotBackdrop(bitmap: ImageBitmap?, blurred: Boolean, rect: Rect?) {
    val u = rememberGbaTextMetrics().u
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF101418))) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier =
                    Modifier
                        .fillMaxSize()
                        .then(
                            if (blurred) Modifier.blur(6 * u, BlurredEdgeTreatment.Rectangle) else Modifier,
                        ),
                contentScale = ContentScale.Crop,
                filterQuality = if (blurred) FilterQuality.Low else FilterQuality.None,
            )
        }
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Dim over the backdrop.
            drawRect(Color.Black.copy(alpha = 0.55f))
            // Without a rect only the dim is drawn.
            val r = rect ?: return@Canvas
            val f = u.toPx()
            // The ring sticks out 3 units past the rect on each side, matching FRAME in
            // DsTouchWindow.
            val off = 3 * f
            val topLeft = Offset(r.left - off, r.top - off)
            val frameSize = Size(r.width + 2 * off, r.height + 2 * off)
            // Window frame around the rect: drop shadow, fill, then the
            // layered border.
            drawPixelRoundRect(Color.Black.copy(alpha = 0.35f), topLeft + Offset(0f, off), frameSize, 4 * f, f)
            drawPixelRoundRect(OptionColors.titleFill, topLeft, frameSize, 4 * f, f)
            translate(topLeft.x, topLeft.y) {
                drawLayeredFrameSized(OptionColors.titleLayers.inPx(f), 4 * f, frameSize)
            }
        }
    }
}

/**
 * Each layer is inset by the thicknesses drawn before it, and its radius shrinks by the same
 * amount, floored at 0. For example, radius 8 with thicknesses 2 and 2 draws the layers at inset
 * 0, radius 8, then inset 2, radius 6.
 */
private fun DrawScope.drawLayeredFrameSized(layers: List<Pair<Color, Float>>, radius: Float, size: Size) {
    var inset = 0f
    for ((color, thickness) in layers) {
        drawPixelRoundFrame(color, Offset(inset, inset), Size(size.width - 2 * inset, size.height - 2 * inset), (radius - inset).coerceAtLeast(0f), thickness)
        inset += thickness
    }
}

// Loading indicator delay — wait 160ms before showing the loader
// so fast loads never flash it.
private const val LOADER_DELAY_MS = 160L

// Loader loop: one cycle every 1050ms, stepped to 16 frames.
private const val LOADER_CYCLE_MS = 1050
private const val LOADER_STEPS = 16

// Fade-in duration once the delay has passed.
private const val LOADER_FADE_MS = 180

// Loader pixel scale relative to the text unit.
private const val LOADER_SCALE = 3

/** Loading indicator: an optional rocking poke ball above three white dots
 *  hopping in turn, faded in after [LOADER_DELAY_MS]. */
@Composable
fun DsLoader(modifier: Modifier = Modifier, pokeball: Boolean = true) {
    // Wait out fast loads, then fade in.
    val shown = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        delay(LOADER_DELAY_MS)
        shown.animateTo(1f, tween(LOADER_FADE_MS))
    }
    // One 1050ms cycle stepped to 16 frames.
    val phase by rememberLoopPhase(LOADER_CYCLE_MS, LOADER_STEPS)
    val u = rememberGbaTextMetrics().u
    val step = u * LOADER_SCALE
    Box(
        modifier = modifier.fillMaxSize().graphicsLayer { alpha = shown.value },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (pokeball) {
                // Rocking poke ball over a flat drop shadow.
                Box(modifier = Modifier.size(12 * step, 13 * step)) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // Whole device pixels, at least 1, so the art stays on the pixel grid even
                        // at low density.
                        val f = floor(step.toPx()).coerceAtLeast(1f)
                        drawPixelRoundRect(
                            Color.Black.copy(alpha = 0.35f),
                            Offset(2 * f, size.height - 2 * f),
                            Size(size.width - 4 * f, 2 * f),
                            f,
                            f,
                        )
                    }
                    RockingPokeBall(Modifier.size(12 * step))
                }
            }
            Canvas(modifier = Modifier.padding(top = if (pokeball) 3 * step else 0.dp).size(15 * step, 6 * step)) {
                // The dots use a pixel 1/1.5 the size of the ball's pixel.
                val f = floor(step.toPx() / 1.5f).coerceAtLeast(1f)
                // Bouncing dots: each dot rests, then HOPS in sequence —
                // `phase*3 - i` walks 0..3 as the dots cycle left to right, so
                // the hop rolls along. floor() snaps every dot to the pixel grid.
                repeat(3) { i ->
                    val d = ((phase * 3 - i) % 3f + 3f) % 3f
                    val hop = if (d < 1f) floor(sin(d * PI).toFloat() * 3f) * f else 0f
                    // Left edges are 6 pixels apart, and the -1.5 pixel shift centres the 3-pixel
                    // middle dot.
                    val dx = floor(size.width / 2f + (i - 1) * 6 * f - 1.5f * f)
                    val dy = size.height - 4 * f - hop
                    // Shadow first, one pixel down and right, so the dot covers its top-left part.
                    drawRect(Color.Black.copy(alpha = 0.4f), Offset(dx + f, dy + f), Size(3 * f, 3 * f))
                    drawRect(Color.White, Offset(dx, dy), Size(3 * f, 3 * f))
                }
            }
        }
    }
}

/**
 * Three chunky dots hopping left to right in turn. When [active], they appear
 * after [LOADER_DELAY_MS] and fade in over [LOADER_FADE_MS]; otherwise they
 * show at once.
 *
 * Drawn with the same hop math as [DsLoader], at the text pixel scale times
 * [scale].
 */
@Composable
fun LoadingDots(
    modifier: Modifier = Modifier,
    color: Color = OptionColors.label,
    shadow: Color = OptionColors.labelShadow,
    active: Boolean = true,
    scale: Int = 1,
) {
    val shown = rememberLoaderShown(active)
    val phase by rememberLoopPhase(LOADER_CYCLE_MS, LOADER_STEPS)
    // Pixel unit: the text unit times an integer scale. The shape is 22 units wide.
    val unit = rememberGbaTextMetrics().u * scale
    Canvas(
        modifier =
            modifier
                .size(22 * unit, 9 * unit)
                .graphicsLayer { alpha = shown.value },
    ) {
        // Whole device pixels, at least 1.
        val f = floor(unit.toPx()).coerceAtLeast(1f)
        repeat(3) { i ->
            val d = ((phase * 3 - i) % 3f + 3f) % 3f
            // A dot hops only while d < 1, one third of the cycle. For example, d = 0.3 gives
            // floor(sin(0.3π) * 3) = floor(2.43) = 2, so the dot rises 2 pixels.
            val hop = if (d < 1f) floor(sin(d * PI).toFloat() * 3f) * f else 0f
            // Left edges are 7 pixels apart, and the -2 pixel shift centres the 4-pixel middle
            // dot.
            val dx = floor(size.width / 2f + (i - 1) * 7 * f - 2f * f)
            val dy = size.height - 5 * f - hop
            drawRect(shadow, Offset(dx + f, dy + f), Size(4 * f, 4 * f))
            drawRect(color, Offset(dx, dy), Size(4 * f, 4 * f))
        }
    }
}

/**
 * Shared delayed fade-in: when [active], starts hidden, waits
 * [LOADER_DELAY_MS] and fades in over [LOADER_FADE_MS]; otherwise starts
 * fully shown.
 */
@Composable
private fun rememberLoaderShown(active: Boolean): Animatable<Float, *> {
    // `active` is read only once, when the animatable is created. If `active` turns false later,
    // the effect is cancelled and the alpha stays wherever it was. If it turns true later, the
    // alpha is already 1.
    val shown = remember { Animatable(if (active) 0f else 1f) }
    if (active) {
        LaunchedEffect(Unit) {
            delay(LOADER_DELAY_MS)
            shown.animateTo(1f, tween(LOADER_FADE_MS))
        }
    }
    return shown
}

/** Loading window: a dim ground with a framed title-band panel holding the
 *  hopping [LoadingDots], faded in after the shared delay. */
@Composable
fun LoadingWindow(modifier: Modifier = Modifier) {
    val shown = rememberLoaderShown(true)
    val u = rememberGbaTextMetrics().u
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .graphicsLayer { alpha = shown.value }
                .background(Color.Black.copy(alpha = 0.25f)),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier =
                Modifier
                    .drawBehind {
                        val f = floor(u.toPx()).coerceAtLeast(1f)
                        drawPixelRoundRect(Color.Black.copy(alpha = 0.35f), Offset(0f, 3 * f), size, 4 * f, f)
                        drawPixelRoundRect(OptionColors.titleFill, Offset.Zero, size, 4 * f, f)
                        drawLayeredFrameSized(OptionColors.titleLayers.inPx(f), 4 * f, size)
                    }
                    .padding(horizontal = 12 * u, vertical = u * 8),
        ) { LoadingDots(active = false, scale = 2) }
    }
}
