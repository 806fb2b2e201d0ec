/*
 * Draws a battle companion screen in a glossy game style with Compose: a sky backdrop, layered
 * glass buttons, outlined text, type and status tags, a party grid, move cards and a paged battle
 * menu. PbrBattleControls turns the input state number and two local flags (move grid open, party
 * open) into a PbrPage, polls the input's menu cursor every frame, and hands everything to
 * PbrLookContent. PbrLookContent fits a 520x330 design to its box, shows a prompt bar and
 * crossfades PbrBattleControlsPage. The page buttons either call BattleInput (selectAction,
 * selectMove, switchTo, back) or flip those flags. Most visuals are built from drawPbrGlass and
 * PbrText, with sizes multiplied by a scale passed down from the fitted design.
 */
package com.garromex.app.companion.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import com.garromex.app.companion.LightCompanion
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.em
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.sp
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.typeLabel
import com.garromex.app.companion.ui.theme.AppColors
import kotlinx.coroutines.launch
import java.util.Locale
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import com.garromex.app.companion.i18n.tr
import androidx.compose.runtime.withFrameMillis
import com.garromex.app.companion.data.MoveView
import androidx.compose.ui.graphics.StrokeCap

/**
 * Paints the full-canvas battle background in three layers, each drawn over the previous one: a
 * radial sky gradient, two glowing rings around the centre, and a darkening vignette that reuses
 * the sky's radius.
 */
@Composable
fun PbrBackdrop(modifier: Modifier = Modifier.fillMaxSize()) {
    Canvas(modifier) {
        // Sky: radial gradient centred on the canvas, lighter toward the
        // centre and darkening toward the corners.
        val center = Offset(size.width / 2f, size.height / 2f)
        // The gradient radius is 72% of the longer side, so its last stop lies beyond the corners.
        // On a 1000x600 canvas ctr is 720 px while a corner is about 583 px from the centre, and
        // the vignette starts at 0.6 * 720 = 432 px.
        val ctr = max(size.width, size.height) * 0.72f
        drawRect(
            brush = Brush.radialGradient(
                0.00f to PbrColors.cyan,
                0.38f to lerp(PbrColors.cyan, PbrColors.blue, 0.6f),
                0.70f to PbrColors.blue,
                1.00f to PbrColors.deep,
                center = center, radius = ctr,
            ),
        )
        // Bright ring: two concentric circles, each stroked in several passes
        // from wide and faint to thin and strong.
        val rad = min(size.width * 0.47f, size.height * 0.62f)
        val sw = 1.6f.dp.toPx()
        // Each pair is (multiple of sw for the stroke width, alpha). Drawing the widest and
        // faintest pass first lets each narrower, stronger pass sit on top, so the ring fades from
        // a bright core out to a soft glow without any blur.
        val passes = listOf(9f to .10f, 5f to .18f, 2.5f to .35f, 1f to .95f)
        // The outer ring sits at rad with full alpha and the inner ring 7 dp inside it at 75%
        // alpha. rad is the smaller of 47% of the width and 62% of the height, e.g. min(470, 372)
        // = 372 px on a 1000x600 canvas. The strongest pass ends up at 0.95 alpha on the outer
        // ring and 0.7125 on the inner.
        for ((fade, era) in listOf(1f to rad, 0.75f to rad - 7.dp.toPx())) {
            for ((widthMul, alpha) in passes) {
                drawCircle(
                    PbrColors.ring.copy(alpha = alpha * fade),
                    radius = era,
                    center = center,
                    style = Stroke(width = sw * widthMul),
                )
            }
        }
        // Gentle corner vignette.
        drawRect(
            brush = Brush.radialGradient(
                0.60f to Color.Transparent,
                1.00f to Color(0x66040A24),
                center = center, radius = ctr,
            ),
        )
    }
}

/**
 * Draw one PBR glass pill/button into [r], with sizes scaled by [unit].
 * Layered crisp edges instead of blurred shadows — rim → glass body →
 * gloss band → bottom bevel — plus a focus ring when [focused].
 */
fun DrawScope.drawPbrGlass(r: Rect, unit: Float, focused: Boolean, pressed: Boolean, body: Color? = null) {
    // All sizes scale with unit: at unit 2 the outer corner is 8 px, the body inset 3 px and the
    // focus ring reaches 4.4 px outside r.
    val corner = CornerRadius(4f * unit)
    val inset = 1.5f * unit
    if (focused) {
        // Filled ring just outside the pill, then a lighter outline closer in.
        val ring = r.inflate(2.2f * unit)
        drawRoundRect(PbrColors.focus, ring.topLeft, ring.size, CornerRadius(6f * unit))
        val glow = r.inflate(0.9f * unit)
        drawRoundRect(
            PbrColors.focusLight, glow.topLeft, glow.size, CornerRadius(5f * unit),
            style = Stroke(width = 0.8f * unit),
        )
    }
    // Metal rim.
    drawRoundRect(PbrColors.rim, r.topLeft, r.size, corner)
    // The body sits inside the rim by inset on every side, leaving a 1.5-unit band of rim colour
    // as the pill's edge.
    val inner = r.deflate(inset)
    val top = body ?: PbrColors.glassDark
    // With a custom body colour the gradient runs from that colour to one 18% toward white;
    // without one it uses the theme's two glass colours.
    val topLight = body?.let { lerp(it, Color.White, 0.18f) } ?: PbrColors.glassLight
    // Pressing lightens both gradient ends by a further 20% toward white. This is the only press
    // feedback, since PbrButton passes no indication.
    val bodyBrush = Brush.verticalGradient(
        listOf(
            if (pressed) lerp(top, Color.White, 0.20f) else top,
            if (pressed) lerp(topLight, Color.White, 0.20f) else topLight,
        ),
        startY = inner.top, endY = inner.bottom,
    )
    drawRoundRect(bodyBrush, inner.topLeft, inner.size, CornerRadius(3f * unit))

    // Gloss band: the gloss colours over the top fifth of the body (at most
    // 16 units), clipped to the rounded body.
    val band = min(inner.height * 0.20f, 16f * unit)
    // At unit 2 a 100 px tall body gets a band of min(20, 32) = 20 px, and a 200 px body is capped
    // at 32 px. The clip uses the body's own rounded rect so the square gloss and bevel rects
    // don't spill past the rounded corners.
    val clip = Path().apply { addRoundRect(RoundRect(inner, CornerRadius(3f * unit))) }
    // The canvas save and restore cover the clip, and drawContext.size is also put back afterwards
    // so later drawing in this scope sees the size it had before.
    val saved = drawContext.size // restored after the clipped drawing
    drawContext.canvas.save()
    try {
        drawContext.transform.clipPath(clip)
        // Gloss entry i sits at gradient position i/3, stretched over the band height only. The
        // bevel below it is a 1.2-unit line at the very bottom of the body.
        drawRect(
            Brush.verticalGradient(
                *PbrColors.gloss.mapIndexed { i, c -> (i / 3f) to c }.toTypedArray(),
                startY = inner.top, endY = inner.top + band,
            ),
            topLeft = Offset(inner.left, inner.top),
            size = Size(inner.width, band),
        )
        // Bright bevel line along the bottom edge.
        drawRect(
            Color.White.copy(alpha = 0.85f),
            topLeft = Offset(inner.left, inner.bottom - 1.2f * unit),
            size = Size(inner.width, 1.2f * unit),
        )
    } finally {
        // Restoring in finally always pops the clip, even if drawing throws, which keeps save and
        // restore balanced for whatever draws after this pill.
        drawContext.canvas.restore()
        drawContext.size = saved
    }
}

/**
 * Outlined text: a stroke in the text-edge color painted behind a flat fill,
 * on a single line that shrinks to fit the available width.
 */
@Composable
fun PbrText(
    text: String,
    fontSize: Dp,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    /** Outline width; defaults to 9% of [fontSize]. */
    outlineWidth: Dp = fontSize * 0.09f,
    fontWeight: FontWeight = FontWeight.ExtraBold,
    /** Letter-spacing in ems. */
    letterSpacing: Float = 0.02f,
) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val family = remember { com.garromex.app.companion.ui.theme.FontSource.get().modern() }
    // BoxWithConstraints supplies the incoming maximum width, which bounds how wide the single
    // line may be.
    androidx.compose.foundation.layout.BoxWithConstraints(modifier) {
        val outlinePx = with(density) { outlineWidth.toPx() }
        // The outline adds outlinePx on each side, so the text itself may use the maximum width
        // minus twice that.
        val maxTextPx = constraints.maxWidth - 2 * outlinePx
        val requestedPx = with(density) { fontSize.toPx() }
        // The layout is measured once per combination of text, requested size, weight and
        // available width, not on every recomposition or draw.
        val layout = remember(text, requestedPx, fontWeight, maxTextPx) {
            // Wrapping is off and the line count is one, so the measured width is the whole
            // string's natural width, which the shrink step compares with the limit.
            fun measure(px: Float) = measurer.measure(
                text,
                androidx.compose.ui.text.TextStyle(
                    fontSize = with(density) { px.toSp() },
                    fontWeight = fontWeight,
                    fontFamily = family,
                    letterSpacing = letterSpacing.em,
                ),
                softWrap = false,
                maxLines = 1,
            )
            val first = measure(requestedPx)
            // Shrink to fit the available width (2% margin).
            if (first.size.width <= maxTextPx || first.size.width == 0) {
                first
            } else {
                // The font size shrinks in proportion to the overflow, then by 2% more as margin.
                // Requesting 40 px for text measuring 250 px in a 200 px space gives 40 * 200 /
                // 250 * 0.98 = 31.36 px. Only one extra measurement is made.
                measure(requestedPx * maxTextPx / first.size.width * 0.98f)
            }
        }
        // The box is sized to the text plus the outline on both sides, and the text is drawn
        // offset by outlinePx, so the stroke's outer edge is not cut off at the box.
        Spacer(
            Modifier
                .size(
                    with(density) { (layout.size.width + 2 * outlinePx).toDp() },
                    with(density) { (layout.size.height + 2 * outlinePx).toDp() },
                )
                .drawBehind {
                    if (outlinePx > 0f) {
                        // The stroke is centred on the glyph edges, so a width of twice outlinePx
                        // leaves outlinePx showing outside each glyph. The half inside is covered
                        // by the fill drawn next. With a zero outline nothing is stroked.
                        drawText(
                            layout,
                            color = PbrColors.textEdge,
                            topLeft = Offset(outlinePx, outlinePx),
                            drawStyle = Stroke(
                                width = 2 * outlinePx,
                                join = StrokeJoin.Round,
                            ),
                        )
                    }
                    // Uses the same layout and offset as the stroke and is drawn second, so it
                    // sits on top.
                    drawText(
                        layout,
                        color = color,
                        topLeft = Offset(outlinePx, outlinePx),
                        drawStyle = Fill,
                    )
                },
        )
    }
}

/**
 * A clickable glass pill that centres its content. It draws drawPbrGlass behind itself, shows the
 * focus ring when it has input focus or when focused is true, brightens while pressed, and dims
 * its content when disabled. With respectGameSilent the click also plays the local click sound
 * when LocalGameSilent reports true; otherwise the click goes through soundClickable.
 */
@Composable
fun PbrButton(
    modifier: Modifier,
    unit: Float,
    enabled: Boolean,
    onClick: () -> Unit,
    focused: Boolean = false,
    respectGameSilent: Boolean = true,
    contentDescription: String? = null,
    color: Color? = null,
    content: @Composable () -> Unit
) {
    // One interaction source is shared by the click modifier and the two collectors, so the focus
    // and press states reflect this button's own focus and presses.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    val playClickSound = LocalClickSound.current
    val gameSilent = LocalGameSilent.current
    // Semantics are attached only when a description is given; otherwise no extra semantics are
    // added here.
    val a11y = if (contentDescription != null) {
        val desc = contentDescription
        Modifier.semantics { this.contentDescription = desc }
    } else {
        Modifier
    }
    // Modifier order matters here. The glass comes from a drawBehind placed before alpha, so the
    // 0.55 dimming of a disabled button applies to the content inside the alpha layer rather than
    // to the glass.
    Box(
        modifier = modifier
            .then(a11y)
            .drawBehind { drawPbrGlass(Rect(Offset.Zero, size), unit, isFocused || focused, isPressed, color) }
            .then(
                if (!respectGameSilent) {
                    // Without game-silent handling, the interaction source, the enabled flag and
                    // the click go to soundClickable with no indication.
                    Modifier.soundClickable(interactionSource, null, enabled, onClick)
                } else {
                    // The caller's onClick runs first, then the click sound plays only while
                    // gameSilent() returns true. gameSilent is read when the click happens, not
                    // when the button is composed.
                    Modifier.clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = enabled,
                        onClick = {
                            onClick()
                            if (gameSilent()) playClickSound()
                        }
                    )
                }
            )
            .alpha(if (enabled) 1f else 0.55f),
        contentAlignment = Alignment.Center
    ) { content() }
}

/** A flat, full-width message bar. */
@Composable
private fun PbrMessage(text: String, unit: Float, modifier: Modifier = Modifier) {
    // A 30-unit tall strip filled with the message colour, with its text at 17 units and no
    // outline. At unit 2 that is a 60 px bar with 34 px text.
    val d = LocalDensity.current
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(d.run { (30f * unit).toDp() })
            .drawBehind { drawRect(PbrColors.Message) },
        contentAlignment = Alignment.Center
    ) {
        PbrText(text, d.run { (17f * unit).toDp() }, outlineWidth = 0.dp, fontWeight = FontWeight.SemiBold)
    }
}

// Battle controls in the PBR look: type tags with a drawn frame behind the
// type label, and a paged menu (actions, moves, party, wait).

object PbrFight {
    const val FIGHT_TEXT_X = 8
    const val FIGHT_TEXT_Y1 = 8
    const val FIGHT_TEXT_Y2 = 17
    const val FIGHT_TAG_STARTS_X = 28
    /**
     * FIGHT_TAG_W is whatever of PbrFont.BODY_COLS remains after FIGHT_TAG_STARTS_X.
     */
    val FIGHT_TAG_W = PbrFont.BODY_COLS - FIGHT_TAG_STARTS_X

    /**
     * Maps a pressed key to a slot index by equality: left or up gives 0, right 1, down 2, and a
     * null or unmatched press gives null. Branches are tried in order, so if two direction values
     * are equal the earlier branch wins.
     */
    fun <P> classifyActionPress(press: P?, left: P, right: P, up: P, down: P): Int? = when (press) {
        left, up -> 0
        right -> 1
        down -> 2
        else -> null
    }

    /**
     * Uses the same key-to-index mapping as classifyActionPress.
     */
    fun <P> classifyMovePress(press: P?, left: P, right: P, up: P, down: P): Int? = when (press) {
        left, up -> 0
        right -> 1
        down -> 2
        else -> null
    }
}

/**
 * Pixel sizes for the menu height, the HP and experience bars and the two number sizes, grouped in
 * one value.
 */
private data class PbrPx(
    val menuH: Float, val hpBarW: Float, val hpBarH: Float,
    val expBarH: Float, val pkmnNumSize: Float, val pkmnNumValSize: Float,
)

/**
 * Plain Text in PbrFont with an optional hard drop shadow. The shadow is built only when a shadow
 * colour is given, and with zero blur it is a sharp copy shifted by offsetX and offsetY pixels.
 */
@Composable
private fun pbrText(
    text: String, sizeSp: Float, color: Color,
    shadow: Color = Color.Unspecified, offsetX: Float = 0f, offsetY: Float = 0f, weight: FontWeight = FontWeight.Bold,
) {
    /**
     * Line height equals font size and font padding is off, so the line box hugs the glyphs and
     * stacked labels can be placed by their nominal size.
     */
    Text(
        text = text,
        color = color,
        fontFamily = PbrFont.family,
        fontWeight = weight,
        fontSize = sizeSp.sp,
        lineHeight = sizeSp.sp,
        style = androidx.compose.ui.text.TextStyle(
            shadow = if (shadow == Color.Unspecified) null else androidx.compose.ui.graphics.Shadow(
                color = shadow,
                offset = androidx.compose.ui.geometry.Offset(offsetX, offsetY),
                blurRadius = 0f,
            ),
            platformStyle = androidx.compose.ui.text.PlatformTextStyle(includeFontPadding = false),
        ),
    )
}

/**
 * Applies the same styling as the String overload to annotated text, without a shadow option;
 * spans inside the text can override the base colour and weight.
 */
@Composable
private fun pbrText(
    text: AnnotatedString, sizeSp: Float, color: Color,
    weight: FontWeight = FontWeight.Bold,
) {
    BasicText(
        text = text,
        style = androidx.compose.ui.text.TextStyle(
            color = color,
            fontFamily = PbrFont.family,
            fontWeight = weight,
            fontSize = sizeSp.sp,
            lineHeight = sizeSp.sp,
            platformStyle = androidx.compose.ui.text.PlatformTextStyle(includeFontPadding = false),
        ),
    )
}

/**
 * Measures with a fresh platform Paint in PbrFont's typeface. The pixel text size is sizeSp times
 * the density factor passed in, e.g. 12 sp at 2.5 gives 30 px.
 */
private fun pbrTextWidthPx(text: String, sizeSp: Float, density: Float): Float {
    val measurer = android.graphics.Paint().apply {
        textSize = sizeSp * density
        typeface = PbrFont.androidTypeface
    }
    return measurer.measureText(text)
}

// Flat, non-antialiased paint for dots.
private fun pbrDotPaint(color: Color) = android.graphics.Paint().apply {
    // Turning anti-aliasing off keeps the dot edges hard instead of blended.
    isAntiAlias = false
    this.color = color.toArgb()
}

private const val PBR_DOT = "\u00B7"
/**
 * Duration of each page slide started by PbrSlideController.show, in milliseconds.
 */
private const val PBR_SLIDE_MS = 200

// Slides page content: `show(target, direction)` snaps the offset to its
// starting value for the target page, then animates it to the end value.
private class PbrSlideController(
    private val offset: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val sizePx: Float,
) {
    /**
     * The slide distance in pixels, as given at construction.
     */
    val magnitude: Float get() = sizePx

    /**
     * Both axes read the same animated value; whichever one the caller applies decides the slide
     * direction on screen.
     */
    fun offsetX(): Float = offset.value

    fun offsetY(): Float = offset.value

    /**
     * MOVES and PARTY always slide in: they are snapped to sizePx and animated to 0. Any other
     * page slides out from 0, to +sizePx when direction is positive and to -sizePx when it is zero
     * or negative.
     */
    fun show(target: PbrPage, direction: Int) {
        val start = when (target) {
            PbrPage.MOVES -> sizePx
            PbrPage.PARTY -> sizePx
            else -> 0f
        }
        val end = when (target) {
            PbrPage.MOVES -> 0f
            PbrPage.PARTY -> 0f
            else -> if (direction > 0) sizePx else -sizePx
        }
        // Runs in the supplied scope. A new call's snapTo cancels an animation still running from
        // an earlier call, since an Animatable runs one animation at a time.
        scope.launch {
            offset.snapTo(start)
            offset.animateTo(
                end,
                androidx.compose.animation.core.tween(
                    PBR_SLIDE_MS,
                    easing = androidx.compose.animation.core.FastOutSlowInEasing,
                ),
            )
        }
    }
}

/**
 * File-level shorthands that forward to PbrFight, so both mappings stay defined in one place.
 */
private fun <P> classifyActionPress(
    press: P?,
    left: P,
    right: P,
    up: P,
    down: P,
): Int? = PbrFight.classifyActionPress(press, left, right, up, down)

private fun <P> classifyMovePress(
    press: P?,
    left: P,
    right: P,
    up: P,
    down: P,
): Int? = PbrFight.classifyMovePress(press, left, right, up, down)

/**
 * A 64x17-unit colour badge for a move type: a lighter frame, a three-stop gradient body, and the
 * type label in outlined text at 11 units.
 */
@Composable
private fun PbrTypeTag(type: String, scale: Float, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    // Types missing from AppColors.typeColors fall back to a fixed neutral colour, so an unknown
    // type still gets a tag.
    val base = AppColors.typeColors[type] ?: Color(0xFFA1A080)
    Box(
        modifier = modifier
            .size(
                with(density) { (64f * scale).toDp() },
                with(density) { (17f * scale).toDp() },
            )
            .drawBehind {
                // Light outer frame, then a gradient fill inset by one scaled pixel.
                drawRoundRect(
                    color = lerp(base, Color.White, 0.55f),
                    topLeft = Offset.Zero,
                    size = size,
                    cornerRadius = CornerRadius(3f * scale),
                )
                // The body is inset one scaled pixel so the lighter frame shows as a 1-unit border
                // around it.
                val inner = Rect(Offset.Zero, size).deflate(scale * 1f)
                drawRoundRect(
                    brush = Brush.verticalGradient(
                        0f to lerp(base, Color.White, 0.25f),
                        0.5f to lerp(base, Color.Black, 0.12f),
                        1f to lerp(base, Color.White, 0.08f),
                        startY = inner.top,
                        endY = inner.bottom,
                    ),
                    topLeft = inner.topLeft,
                    size = inner.size,
                    cornerRadius = CornerRadius(2.2f * scale),
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // Locale.ROOT keeps the upper-casing independent of the device language.
        PbrText(
            typeLabel(type).uppercase(Locale.ROOT),
            with(density) { (11f * scale).toDp() },
            outlineWidth = with(density) { (0.9f * scale).toDp() },
        )
    }
}

/**
 * Entry point for the battle menu. It derives the current page, the cursor positions and whether
 * buttons accept input, and passes them, with the two local flags' state objects, to
 * PbrLookContent. PbrLookContent draws nothing when neither opp0Active nor partner is set.
 */
@Composable
fun PbrBattleControls(
    partner: MonView?,
    input: BattleInput?,
    battleInputState: Int,
    modifier: Modifier,
    awaitingNextTurn: Boolean,
    onShowInfo: () -> Unit,
    onShowSuggestions: () -> Unit,
    logCollapsed: Boolean,
    opp0: List<MonView> = emptyList(),
    opp0Active: MonView? = null,
    opp1: List<MonView> = emptyList(),
) {
    // Whether the input is currently busy. A busy input blocks interaction and switches the prompt
    // to the waiting text.
    val inputBusy = rememberBattleInputBusy(input)

    // The state holders, not just their values, are passed down so the page buttons can open or
    // close the move grid and the party from below.
    val choosingMoveState = remember { mutableStateOf(false) }
    val choosingMonState = remember { mutableStateOf(false) }
    var choosingMove by choosingMoveState
    var choosingMon by choosingMonState
    // Whenever the input state changes to anything other than 2, both flags are cleared, so the
    // next time state 2 is reached the menu opens on ACTIONS.
    LaunchedEffect(battleInputState) {
        if (battleInputState != 2) {
            choosingMove = false
            choosingMon = false
        }
    }

    // Input state 2 is action selection (the local flags open the move grid or
    // the party), 3 is move selection and 5 is picking a switch-in.
    val canSwitch = input?.canSwitch == true
    // In state 2 with both flags set, the move flag wins and MOVES is shown. State 5 with
    // canSwitch false, and any unlisted state, show WAIT.
    val page = when (battleInputState) {
        2 -> when {
            choosingMove -> PbrPage.MOVES
            choosingMon -> PbrPage.PARTY
            else -> PbrPage.ACTIONS
        }
        3 -> PbrPage.MOVES
        5 -> if (canSwitch) PbrPage.PARTY else PbrPage.WAIT
        else -> PbrPage.WAIT
    }
    // Buttons react only when an input exists and it is not busy.
    val interactable = input != null && !inputBusy
    // The cursor is -1 when there is no input.
    val selected = rememberPbrCursor(input)
    // The action cursor is passed only in state 2 with the move grid closed; -1 focuses no action
    // button.
    val cursorActions = if (battleInputState == 2 && !choosingMove) selected else -1
    // Move cards follow the cursor only in state 3, so in state 2 with the local grid open no card
    // is focused.
    val cursorMoves = if (battleInputState == 3) selected else -1

    // An absent partner gives an empty name, which leaves the prompt empty on the action and move
    // pages.
    val partnerName = partner?.name ?: ""

    BoxWithConstraints(modifier.fillMaxSize()) {
        PbrLookContent(
            inputBusy = inputBusy,
            page = page,
            partnerName = partnerName,
            logCollapsed = logCollapsed,
            battleInputState = battleInputState,
            interactable = interactable,
            input = input,
            opp0 = opp0,
            opp1 = opp1,
            opp0Active = opp0Active,
            awaitingNextTurn = awaitingNextTurn,
            canSwitch = canSwitch,
            cursorActions = cursorActions,
            partner = partner,
            choosingMove = choosingMoveState,
            choosingMon = choosingMonState,
            cursorMoves = cursorMoves,
            onShowInfo = onShowInfo,
            onShowSuggestions = onShowSuggestions,
        )
    }
}

// Content of one animated page of the battle controls: actions, moves, party or wait.
@Composable
private fun PbrBattleControlsPage(
    step: Int,
    enabled: Boolean,
    input: BattleInput?,
    party: List<MonView>,
    opposing: List<MonView>,
    battleMon: MonView?,
    main: MonView,
    hints: Boolean,
    selectedAction: Int,
    selectedMove: Int,
    scale: Float,
    density: Density,
    locked: Boolean,
    movesOpen: MutableState<Boolean>,
    partyOpen: MutableState<Boolean>,
    animatedVisibilityScope: AnimatedContentScope,
    page: PbrPage
) {
    // Shows one page, chosen by page. step is the raw input state and decides what back does on
    // the move and party pages.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when (page) {
            // Action page: a full-width FIGHT button above POKéMON and GIVE IN side by side,
            // focused when selectedAction is 0, 2 and 3 respectively.
            PbrPage.ACTIONS -> {
                Column(
                    modifier = Modifier.width(scaledDp(density, scale, 382f)),
                    verticalArrangement = Arrangement.spacedBy(scaledDp(density, scale, 12f)),
                    horizontalAlignment = Alignment.Start
                ) {
                    val fightLabel = tr("FIGHT")
                    // Callbacks are remembered per battler and input, so the buttons receive the
                    // same lambda across recompositions until those change.
                    val onFight = remember(battleMon, input) {
                        { battleFightPressed(battleMon, input, movesOpen) }
                    }
                    PbrButton(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(scaledDp(density, scale, 100f)),
                        unit = scale,
                        enabled = enabled,
                        onClick = onFight,
                        focused = selectedAction == 0,
                        contentDescription = fightLabel,
                        content = { battleTextLarge(fightLabel, density, scale) }
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(scaledDp(density, scale, 12f)),
                        verticalAlignment = Alignment.Top
                    ) {
                        val pokemonLabel = tr("POKéMON")
                        // locked here receives canSwitch. When it is true POKéMON opens the party
                        // page locally; otherwise it sends action 2 to the input.
                        val onPokemon = remember(locked, input) {
                            { battleSelectPressed(locked, input, partyOpen) }
                        }
                        PbrButton(
                            modifier = Modifier
                                .weight(1f)
                                .height(scaledDp(density, scale, 98f)),
                            unit = scale,
                            enabled = enabled,
                            onClick = onPokemon,
                            focused = selectedAction == 2,
                            contentDescription = pokemonLabel,
                            content = { battleTextMedium(pokemonLabel, density, scale) }
                        )
                        val giveInLabel = tr("GIVE IN")
                        // GIVE IN sends action 3 directly, with no confirmation page.
                        val onGiveIn: () -> Unit = remember(input) {
                            { input?.selectAction(3) }
                        }
                        PbrButton(
                            modifier = Modifier
                                .weight(1f)
                                .height(scaledDp(density, scale, 98f)),
                            unit = scale,
                            enabled = enabled,
                            onClick = onGiveIn,
                            focused = selectedAction == 3,
                            contentDescription = giveInLabel,
                            content = { battleTextMediumAlt(giveInLabel, density, scale) }
                        )
                    }
                }
            }

            PbrPage.MOVES -> {
                // On step 2 back only closes the move list; otherwise it goes back in the game.
                val closeMoves = if (step == 2) {
                    remember {
                        { setControlsOpen(movesOpen, false) }
                    }
                } else {
                    null
                }
                // One handler serves both the back handler and the on-screen back button, so the
                // two always do the same thing.
                val onBack: () -> Unit = remember(closeMoves, input) {
                    {
                        if (closeMoves != null) {
                            closeMoves()
                        } else {
                            input?.back()
                        }
                    }
                }
                // The back handler is registered with the same enabled value as the buttons on
                // this page.
                CompanionBackHandler(enabled = enabled, onBack = onBack)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(scaledDp(density, scale, 18f)),
                    verticalAlignment = Alignment.Bottom
                ) {
                    Column(
                        modifier = Modifier.width(scaledDp(density, scale, 382f)),
                        verticalArrangement = Arrangement.spacedBy(scaledDp(density, scale, 12f)),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Two rows of two cards. slot = row * 2 + column, so the top row shows
                        // moves 0 and 1 and the bottom row moves 2 and 3.
                        repeat(2) { row ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(scaledDp(density, scale, 12f)),
                                verticalAlignment = Alignment.Top
                            ) {
                                repeat(2) { column ->
                                    val slot = row * 2 + column
                                    // A battler with fewer than four moves, or none, gets null for
                                    // the missing slots, and those cards show a disabled "-".
                                    val move = battleMon?.moves?.getOrNull(slot)
                                    // Each card sends its own slot index to selectMove.
                                    val onMove: () -> Unit = remember(input, slot) {
                                        { input?.selectMove(slot) }
                                    }
                                    // hints is always true here, so each card shows its first
                                    // matchup chip when one exists.
                                    PbrMoveCard(
                                        view = move,
                                        index = slot,
                                        scale = scale,
                                        tactile = enabled,
                                        showVs = hints,
                                        selected = selectedMove == slot,
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(scaledDp(density, scale, 98f)),
                                        onClick = onMove
                                    )
                                }
                            }
                        }
                    }
                    // The back button matches a card's 98-unit height, is 100 units wide, and is
                    // aligned with the grid's bottom edge.
                    PbrBackButton(
                        scale = scale,
                        enabled = enabled,
                        modifier = Modifier.size(
                            scaledDp(density, scale, 100f),
                            scaledDp(density, scale, 98f)
                        ),
                        onClick = onBack
                    )
                }
            }

            PbrPage.PARTY -> {
                // In state 5 back goes to the input. Otherwise the party was opened from the
                // action page, and back only clears the local flag, which returns to ACTIONS.
                val closeParty: () -> Unit = remember(step, input) {
                    {
                        if (step == 5) input?.back() else setControlsOpen(partyOpen, false)
                    }
                }
                CompanionBackHandler(
                    enabled = enabled,
                    onBack = remember(closeParty) { { closeParty() } }
                )
                // The suggested switch is recomputed only when the party, the active battler, the
                // foes or the hint setting change.
                val best = remember(party, main, opposing, hints) {
                    if (hints) recommendedSwitch(party, main, opposing) else null
                }
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Bottom
                ) {
                    // Tags, enabled checks and clicks all receive the party member; a click sends
                    // that member's personality to switchTo.
                    PbrPartyGrid(
                        party = party,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        tagOf = remember(best, opposing, main) {
                            { mon ->
                                when {
                                    // The comparison is by identity, so only the exact object
                                    // recommendedSwitch returned is tagged BEST; BEST is checked
                                    // first and wins over OUT.
                                    mon === best -> tr("BEST") to Color(0xFFC9A030)
                                    // OUT is judged against the foes plus the active battler, by
                                    // identity or by a matching non-zero personality.
                                    isOut(mon, opposing + main) -> tr("OUT") to Color(0xFF6E7C88)
                                    else -> null
                                }
                            }
                        },
                        enabled = remember(enabled, opposing, main) {
                            { mon -> enabled && canSendIn(mon, opposing + main) }
                        },
                        onClick = remember(input) {
                            { mon -> input?.switchTo(mon.personality) }
                        }
                    )
                    Spacer(modifier = Modifier.width(scaledDp(density, scale, 10f)))
                    // A smaller back button, drawn at 0.8 of the scale and sized 80x78 units,
                    // raised 40 units off the bottom.
                    PbrBackButton(
                        scale = 0.8f * scale,
                        enabled = enabled,
                        modifier = Modifier
                            .padding(bottom = scaledDp(density, scale, 40f))
                            .size(
                                scaledDp(density, scale, 80f),
                                scaledDp(density, scale, 78f)
                            ),
                        onClick = remember(closeParty) { { closeParty() } }
                    )
                }
            }

            // Nothing is drawn; the prompt bar above carries the waiting text.
            PbrPage.WAIT -> Unit
        }
    }
}

// Opens the move list when the active mon has moves, otherwise sends action 0 straight to the input.
internal fun battleFightPressed(view: MonView?, input: BattleInput?, state: MutableState<Boolean>) {
    // A null battler, or one with null or empty moves, sends action 0 at once; with at least one
    // move the local move grid opens instead.
    if (!view?.moves.isNullOrEmpty()) {
        setControlsOpen(state, true)
    } else {
        input?.selectAction(0)
    }
}

/**
 * The FIGHT label is drawn at 34 design units, with wider letter spacing than the medium labels.
 */
@Composable internal fun battleTextLarge(s: String, density: Density, f: Float) {
    PbrText(s, scaledDp(density, f, 34f), letterSpacing = .06f)
}

internal fun battleSelectPressed(selectable: Boolean, input: BattleInput?, state: MutableState<Boolean>) {
    // Sets the same flag PbrBattleControls reads as choosingMon, so in state 2 the page becomes
    // PARTY unless the move flag is also set.
    if (selectable) {
        setControlsSelected(state, true)
    } else {
        input?.selectAction(2)
    }
}

/**
 * Medium label at 28 units; battleTextMediumAlt below draws the same size and spacing.
 */
@Composable internal fun battleTextMedium(s: String, density: Density, f: Float) {
    PbrText(s, scaledDp(density, f, 28f), letterSpacing = .04f)
}

@Composable internal fun battleTextMediumAlt(s: String, density: Density, f: Float) {
    PbrText(s, scaledDp(density, f, 28f), letterSpacing = .04f)
}

// Polls the input's menu cursor once per frame while an input is present.
@Composable private fun rememberPbrCursor(input: BattleInput?): Int {
    // The state is keyed on input: a new input starts from its current cursor, and no input gives
    // -1.
    var value by remember(input) { mutableStateOf(input?.menuCursor ?: -1) }
    // withFrameMillis waits for the next frame, so the cursor is copied once per frame. The state
    // only triggers recomposition when the value actually changes, and the loop is cancelled when
    // input changes or the composable leaves.
    LaunchedEffect(input) { while (input != null) { withFrameMillis {}; value = input.menuCursor } }
    return value
}

/**
 * One move slot as a glass button: the name top left, the type tag on the right, PP bottom right,
 * and an optional matchup chip bottom left.
 */
@Composable private fun PbrMoveCard(
    view: MoveView?, index: Int, scale: Float, tactile: Boolean, showVs: Boolean,
    selected: Boolean, modifier: Modifier, onClick: () -> Unit,
) {
    val density = LocalDensity.current
    // The card is clickable only when the page allows it and the slot holds a move with PP left; a
    // move at 0 PP stays visible but disabled.
    PbrButton(modifier, scale, tactile && view != null && view.pp > 0, onClick, selected,
        contentDescription = view?.name ?: "-") {
        // An empty slot shows a single dash and skips the rest of the layout.
        if (view == null) { PbrText("-", scaledDp(density, scale, 22f)); return@PbrButton }
        Box(Modifier.fillMaxSize().padding(
            start = scaledDp(density, scale, 6f), top = scaledDp(density, scale, 5f),
            end = scaledDp(density, scale, 8f), bottom = scaledDp(density, scale, 5f),
        ), Alignment.TopStart) {
            PbrText(view.name, scaledDp(density, scale, 21f), Modifier.align(Alignment.TopStart))
            PbrTypeTag(view.type, scale,
                Modifier.align(Alignment.CenterEnd).padding(top = scaledDp(density, scale, 6f)))
            // With a positive max, PP shows as "current/max", e.g. "5/15"; otherwise just the
            // current value. At 0 PP the number turns a warning red.
            PbrText(
                if (view.maxPp > 0) "${view.pp}/${view.maxPp}" else view.pp.toString(),
                scaledDp(density, scale, 18f),
                Modifier.align(Alignment.BottomEnd),
                color = if (view.pp == 0) Color(0xFFFF8A7A) else Color.White,
            )
            // Only the first entry of the move's vs list is shown, as a chip with its label and
            // percentage.
            if (showVs) {
                val vs = view.vs.firstOrNull()
                if (vs != null) {
                    MultiplierChip(vs.label, vs.pct, Modifier.align(Alignment.BottomStart)
                        .padding(bottom = scaledDp(density, scale, 2f)), with(density) { (13f * scale).toSp() })
                }
            }
        }
    }
}

/**
 * A glass back button with a drawn icon (a sheet and a bent arrow) and a "B" marker over the
 * sheet. All icon sizes are fractions of the button or multiples of scale.
 */
@Composable
private fun PbrBackButton(
    scale: Float,
    enabled: Boolean,
    selected: Boolean = false,
    modifier: Modifier,
    onClick: () -> Unit
) {
    PbrButton(modifier, scale, enabled, onClick, contentDescription = tr("BACK"), focused = selected) {
        Box(
            Modifier
                .fillMaxSize()
                .drawBehind {
                    // Icon: a sheet with a return arrow curling out of it
                    val s = size
                    // The sheet covers 20–54% of the width and 20–64% of the height. It is drawn
                    // filled, then outlined in a lighter grey.
                    val paperRect = Rect(
                        Offset(s.width * 0.20f, s.height * 0.20f),
                        Size(s.width * 0.34f, s.height * 0.44f)
                    )
                    drawRoundRect(
                        Color(0xFF8D99A3),
                        topLeft = paperRect.topLeft,
                        size = paperRect.size,
                        cornerRadius = CornerRadius(3f * scale)
                    )
                    drawRoundRect(
                        Color(0xFFDFE4E8),
                        topLeft = paperRect.topLeft,
                        size = paperRect.size,
                        cornerRadius = CornerRadius(3f * scale),
                        style = Stroke(1.2f * scale)
                    )
                    // arrW sets both the arrow's shaft width and its head size.
                    val arrW = 5.5f * scale
                    val x0 = s.width * 0.72f
                    val y0 = s.height * 0.38f
                    val yTip = s.height * 0.76f
                    val xTip = s.width * 0.42f
                    // The shaft runs down from the top right and then left along the bottom. It
                    // stops at xTip + arrW, inside the triangular head whose wide side is at xTip
                    // + 1.4 * arrW, so the join is covered.
                    val arrow = Path().apply {
                        moveTo(x0, y0)
                        lineTo(x0, yTip)
                        lineTo(xTip + arrW, yTip)
                    }
                    // A dark stroke 1.6 times wider is drawn first and the white shaft over it,
                    // leaving a dark edge of 0.3 * arrW on each side.
                    drawPath(
                        arrow,
                        Color(0xFF6E7C88),
                        style = Stroke(
                            arrW * 1.6f,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round
                        )
                    )
                    drawPath(
                        arrow,
                        Color.White,
                        style = Stroke(arrW, cap = StrokeCap.Round, join = StrokeJoin.Round)
                    )
                    // The head is a triangle pointing left, with its tip at xTip - 0.6 * arrW and
                    // a wide side 3.2 * arrW tall.
                    val head = Path().apply {
                        moveTo(xTip - arrW * 0.6f, yTip)
                        lineTo(xTip + arrW * 1.4f, yTip - arrW * 1.6f)
                        lineTo(xTip + arrW * 1.4f, yTip + arrW * 1.6f)
                        close()
                    }
                    drawPath(head, Color.White)
                }
        ) {
            // The "B" sits 28 and 22 units from the top left, over the sheet, in dark text with no
            // outline.
            PbrText(
                "B",
                with(LocalDensity.current) { (20f * scale).toDp() },
                Modifier
                    .align(Alignment.TopStart)
                    .padding(
                        start = with(LocalDensity.current) { (28f * scale).toDp() },
                        top = with(LocalDensity.current) { (22f * scale).toDp() }
                    ),
                Color(0xFF2A3540),
                0.dp
            )
        }
    }
}

/**
 * Shows the party grid over the whole space, with no tags and every slot enabled, and passes
 * clicks through.
 */
@Composable
fun PbrPartyScreen(party: List<MonView>, onMonClick: (MonView) -> Unit) {
    PbrPartyGrid(party, Modifier.fillMaxSize(), onClick = onMonClick)
}

// The party slot grid: two columns x three rows, the right column offset down.
// Sizes are given in grid units, scaled so the grid fits the available space.
@Composable
fun PbrPartyGrid(
    party: List<MonView>,
    modifier: Modifier,
    tagOf: (MonView) -> Pair<String, Color>? = { null },
    enabled: (MonView) -> Boolean = { true },
    selectedMon: MonView? = null,
    dimOthers: Boolean = false,
    onClick: (MonView) -> Unit
) = BoxWithConstraints(modifier) {
    // The grid is 612x384 units. Across are two 300-wide slots with a 12 gap. Down are three
    // 104-tall slots with two 12 gaps plus the right column's 48 offset (312 + 24 + 48). 12 px is
    // taken from each dimension first: 1236x780 px gives u = min(1224/612, 768/384) = 2.
    val d = LocalDensity.current
    // pixels per grid unit
    val u = minOf(
        (with(d) { maxWidth.toPx() } - 12f) / 612f,
        (with(d) { maxHeight.toPx() } - 12f) / 384f
    )
    // grid units to dp
    fun pbr(v: Float) = with(d) { (v * u).toDp() }
    // The two columns are centred horizontally with a 12-unit gap, and the pair is centred
    // vertically.
    Row(Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(pbr(12f), Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically) {
        for (col in 0 until 2) {
            // The right column is pushed down by 48 units, which staggers the slots.
            Column(Modifier.padding(top = if (col == 1) pbr(48f) else 0.dp),
                verticalArrangement = Arrangement.spacedBy(pbr(12f))) {
                for (row in 0 until 3) {
                    // Slots alternate between columns: the left column gets members 0, 2 and 4,
                    // the right 1, 3 and 5. Members past the sixth are not shown.
                    val mon = party.getOrNull(row * 2 + col)
                    val slot = Modifier.size(width = pbr(300f), height = pbr(104f))
                    // A missing member draws only a faint rim outline and is not clickable.
                    if (mon == null) {
                        // empty slot: just a faint outline
                        Box(slot.drawBehind {
                            drawRoundRect(PbrColors.rim.copy(alpha = 0.5f),
                                cornerRadius = CornerRadius(4f * u),
                                style = Stroke(width = 1.5f * u))
                        })
                    } else {
                        Box(slot) {
                            // The card button gets u as its unit, so its rim, corners and text
                            // scale with the grid; focus is by identity with selectedMon.
                            PbrButton(Modifier.fillMaxSize(), u, enabled(mon), { onClick(mon) },
                                focused = selectedMon != null && mon === selectedMon,
                                contentDescription = mon.shownName) { PbrPartyCard(mon, u) }
                            // The tag is laid over the slot's top-right corner as a sibling of the
                            // button, so it is not dimmed with a disabled card.
                            tagOf(mon)?.let { tag ->
                                PbrTag(tag.first, tag.second, u,
                                    Modifier.align(Alignment.TopEnd)
                                        .padding(top = pbr(1f), end = pbr(6f)))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a rounded pill behind a single line of text, with all sizes multiplied by [scale].
 */
@Composable
private fun PbrTag(text: String, accent: Color, scale: Float, modifier: Modifier) {
    // A pill whose radius is half its height: a light rim, then the accent fill inset one scaled
    // pixel with its own half-height radius, so the ends stay round.
    val d = LocalDensity.current
    Box(
        modifier = modifier
            .drawBehind {
                val r = size.height / 2f
                // light outer rim, then the accent fill inset by one scaled pixel
                drawRoundRect(
                    color = lerp(accent, Color.White, 0.5f),
                    cornerRadius = CornerRadius(r),
                    size = size,
                )
                val inner = Rect(Offset.Zero, size).deflate(1f * scale)
                drawRoundRect(
                    color = accent,
                    cornerRadius = CornerRadius(inner.height / 2f),
                    topLeft = inner.topLeft,
                    size = inner.size,
                )
            }
            .padding(
                horizontal = with(d) { (7f * scale).toDp() },
                vertical = with(d) { (1f * scale).toDp() },
            ),
    ) {
        // Letter spacing of 0.9/11 em equals 0.9 scaled pixels at the 11-unit font size.
        PbrText(
            text = text,
            fontSize = with(d) { (11f * scale).toDp() },
            letterSpacing = 0.9f / 11f,
        )
    }
}

/** Party card: a monster's icon, level, name, gender, HP bar and held item. */
@Composable
private fun PbrPartyCard(view: MonView, scale: Float) {
    // Card layout: a 72-unit left column with the portrait on a dark disc and the level below it,
    // and a right column from 80 units holding the name and gender, the HP bar, and the held item
    // with HP numbers.
    val density = LocalDensity.current
    Box(
        modifier = Modifier.fillMaxSize().padding(
            start = scaledDp(density, scale, 8f), top = scaledDp(density, scale, 14f),
            end = scaledDp(density, scale, 10f), bottom = scaledDp(density, scale, 6f),
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Left column: portrait with the level below it.
        Column(
            modifier = Modifier.align(Alignment.CenterStart).width(scaledDp(density, scale, 72f)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.size(scaledDp(density, scale, 62f)).drawBehind {
                    // The disc's radius is 46% of the 62-unit box's smaller side, so it is about
                    // 57 units across, centred behind the icon.
                    drawCircle(color = Color(0xFF2D3E46), radius = size.minDimension * 0.46f)
                },
                contentAlignment = Alignment.Center,
            ) {
                SpeciesIcon(view.iconAsset, scaledDp(density, scale, 62f))
            }
            // Eggs show no level, and below they also get no gender, no HP bar and no HP numbers.
            if (!view.isEgg) {
                PbrText(tr("LV {0}", view.level), scaledDp(density, scale, 15f), fontWeight = FontWeight.Bold)
            }
        }
        // Right column: name and gender, HP bar, held item and HP numbers.
        val gender = when (view.genderSymbol) {
            // genderSymbol 1 maps to the male sign in blue and 2 to the female sign in pink; any
            // other value shows nothing.
            1 -> "♂" to Color(0xFF5AAEFF)
            2 -> "♀" to Color(0xFFFF7A9C)
            else -> null
        }
        // SpaceBetween pushes the name row to the top and the item row to the bottom, with the HP
        // row between them when present.
        Column(
            modifier = Modifier.fillMaxSize().padding(start = scaledDp(density, scale, 80f)),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PbrText(
                    view.shownName,
                    scaledDp(density, scale, 21f),
                    fontWeight = FontWeight.Bold,
                )
                if (gender != null && !view.isEgg) {
                    PbrText(gender.first, scaledDp(density, scale, 19f), color = gender.second)
                }
            }
            if (!view.isEgg) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(scaledDp(density, scale, 4f)),
                ) {
                    Box(
                        modifier = Modifier.size(scaledDp(density, scale, 26f), scaledDp(density, scale, 15f))
                            .drawBehind {
                                drawRoundRect(
                                    PbrColors.hpLabel, size = size,
                                    cornerRadius = CornerRadius(2f * scale),
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        PbrText(tr("HP"), scaledDp(density, scale, 11f), letterSpacing = 0f)
                    }
                    // The HP bar takes the row width left after the 26-unit HP label and a 4-unit
                    // gap, and is 13 units tall.
                    Canvas(
                        modifier = Modifier.weight(1f).height(scaledDp(density, scale, 13f)),
                    ) { drawPbrHpBar(view.hp, view.maxHp, scale) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.weight(1f)) {
                    // A held item id of 0 shows no item; otherwise the item name is shown, or
                    // nothing if the name is null.
                    if (view.heldItemId != 0) {
                        PbrText(view.heldItem.orEmpty(), scaledDp(density, scale, 14f), color = PbrColors.muted, letterSpacing = 0f, fontWeight = FontWeight.Bold)
                    }
                }
                if (!view.isEgg) {
                    PbrText("${view.hp}/${view.maxHp}", scaledDp(density, scale, 18f), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** Draws an HP bar filled to [hp]/[maxHp], tinted green, yellow or red by how full it is. */
fun DrawScope.drawPbrHpBar(hp: Int, maxHp: Int, unit: Float) {
    val bar = CornerRadius(2f * unit)
    drawRoundRect(Color(0xFF3C3326), topLeft = Offset.Zero, size = size, cornerRadius = bar)
    // The outline is centred on the bar's edge, so 0.6 unit of it lies inside; the fill below is
    // inset 1.8 units, leaving a gap inside that.
    drawRoundRect(Color(0xFF6E6E6E), topLeft = Offset.Zero, size = size, cornerRadius = bar, style = Stroke(unit * 1.2f))

    // The ratio is clamped to 0..1. A max of 0 or less counts as empty, and HP above max draws a
    // full bar.
    val pct = if (maxHp <= 0) 0f else (hp.toFloat() / maxHp).coerceIn(0f, 1f)
    // An empty bar shows only the dark track and its outline.
    if (pct <= 0f) return

    // At unit 1 on a 100x13 bar the fill area is 96.4x9.4; at 5% HP the fill is max(9.4, 4.82) =
    // 9.4 wide.
    val inner = Rect(Offset.Zero, size).deflate(1.8f * unit)
    // The thresholds are strict: 51/100 is green, 30/100 (0.3) is yellow, and 20/100 (0.2) is
    // already red.
    val base = when {
        pct > 0.5f -> PbrColors.hpGreen
        pct > 0.2f -> PbrColors.hpYellow
        else -> PbrColors.hpRed
    }
    // The top is lightened 35% toward white, the middle is the base colour, and the bottom is
    // darkened 15%.
    val grad = Brush.verticalGradient(
        listOf(lerp(base, Color.White, 0.35f), base, lerp(base, Color.Black, 0.15f)),
        startY = inner.top,
        endY = inner.bottom,
    )
    // The fill never gets narrower than its height, so a low bar keeps its rounded shape.
    drawRoundRect(
        grad,
        topLeft = inner.topLeft,
        size = Size(maxOf(inner.height, inner.width * pct), inner.height),
        cornerRadius = CornerRadius(1f * unit),
    )
}

/** [v] design px at [scale], as dp of [density]. */
private fun scaledDp(density: Density, scale: Float, v: Float): Dp = with(density) { (v * scale).toDp() }

/** Opens or closes a page of the battle controls (the move list or the party). */
internal fun setControlsOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/** Marks the party page as chosen from the action page. */
internal fun setControlsSelected(state: MutableState<Boolean>, selected: Boolean) {
    state.value = selected
}

/** Whether [mon] is one of the battlers on the field. */
internal fun isOut(mon: MonView, onField: List<MonView>): Boolean =
    onField.any { it === mon || (mon.personality != 0L && it.personality == mon.personality) }

/** Whether [mon] can be sent in: not an egg, not fainted and not already out. */
internal fun canSendIn(mon: MonView, onField: List<MonView>): Boolean =
    !mon.isEgg && mon.hp > 0 && !isOut(mon, onField)

/**
 * The party member that takes the foes' types best: each foe type it is immune to counts 2, each
 * it resists 1, each it is weak to -1. Null when no one can be sent in or no one beats [main].
 */
internal fun recommendedSwitch(party: List<MonView>, main: MonView, opposing: List<MonView>): MonView? {
    // Only foes with HP left count, and each of their types counts once even if several foes share
    // it.
    val foeTypes = opposing.filter { it.hp > 0 }.flatMap { it.types }.distinct()
    // With no living foe types there is nothing to score against, so no member is suggested.
    if (foeTypes.isEmpty()) return null
    // Each type is scored by the first list that matches: immunity 2, else resistance 1, else
    // weakness -1, else 0. With foe types A and B, a member immune to A and weak to B scores 2 - 1
    // = 1.
    fun score(mon: MonView) = foeTypes.sumOf { t ->
        when {
            mon.immunities.any { it.type == t } -> 2
            mon.resistances.any { it.type == t } -> 1
            mon.weaknesses.any { it.type == t } -> -1
            else -> 0
        }.toInt()
    }
    // Candidates must be sendable against both the active battler and the foes: not an egg, not
    // fainted, and none of them. Ties go to the earliest member in party order.
    val best = party.filter { canSendIn(it, listOf(main)) && canSendIn(it, opposing) }.maxByOrNull { score(it) }
        ?: return null
    // The pick must score strictly more than main. If main resists only A (score 1), the member
    // above, also at 1, is not suggested.
    return best.takeIf { score(it) > score(main) }
}

/**
 * The battle controls' body: the prompt bar, the crossfaded page ([PbrBattleControlsPage]) and the
 * INFO and SUGGESTIONS buttons. Side 0 ([opp0], its active [opp0Active]) is the player's, side 1
 * ([opp1]) the foes'; [partner] is the battler being commanded.
 */
@Composable
private fun PbrLookContent(
    inputBusy: Boolean,
    page: PbrPage,
    partnerName: String,
    logCollapsed: Boolean,
    battleInputState: Int,
    interactable: Boolean,
    input: BattleInput?,
    opp0: List<MonView>,
    opp1: List<MonView>,
    opp0Active: MonView?,
    awaitingNextTurn: Boolean,
    canSwitch: Boolean,
    cursorActions: Int,
    partner: MonView?,
    choosingMove: MutableState<Boolean>,
    choosingMon: MutableState<Boolean>,
    cursorMoves: Int,
    onShowInfo: () -> Unit,
    onShowSuggestions: () -> Unit,
) {
    // Nothing is drawn when neither opp0Active nor partner is set; side 0's active battler is
    // preferred as the reference for the party page.
    val main = opp0Active ?: partner ?: return
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // A 1040x990 px box gives a scale of min(2, 3) = 2, so the height has spare room.
        val density = LocalDensity.current
        // Fits the 520x330 design into this box.
        val scale = minOf(
            with(density) { maxWidth.toPx() } / 520f,
            with(density) { maxHeight.toPx() } / 330f,
        )
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The prompt is chosen in order: the waiting text when a turn is pending, the input is
            // busy or the page is WAIT; then the party prompt on PARTY; otherwise the question
            // with the partner's name, or empty.
            PbrMessage(
                when {
                    awaitingNextTurn || inputBusy || page == PbrPage.WAIT -> tr("Waiting for your turn\u2026")
                    page == PbrPage.PARTY -> tr("Choose a POK\u00e9MON.")
                    partnerName.isNotEmpty() -> tr("What will {0} do?", partnerName)
                    else -> ""
                },
                scale,
            )
            Spacer(Modifier.height(scaledDp(density, scale, 14f)))
            // The content lambda renders targetPage rather than page, so during a crossfade the
            // outgoing page keeps drawing its own layout while the incoming one fades in. Fades
            // are 160 ms in and 100 ms out, and LightCompanion.on skips the animation.
            AnimatedContent(
                targetState = page,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                transitionSpec = {
                    if (LightCompanion.on) EnterTransition.None togetherWith ExitTransition.None
                    else fadeIn(tween(160)) togetherWith fadeOut(tween(100))
                },
                label = "pbr-page",
            ) { targetPage ->
                PbrBattleControlsPage(
                    battleInputState, interactable, input, opp0, opp1, partner, main, true,
                    cursorActions, cursorMoves, scale, density, canSwitch, choosingMove, choosingMon,
                    this, targetPage,
                )
            }
            // With the log open the INFO and SUGGESTIONS row gives its height to the page.
            if (logCollapsed) {
                // The row adds 8 units of top padding plus 40 units of height, taken from the page
                // area above it, since the page has weight 1.
                Row(
                    Modifier.padding(top = scaledDp(density, scale, 8f)).height(scaledDp(density, scale, 40f)),
                    horizontalArrangement = Arrangement.spacedBy(scaledDp(density, scale, 12f)),
                    verticalAlignment = Alignment.Top,
                ) {
                    // INFO and SUGGESTIONS stay enabled even while the input is busy or absent.
                    PbrButton(
                        Modifier.width(scaledDp(density, scale, 140f)).fillMaxHeight(), scale,
                        enabled = true, onClick = onShowInfo, contentDescription = tr("INFO"),
                    ) { PbrText(tr("INFO"), scaledDp(density, scale, 17f)) }
                    PbrButton(
                        Modifier.width(scaledDp(density, scale, 200f)).fillMaxHeight(), scale,
                        enabled = true, onClick = onShowSuggestions, contentDescription = tr("SUGGESTIONS"),
                    ) { PbrText(tr("SUGGESTIONS"), scaledDp(density, scale, 17f)) }
                }
            }
            Spacer(Modifier.height(scaledDp(density, scale, 6f)))
        }
    }
}
