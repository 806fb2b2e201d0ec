/*
 * Draws a battle command panel in the lower-right corner of a picture rectangle. Every control is
 * placed in a fixed unscaled coordinate space, 124 or 184 units wide and 100 tall, and all of it
 * is multiplied by one scale factor. XyBattleCorner works out that scale and the panel origin,
 * then uses XyPlace to position each control. In mode 1 it shows XyFight and three XyRound
 * buttons; in any other mode it shows four XyMoveCard cards and XyBackButton. A click writes its
 * index into the matching cursor of the shared DsBattleMenuState and then calls that state's pick
 * method. The round buttons share drawRoundButton and drawGloss for their layered body, every
 * control can carry the drawXyArrow cursor, and every label goes through XyText, which shrinks its
 * font to fit.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.typeLabel
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppColors
import com.garromex.app.companion.ui.theme.AppFonts

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin

/**
 * X/Y-style battle menu drawn in the bottom-right corner of the battle picture. In action
 * mode it shows a large round Fight button with three smaller round buttons below it
 * (Bag, Pokémon, Run); otherwise it shows four move cards and a round back button.
 * The selected control carries a white triangular cursor.
 */

// ---- palette ----------------------------------------------------------------------

private val XY_EDGE = Color(0xFF3A3A3A)         // dark outside rim
/**
 * Top and bottom stops of the silver ring gradient. drawRoundButton uses them for the round
 * buttons and XyMoveCard uses them for the card rim.
 */
private val XY_SILVER_TOP = Color(0xFFFDFDFD)   // silver ring gradient
private val XY_SILVER_BOTTOM = Color(0xFFB4B4B4)
private val XY_NAME = Color(0xFF1E1E1E)          // move name text

// ---- the menus --------------------------------------------------------------------

/** Move-card tint per type. */
private val XY_TYPES: Map<String, Color> = mapOf(
    "NORMAL" to Color(0xFF9C9C9C), "FIRE" to Color(0xFFEA5A3A), "WATER" to Color(0xFF4A8EE4),
    "GRASS" to Color(0xFF68BE3A), "ELECTRIC" to Color(0xFFEFC12E), "ICE" to Color(0xFF62CAD6),
    "FIGHTING" to Color(0xFFCE6630), "POISON" to Color(0xFF9A50BE), "GROUND" to Color(0xFFC89A48),
    "FLYING" to Color(0xFF86A4E6), "PSYCHIC" to Color(0xFFE85C98), "BUG" to Color(0xFFA0B630),
    "ROCK" to Color(0xFFB49E5A), "GHOST" to Color(0xFF6A5AAA), "DRAGON" to Color(0xFF5A68D6),
    "DARK" to Color(0xFF5E504C), "STEEL" to Color(0xFF8AA2B2), "FAIRY" to Color(0xFFEE98D4),
)

// ---- entry ------------------------------------------------------------------------

/**
 * @param mode      1 = action menu, anything else = the move panel (2 also widens it).
 * @param locked    disables every button.
 * @param moves     the moves shown on the four cards of the move panel.
 * @param species   species icon drawn at the bottom of the Fight button, if any.
 * @param pulse     0..1 bob of the cursor arrow.
 * @param wide      wider move cards that also show the move's power.
 */
@Composable
internal fun XyBattleCorner(
    state: DsBattleMenuState,
    picture: Rect,
    mode: Int,
    locked: Boolean,
    moves: List<MoveView>,
    species: String?,
    pulse: Float,
    wide: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The panel is laid out in unscaled units, and everything is multiplied by scale into pixels.
    val density = LocalDensity.current
    // A minimum panel width in pixels, used below so the panel never gets narrower than
    // CORNER_MIN_DP unless the width cap applies.
    val minPx = with(density) { CORNER_MIN_DP.dp.toPx() }
    // Scale follows the picture height, where 240 px gives 1, with a floor from minPx. It is then
    // capped so the unscaled CORNER_W takes at most half the picture width, and the cap wins over
    // the floor. Example at density 2 with a 480×1000 px picture: minPx 340, max(2, 340/124 ≈
    // 2.742) = 2.742, cap 1000·0.5/124 ≈ 4.03, so scale stays 2.742.
    val scale =
        max(picture.height / 240f, minPx / CORNER_W)
            .coerceAtMost(picture.width * 0.5f / CORNER_W)
    // Wide cards are only used in mode 2. With wide set in any other mode the cards stay CARD_W.
    val cardW = if (mode == 2 && wide) CARD_W_POWER else CARD_W
    // In the move panel the frame is two cards and a gap: 60·2+4 = 124, which equals CORNER_W, or
    // 90·2+4 = 184 for wide cards. Only the wide mode-2 panel is wider than the action menu.
    val frameW = if (mode == 2) cardW * 2 + CARD_GAP else CORNER_W
    // The frame's right edge sits CORNER_MARGIN units inside the picture's right edge, and its
    // bottom edge sits the same distance above the picture bottom. Example: right 1000, scale 2,
    // frameW 124 gives originX = 1000 − 128·2 = 744.
    val originX = picture.right - (frameW + CORNER_MARGIN) * scale
    val originY = picture.bottom - (CORNER_MARGIN + CORNER_H) * scale

    // The caller's modifier is chained after offset and size, so it works on the already placed
    // and sized frame.
    Box(
        modifier = Modifier
            .offset(with(density) { originX.toDp() }, with(density) { originY.toDp() })
            .size(density.scaledDp(scale, frameW), density.scaledDp(scale, CORNER_H))
            .then(modifier),
        contentAlignment = Alignment.TopStart,
    ) {
        // Mode 1 is the action menu. Every other value falls through to the move panel.
        if (mode == 1) {
            // Fight spans x 12..112 and y 0..58 of the 124×100 frame.
            XyPlace(density, scale, 12f, 0f, 100f, 58f) {
                // Each onClick first moves the cursor onto this button and then picks it. The
                // lambda is remembered on state so it stays the same object across recompositions.
                XyFight(
                    selected = state.actionCursor == 0, enabled = state.actionEnabled(0) && !locked,
                    scale = scale, pulse = pulse, species = species,
                    onClick = remember(state) { { state.actionCursor = 0; state.pickAction(0) } },
                )
            }
            // Each triple is (action index, x, y). Bag (1) goes on the left, Run (3) in the middle
            // set 2 units lower, and Pokémon (2) on the right. Each button is 38 units square, so
            // the right one ends at 86+38 = 124, the frame edge.
            for ((index, x, y) in listOf(Triple(1, 0f, 60f), Triple(3, 43f, 62f), Triple(2, 86f, 60f))) {
                XyPlace(density, scale, x, y, 38f, 38f) {
                    XyRound(
                        index = index, selected = state.actionCursor == index,
                        enabled = state.actionEnabled(index) && !locked, scale = scale, pulse = pulse,
                        onClick = remember(state, index) {
                            { state.actionCursor = index; state.pickAction(index) }
                        },
                    )
                }
            }
        } else {
            // The cards fill a 2×2 grid. The column is index % 2 and the row is index / 2, with a
            // 34-unit row pitch for 30-unit cards. Example: index 3 goes to x = cardW+4, y = 34.
            // The rows fill y 0..64, and the back button takes y 70..100.
            for (index in 0 until 4) {
                // When there are fewer than four moves, the missing slots get null. Those cards
                // draw only their dimmed backdrop and cannot be clicked.
                val view = moves.getOrNull(index)
                XyPlace(density, scale, (index % 2) * (cardW + CARD_GAP), (index / 2) * 34f, cardW, 30f) {
                    XyMoveCard(
                        view = view, selected = state.moveCursor == index,
                        enabled = view != null && state.moveEnabled(index) && !locked,
                        scale = scale, pulse = pulse, wide = mode == 2 && wide,
                        onClick = remember(state, index) { { state.moveCursor = index; state.pickMove(index) } },
                    )
                }
            }
            // The back button is a 30-unit circle aligned to the frame's right edge, so it follows
            // the frame when wide cards widen it.
            XyPlace(density, scale, frameW - 30f, 70f, 30f, 30f) {
                // Back depends only on locked, not on the moves or the move cursor.
                XyBackButton(enabled = !locked, scale = scale,
                    onClick = remember(state) { { state.back() } })
            }
        }
    }
}

/**
 * Converts unscaled corner units to dp. The value is first multiplied by scale into pixels, then
 * converted with this density. Example: 12 units at scale 2 and density 2 give 24 px, which is 12
 * dp.
 */
private fun Density.scaledDp(scale: Float, value: Float): Dp = (value * scale).toDp()

/** One control, placed in the corner's unscaled coordinates and scaled by [scale]. */
@Composable
private fun XyPlace(
    density: Density,
    scale: Float,
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    content: @Composable () -> Unit,
) {
    // Offset and size are both scaled, so the control's box is the unscaled rectangle (x, y,
    // width, height) times scale, measured from the frame's top-left corner.
    Box(
        modifier = Modifier
            .offset(density.scaledDp(scale, x), density.scaledDp(scale, y))
            .size(density.scaledDp(scale, width), density.scaledDp(scale, height)),
    ) { content() }
}

// ---- fight ------------------------------------------------------------------------

@Composable
private fun XyFight(
    selected: Boolean,
    enabled: Boolean,
    scale: Float,
    pulse: Float,
    species: String?,
    onClick: () -> Unit,
) {
    // Index 0 of XY_ACTIONS is the Fight entry, the same index the cursor and pickAction use.
    val action = XY_ACTIONS[0]
    val density = LocalDensity.current
    // Fight's rings (1.7 and 2.3 units) are thicker than those of the small buttons (1.3 and 2.0)
    // and the back button (1.0 and 1.8). The lambda is rebuilt only when scale changes.
    val faceBehind = remember<DrawScope.() -> Unit>(action, scale) {
        {
            val face = drawRoundButton(action, scale, 1.7f * scale, 2.3f * scale)
            // The burst centre at 36% of the height matches where the label lands. BiasAlignment
            // vertical −0.28 puts it at (1 − 0.28)/2 = 0.36 of the free space.
            drawBurst(Offset(size.width / 2f, size.height * 0.36f), face, scale)
        }
    }
    // drawContent runs first so the cursor is drawn over the label and the species icon. Because
    // pulse is a key, the lambda is rebuilt on every pulse step.
    val faceFront = remember<ContentDrawScope.() -> Unit>(selected, scale, pulse) {
        {
            drawContent()
            if (selected) drawXyArrow(Offset(size.width * 0.76f, size.height * 0.44f), scale, pulse)
        }
    }
    // Modifier order matters here. alpha dims the body, the children and the cursor together,
    // drawBehind puts the body under the children, and clickable passes a null indication, so
    // clicks show no ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .alpha(if (enabled) 1f else 0.5f)
            .drawBehind(faceBehind)
            .drawWithContent(faceFront)
            .clickable(remember { MutableInteractionSource() }, null, enabled, onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // The 12-unit horizontal padding narrows XyText's constraints, so a long translated word
        // shrinks instead of running past the button's curved edge.
        XyText(tr(action.word).uppercase(), 15f * scale, action.ink, Color.White.copy(alpha = 0.9f), 0.6f * scale,
            Modifier.align(BiasAlignment(0f, -0.28f)).padding(horizontal = density.scaledDp(scale, 12f)),
            letterSpacing = 0.08f)
        if (species != null) {
            // The icon size snaps to whole multiples of 40 px: floor(0.7·scale), at least 1, times
            // 40. Example: scale 2.742 gives floor(1.92) = 1, so 40 px; scale 3 gives floor(2.1) =
            // 2, so 80 px.
            SpeciesIcon(species, with(density) { (floor(0.7f * scale).coerceAtLeast(1f) * 40f).toDp() },
                Modifier.align(Alignment.BottomCenter).offset(y = -density.scaledDp(scale, 3f)))
        }
    }
}

// ---- bag / pokemon / run ----------------------------------------------------------

@Composable
private fun XyRound(
    index: Int,
    selected: Boolean,
    enabled: Boolean,
    scale: Float,
    pulse: Float,
    onClick: () -> Unit,
) {
    // The index is 1, 2 or 3 here. It picks both the colours and the line art drawn by
    // drawActionPicture.
    val action = XY_ACTIONS[index]
    val density = LocalDensity.current
    // The lambda is keyed on index as well, because the art drawn inside depends on it.
    val faceBehind = remember<DrawScope.() -> Unit>(index, action, scale) {
        {
            val face = drawRoundButton(action, scale, 1.3f * scale, 2.0f * scale)
            // This oval matches the face returned by drawRoundButton, so the art cannot spill onto
            // the rings.
            val shape = androidx.compose.ui.graphics.Path().apply { addOval(face) }
            // The clip is applied between save and restore, and the restore sits in finally, so
            // the clip never reaches the gloss drawn below. The draw size is also put back to the
            // value saved here.
            with(drawContext) {
                val saved = size
                canvas.save()
                try {
                    transform.clipPath(shape, androidx.compose.ui.graphics.ClipOp.Intersect)
                    drawActionPicture(index, face,
                        (action.dark.let { androidx.compose.ui.graphics.lerp(it, Color.Black, 0.2f) }.copy(alpha = 0.32f)), scale)
                } finally {
                    canvas.restore()
                    drawContext.size = saved
                }
            }
            // This second gloss goes on after the art so the sheen lies over it. Its 0.16 side
            // inset makes it narrower than the body's own 0.1 gloss.
            drawGloss(face, side = 0.16f, alpha = 0.5f)
        }
    }
    val faceFront = remember<ContentDrawScope.() -> Unit>(selected, scale, pulse) {
        {
            drawContent()
            // The cursor sits right of centre and above the middle, at 70% and 36% of the button
            // box.
            if (selected) drawXyArrow(Offset(size.width * 0.70f, size.height * 0.36f), scale, pulse)
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .alpha(if (enabled) 1f else 0.5f)
            .drawBehind(faceBehind)
            .drawWithContent(faceFront)
            .clickable(remember { MutableInteractionSource() }, null, enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label is 9 units high and centred. The 2.5-unit padding keeps it inside the small
        // circle, and XyText shrinks it if it still does not fit.
        XyText(tr(action.word).uppercase(), 9f * scale, action.ink, Color.White, 0.5f * scale,
            Modifier.padding(horizontal = density.scaledDp(scale, 2.5f)))
    }
}

// ---- move card --------------------------------------------------------------------

@Composable
private fun XyMoveCard(
    view: MoveView?,
    selected: Boolean,
    enabled: Boolean,
    scale: Float,
    pulse: Float,
    wide: Boolean,
    onClick: () -> Unit,
) {
    // The tint lookup tries the uppercased type in XY_TYPES first, then AppColors.typeColors with
    // the type as given. It falls back to the NORMAL grey when there is no move or when neither
    // map knows the type.
    val tint = view?.let { XY_TYPES[it.type.uppercase()] ?: AppColors.typeColors[it.type] }
        ?: Color(0xFF9C9C9C)
    val density = LocalDensity.current
    // The card is a stack of pills, each with a corner radius of half its own height: a shadow
    // shifted down 1.2 units, the dark edge, the silver rim inset 0.6, a dark tinted ground inset
    // 2.4, and the face inset 2.9. The 0.5-unit gap between ground and face shows as a thin dark
    // outline.
    val backdrop = remember<DrawScope.() -> Unit>(tint, scale) {
        {
            drawRoundRect(Color.Black.copy(alpha = 0.35f), Offset(0f, 1.2f * scale), size,
                CornerRadius(size.height / 2f))
            drawRoundRect(XY_EDGE, cornerRadius = CornerRadius(size.height / 2f))
            val silver = insetRect(0.6f * scale)
            drawRoundRect(Brush.verticalGradient(listOf(XY_SILVER_TOP, XY_SILVER_BOTTOM),
                silver.top, silver.bottom), silver.topLeft, silver.size,
                CornerRadius(silver.height / 2f))
            val ground = insetRect(2.4f * scale)
            drawRoundRect(lerp(tint, Color.Black, 0.55f), ground.topLeft, ground.size,
                CornerRadius(ground.height / 2f))
            val fill = insetRect(2.9f * scale)
            val radius = CornerRadius(fill.height / 2f)
            // The face is split at 52% of its height into a light upper half and a darker lower
            // half.
            val mid = fill.top + fill.height * 0.52f
            // The upper gradient runs from 72% toward white down to 28% toward white.
            val top = androidx.compose.ui.graphics.lerp(tint, Color.White, 0.72f)
            val lower = androidx.compose.ui.graphics.lerp(tint, Color.White, 0.28f)
            // The gradient stops at mid, but the whole face pill is painted here. The brush clamps
            // to its last colour below mid, and that part is then painted over by the clipped
            // pass.
            drawRoundRect(Brush.verticalGradient(listOf(top, lower), fill.top, mid),
                fill.topLeft, fill.size, radius)
            // Clipping to the band below mid and redrawing the full pill keeps the rounded ends on
            // the lower half. A plain rectangle would square them off. The restore in finally
            // removes the clip before the seam and sheen are drawn.
            with(drawContext) {
                val saved = size
                canvas.save()
                try {
                    transform.clipRect(0f, mid, size.width, size.height,
                        androidx.compose.ui.graphics.ClipOp.Intersect)
                    drawRoundRect(Brush.verticalGradient(listOf(
                            androidx.compose.ui.graphics.lerp(tint, Color.Black, 0.22f),
                            androidx.compose.ui.graphics.lerp(tint, Color.Black, 0.42f)), mid, fill.bottom),
                        fill.topLeft, fill.size, radius)
                } finally {
                    canvas.restore()
                    drawContext.size = saved
                }
            }
            // The seam line stops 30% of the corner radius short of each end, so it does not cross
            // the pill's curved ends.
            drawLine(androidx.compose.ui.graphics.lerp(tint, Color.Black, 0.55f),
                Offset(fill.left + radius.x * 0.3f, mid), Offset(fill.right - radius.x * 0.3f, mid),
                strokeWidth = 0.5f * scale)
            // The sheen is a strip inset 6% of the width on each side, running from half a unit
            // below the face top to 26% of the face height.
            val sheen = Rect(fill.left + fill.width * 0.06f, fill.top + 0.5f * scale,
                fill.right - fill.width * 0.06f, fill.top + fill.height * 0.26f)
            drawRoundRect(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.55f), Color.White.copy(alpha = 0f)),
                sheen.top, sheen.bottom), sheen.topLeft, sheen.size,
                CornerRadius(sheen.height / 2f))
        }
    }
    // Empty or disabled cards are dimmed to 0.45 alpha, slightly lower than the 0.5 used by the
    // round buttons.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .alpha(if (view != null && enabled) 1f else 0.45f)
            .drawBehind(backdrop)
            .drawWithContent {
                drawContent()
                // The card cursor sits at the card's top-left, at 16% and 20% of the box. This
                // lambda is not remembered, so it is rebuilt on every recomposition.
                if (selected) drawXyArrow(Offset(size.width * 0.16f, size.height * 0.2f), scale, pulse)
            }
            .clickable(remember { MutableInteractionSource() }, null, view != null && enabled, onClick = onClick)
            .padding(start = density.scaledDp(scale, 4.2f), top = density.scaledDp(scale, 3f),
                end = density.scaledDp(scale, 5f), bottom = density.scaledDp(scale, 3f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // An empty slot keeps its backdrop but draws no text and no badge.
        if (view != null) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Two rows of equal weight: the centred move name on top, and the type chip with
                // the PP text underneath.
                Box(Modifier.fillMaxWidth().weight(0.5f), contentAlignment = Alignment.Center) {
                    // A transparent outline with zero width makes XyText skip its outline pass, so
                    // the name is drawn as a plain fill.
                    XyText(view.name, 9.5f * scale, XY_NAME, Color.Transparent, 0f, weight = FontWeight.Medium)
                }
                Row(Modifier.fillMaxWidth().weight(0.5f), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start) {
                    val chip = typeLabel(view.type)
                    // Wide cards have more text in the row, so the chip padding and font shrink a
                    // little.
                    val chipInset = if (wide) 2f else 2.4f
                    // The chip is a light pill with a darker tinted gradient pill inset 0.6 units
                    // inside it.
                    val chipBackdrop = remember<DrawScope.() -> Unit>(tint, scale) {
                        {
                            drawRoundRect(Color(0xFFF2F2F2), cornerRadius = CornerRadius(size.height / 2f))
                            val fill = insetRect(0.6f * scale)
                            drawRoundRect(Brush.verticalGradient(listOf(
                                androidx.compose.ui.graphics.lerp(tint, Color.Black, 0.15f),
                                androidx.compose.ui.graphics.lerp(tint, Color.Black, 0.45f)), fill.top, fill.bottom),
                                fill.topLeft, fill.size, CornerRadius(fill.height / 2f))
                        }
                    }
                    Box(Modifier.drawBehind(chipBackdrop).padding(
                        horizontal = density.scaledDp(scale, chipInset), vertical = density.scaledDp(scale, 0.4f)),
                        contentAlignment = Alignment.TopStart) {
                        // The chip text is white with an outline made from the tint darkened by
                        // 60%.
                        XyText(chip, if (wide) 4.8f * scale else 5.2f * scale, Color(0xFFFFFFFF),
                            lerp(tint, Color.Black, 0.6f), 0.3f * scale, letterSpacing = 0.05f)
                    }
                    // PP shows as "current/max" only when a maximum is known. Example: pp 12 and
                    // maxPp 15 give "12/15", while maxPp 0 gives "12".
                    val pp = if (view.maxPp > 0) "${view.pp}/${view.maxPp}" else view.pp.toString()
                    // weight(1f) gives this box all the row width the chip leaves over. CenterEnd
                    // right-aligns the text, and XyText shrinks it to that width.
                    Box(Modifier.weight(1f).padding(start = density.scaledDp(scale, 2f)),
                        contentAlignment = Alignment.CenterEnd) {
                        val powerColor = lerp(tint, Color.Black, 0.65f)
                        if (wide) {
                            // The wide cards join the power text and the PP text with two spaces
                            // on one line.
                            XyText(tr("PWR {0}", powerLabel(view.power)) + "  " + tr("PP {0}", pp), 7.6f * scale,
                                Color(0xFFFFFFFF), powerColor, 0.3f * scale, weight = FontWeight.Medium)
                        } else {
                            XyText(tr("PP {0}", pp), 8.4f * scale, Color(0xFFFFFFFF), powerColor, 0.3f * scale,
                                weight = FontWeight.Medium)
                        }
                    }
                }
            }
            // Only the first entry in view.vs gets a badge. An empty list draws none.
            val foe = view.vs.firstOrNull()
            if (foe != null) {
                // The badge is three nested pills: the dark edge, a white ring inset 0.5, and an
                // inner pill inset 1.1 filled with verdictColor for foe.pct.
                val badgeBackdrop = remember<DrawScope.() -> Unit>(foe, scale) {
                    {
                        drawRoundRect(XY_EDGE, cornerRadius = CornerRadius(size.height / 2f))
                        val inner = insetRect(0.5f * scale)
                        drawRoundRect(Color.White, inner.topLeft, inner.size, CornerRadius(inner.height / 2f))
                        val petal = insetRect(1.1f * scale)
                        drawRoundRect(verdictColor(foe.pct), petal.topLeft, petal.size, CornerRadius(petal.height / 2f))
                    }
                }
                // TopEnd falls inside the card's padding. The offset then moves the badge 3 units
                // right and 5.5 units up. With 3 units of top padding, that lifts its top 2.5
                // units above the card edge.
                Box(
                    Modifier.align(Alignment.TopEnd)
                        .offset(density.scaledDp(scale, 3f), (-density.scaledDp(scale, 5.5f)))
                        .drawBehind(badgeBackdrop)
                        .padding(horizontal = density.scaledDp(scale, 2.6f), vertical = density.scaledDp(scale, 0.9f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The label is white with a translucent black outline, so it stays readable on
                    // any verdict colour.
                    XyText(foe.label, 5.8f * scale, Color(0xFFFFFFFF), Color.Black.copy(alpha = 0.45f), 0.4f * scale,
                        weight = FontWeight.Medium)
                }
            }
        }
    }
}

@Composable
private fun XyBackButton(enabled: Boolean, scale: Float, onClick: () -> Unit) {
    // The body reuses drawRoundButton with an XyAction built inline. Its empty word and white ink
    // are never read there. An extra gloss is then laid over the one drawRoundButton adds itself.
    val backdrop = remember<DrawScope.() -> Unit>(scale) {
        {
            drawGloss(drawRoundButton(
                XyAction("", XY_BACK_LIGHT, XY_BACK_DARK, Color(0xFF2A6CC8), Color.White),
                scale, 1.0f * scale, 1.8f * scale), side = 0.16f, alpha = 0.5f)
            // The arrow shape is given as fractions of the button box, so it scales with the
            // button.
            val w = size.width
            val h = size.height
            // The shaft runs down from (64%, 30%) to 46%, curves into (50%, 60%), and ends at 40%
            // across. That end is hidden under the arrowhead.
            val arrow = Path().apply {
                moveTo(w * 0.64f, h * 0.3f)
                lineTo(w * 0.64f, h * 0.46f)
                quadraticBezierTo(w * 0.64f, h * 0.6f, w * 0.5f, h * 0.6f)
                lineTo(w * 0.4f, h * 0.6f)
            }
            // A left-pointing head with its tip at (24%, 60%). Its base at 43% across spans
            // 45%..75% down, so the shaft meets the head near the base's middle.
            val head = Path().apply {
                moveTo(w * 0.24f, h * 0.6f)
                lineTo(w * 0.43f, h * 0.45f)
                lineTo(w * 0.43f, h * 0.75f)
                close()
            }
            // The curved back arrow: a dark copy shifted down, then the white one on top.
            for ((tone, depth) in listOf(Color(0xFF173E80) to scale * 0.9f, Color.White to 0f)) {
                // The first pass draws the dark copy 0.9·scale lower, and the white pass at depth
                // 0 covers all of it except a dark edge along the bottom.
                translate(top = depth) {
                    // The shaft is stroked at 12% of the width with round caps and joins.
                    drawPath(arrow, tone, style = Stroke(width = w * 0.12f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    drawPath(head, tone)
                    // The head is filled and then stroked with a round join, which rounds its
                    // corners and makes it slightly larger.
                    drawPath(head, tone, style = Stroke(width = w * 0.04f, join = StrokeJoin.Round))
                }
            }
        }
    }
    // The button has no children. All of its drawing happens in backdrop.
    Box(Modifier.fillMaxSize().alpha(if (enabled) 1f else 0.5f).drawBehind(backdrop)
        .clickable(remember { MutableInteractionSource() }, null, enabled, onClick = onClick))
}

// ---- shared 3D body ---------------------------------------------------------------

/**
 * The round button body used by Fight, the small buttons and the back button: drop
 * shadow, dark rim, coloured ring, silver ring, dark well, then the gradient face with
 * a thin outline and a gloss.
 *
 * @param ring width of the coloured ring. @param silver width of the silver ring.
 *     Returns the face rect so callers can draw over it.
 */
fun DrawScope.drawRoundButton(a: XyAction, p: Float, ring: Float, silver: Float): Rect {
    // The drop shadow is the full oval shifted 1.3·p down, and every later layer is drawn on top
    // of it. Example for Fight at scale 2 in a 200×116 px box: ring inset 1.2 gives width 197.6,
    // then 190.8 after the 3.4 px ring, 181.6 after the 4.6 px silver, and 179.6 for the face.
    drawOval(Color.Black.copy(alpha = 0.35f), Offset(0f, 1.3f * p), size)   // drop
    // drawOval with no bounds fills the whole draw area.
    drawOval(XY_EDGE)                                                       // outside rim
    // Coloured ring, lighter at the top.
    val ringRect = insetRect(0.6f * p)
    drawOval(Brush.verticalGradient(
        listOf(lerp(a.ring, Color.White, 0.15f), lerp(a.ring, Color.Black, 0.25f)),
        ringRect.top, ringRect.bottom), ringRect.topLeft, ringRect.size)
    // Rect.deflate shrinks every side by the given amount, so the coloured ring shows as a band
    // exactly ring wide.
    val silverRect = ringRect.deflate(ring)
    drawOval(Brush.verticalGradient(listOf(XY_SILVER_TOP, XY_SILVER_BOTTOM),
        silverRect.top, silverRect.bottom), silverRect.topLeft, silverRect.size)
    // Dark well between the silver ring and the face.
    val well = silverRect.deflate(silver)
    // The well is the silver rect minus silver. The face below is the well minus 0.5·p, which
    // leaves a thin dark band around the face.
    drawOval(lerp(a.dark, Color.Black, 0.5f), well.topLeft, well.size)
    // Face.
    val face = well.deflate(0.5f * p)
    drawOval(Brush.verticalGradient(listOf(a.light, a.dark), face.top, face.bottom),
        face.topLeft, face.size)
    // The outline stroke is centred on the face edge, so half of its 1.2·p width overlaps the
    // face.
    drawOval(lerp(a.dark, Color.Black, 0.2f).copy(alpha = 0.5f), face.topLeft, face.size,
        style = Stroke(width = 1.2f * p))
    drawGloss(face, side = 0.1f, alpha = 0.42f)                            // plastic sheen
    // Callers draw their art, burst or extra gloss over this rect, so it has to be the innermost
    // oval.
    return face
}

fun DrawScope.drawGloss(face: Rect, side: Float, alpha: Float) {
    // side is a fraction of the face width taken off each side. The sheen covers the face from 3%
    // to 50% of its height. Example: side 0.1 on a 179.6 px face insets about 18 px on each side.
    val sheen = Rect(face.left + face.width * side, face.top + face.height * 0.03f,
        face.right - face.width * side, face.top + face.height * 0.5f)
    // The gradient fades from the given alpha at the sheen top to fully clear at its bottom.
    drawOval(Brush.verticalGradient(listOf(Color.White.copy(alpha = alpha), Color.White.copy(alpha = 0f)),
        sheen.top, sheen.bottom), sheen.topLeft, sheen.size)
}

/** A soft white glow and rays radiating from [c], clipped to the face oval. */
private fun DrawScope.drawBurst(c: Offset, face: Rect, p: Float) {
    // The glow and the rays are clipped to the face oval, so long rays are cut at the face edge.
    // The restore in finally removes the clip and puts back the saved size.
    val disc = androidx.compose.ui.graphics.Path().apply { addOval(face) }
    with(drawContext) {
        val saved = size
        canvas.save()
        try {
            transform.clipPath(disc, androidx.compose.ui.graphics.ClipOp.Intersect)
        // Soft glow around the centre.
        drawOval(Brush.radialGradient(listOf(Color.White.copy(alpha = 0.35f), Color.White.copy(alpha = 0f)),
            center = c, radius = face.width * 0.32f),
            Offset(c.x - face.width * 0.4f, c.y - face.height * 0.3f),
            androidx.compose.ui.geometry.Size(face.width * 0.8f, face.height * 0.6f))
        // One translucent colour is used for every ray.
        val ray = Color(0xFF8E1A12).copy(alpha = 0.55f)
        // angle in degrees to reach (fraction of face width), then base thickness.
        val items = listOf(0f to 0.46f to 2.2f, -14f to 0.34f to 1.6f, 12f to 0.38f to 1.6f,
            -30f to 0.24f to 1.2f, 28f to 0.26f to 1.2f, -6f to 0.4f to 1f, 6f to 0.3f to 1f)
        // side flips only dx. Mirrored rays keep the same vertical direction, and positive angles
        // point downward because y grows down.
        for (side in listOf(1f, -1f)) for ((ad, thickness) in items) {
            val (angleDeg, reach) = ad
            val angle = angleDeg * PI / 180
            val dx = cos(angle).toFloat() * side
            val dy = sin(angle).toFloat()
            val tip = face.width * reach
            // The base width is twice half. Example: thickness 2.2 at p 2 gives a 8.8 px base, and
            // reach 0.46 on a 179.6 px face puts the tip about 82.6 px from the centre.
            val half = thickness * p
            // A thin triangle from the centre out to the tip.
            val star = androidx.compose.ui.graphics.Path().apply {
                // The two base points lie on the perpendicular (−dy, dx) through the centre, so
                // every ray tapers from its base at c to a point at the tip.
                moveTo(c.x - dy * half, c.y + dx * half)
                lineTo(c.x + dx * tip, c.y + dy * tip)
                lineTo(c.x + dy * half, c.y - dx * half)
                close()
            }
            drawPath(star, ray)
        }
        } finally {
            canvas.restore()
            drawContext.size = saved
        }
    }
}

/**
 * Maps fractions x and y of the given width and height to an absolute point measured from the
 * rect's top-left corner.
 */
private fun DrawScope.pointAt(rect: Rect, w: Float, h: Float, x: Float, y: Float) =
    Offset(x = rect.left + w * x, y = rect.top + h * y)

/**
 * Insets the whole draw area by the same amount on all four sides.
 */
fun DrawScope.insetRect(by: Float): Rect = Rect(by, by, size.width - by, size.height - by)

// ---- the white cursor -------------------------------------------------------------

/**
 * The selection cursor: a translucent white triangle with a dark and a white outline,
 * placed by [tip]. While [pulse] is below 1 it is shifted up and to the right by up to
 * 2 · [p].
 */
private fun DrawScope.drawXyArrow(tip: Offset, p: Float, pulse: Float) {
    // n is the side of the triangle's square box. drop is 0 at pulse 1 and 2·p at pulse 0.
    // Example: p 2 and pulse 0.5 give n 22 and drop 2, so the box top-left is at (tip.x + 2, tip.y
    // − 24).
    val n = 11f * p
    val drop = (1f - pulse) * 2f * p
    // With drop 0, tip is the bottom-left corner of the box, close to the triangle's first vertex.
    val h = Offset(tip.x + drop, tip.y - n - drop)              // top-left of the triangle's box
    // The three vertices sit near the bottom-left, near the top-left, and at the right edge a
    // little above the middle, so the triangle leans to the right.
    val prism = androidx.compose.ui.graphics.Path().apply {
        moveTo(h.x + 0.06f * n, h.y + 0.98f * n)
        lineTo(h.x + 0.22f * n, h.y + 0.02f * n)
        lineTo(h.x + 0.98f * n, h.y + 0.44f * n)
        close()
    }
    drawPath(prism, Color.White.copy(alpha = 0.25f))
    // Dark outline under a thinner white one.
    drawPath(prism, Color.Black.copy(alpha = 0.45f),
        style = Stroke(width = 1.3f * p * 2f, join = StrokeJoin.Round))
    drawPath(prism, Color.White, style = Stroke(width = 0.65f * p * 2f, join = StrokeJoin.Round))
}

// ---- label + action art -----------------------------------------------------------

/** Single-line label with an optional outline; the font shrinks to fit the available width. */
@Composable
fun XyText(
    text: String,
    fontPx: Float,
    fillColor: Color,
    outlineColor: Color,
    outlinePx: Float,
    modifier: Modifier = Modifier,
    weight: FontWeight = FontWeight.Bold,
    letterSpacing: Float = 0f,
) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier = modifier) {
        // The outline stroke is 2·outlinePx wide and centred on the glyph edges, so it reaches
        // outlinePx outside them. That margin is reserved on every side.
        val pad = 2 * outlinePx
        // When the width is unbounded, maxWidth is Constraints.Infinity, so maxW is huge and the
        // text is never shrunk.
        val maxW = constraints.maxWidth.toFloat() - pad
        val typeface = AppFonts.current
        val custom = AppFonts.custom
        // Fonts flagged as pixel fonts are replaced by SansSerif here. The choice is remembered on
        // the current typeface and AppFonts.custom.
        val family = remember(typeface, custom) { if (typeface.pixel) FontFamily.SansSerif else typeface.family() }
        fun style(px: Float) = TextStyle(fontSize = with(density) { px.toSp() }, fontWeight = weight,
            fontFamily = family, letterSpacing = letterSpacing.em)
        // Text is measured once at fontPx on a single line. If it is too wide, it is measured
        // again at a size scaled by maxW/width with a 2% margin. Example: font 30 px, width 200,
        // maxW 150 gives 30·150/200·0.98 = 22.05 px. The zero-width check keeps empty text from
        // dividing by zero.
        val laid = remember(text, fontPx, weight, letterSpacing, maxW, family) {
            val base = measurer.measure(text, style(fontPx), softWrap = false, maxLines = 1)
            if (base.size.width <= maxW || base.size.width == 0) base
            else measurer.measure(text, style(fontPx * maxW / base.size.width * 0.98f), softWrap = false,
                maxLines = 1)
        }
        // Both passes draw at (outlinePx, outlinePx), inside the padded box. The stroke goes
        // first, so the fill covers its inner half and only the outer half shows as the outline.
        val ink = remember<DrawScope.() -> Unit>(outlinePx, outlineColor, laid, fillColor) {
            {
                if (outlinePx > 0f && outlineColor.alpha > 0f) {
                    drawText(laid, color = outlineColor, topLeft = Offset(outlinePx, outlinePx),
                        drawStyle = Stroke(width = 2 * outlinePx, join = StrokeJoin.Round))
                }
                drawText(laid, color = fillColor, topLeft = Offset(outlinePx, outlinePx),
                    drawStyle = Fill)
            }
        }
        // The text has no layout of its own. This Spacer takes the measured size plus the outline
        // margin, and the drawing happens behind it, so the parent's alignment positions the
        // visible text.
        Spacer(Modifier
            .size(with(density) { (laid.size.width + pad).toDp() },
                with(density) { (laid.size.height + pad).toDp() })
            .drawBehind(ink))
    }
}

/**
 * The label key and colours of one round button. drawRoundButton reads light, dark and ring, and
 * the composables read word through tr and use ink for the label fill.
 */
data class XyAction(
    val word: String,
    val light: Color,    // top of the face gradient
    val dark: Color,     // bottom of the face gradient
    val ring: Color,     // coloured ring around the face
    val ink: Color,      // label fill colour
)

/**
 * The list position is the action index used by actionCursor, actionEnabled, pickAction and
 * drawActionPicture: 0 Fight, 1 Bag, 2 Pokémon, 3 Run.
 */
private val XY_ACTIONS = listOf(
    XyAction(tk("FIGHT"), Color(0xFFF0584A), Color(0xFFD8352A), Color(0xFFC22E24), Color(0xFF5A1610)),
    XyAction(tk("BAG"), Color(0xFFF6BE62), Color(0xFFE79A34), Color(0xFFE0922C), Color(0xFF4A2A0E)),
    XyAction(tk("POKéMON"), Color(0xFF8ED870), Color(0xFF52AE40), Color(0xFF3FA034), Color(0xFF1C3814)),
    XyAction(tk("RUN"), Color(0xFF64B6F0), Color(0xFF2E78D0), Color(0xFF2E7CD6), Color(0xFF14265A)),
)

/**
 * Face colours for the back button's inline XyAction.
 */
private val XY_BACK_LIGHT = Color(0xFF66AEEE)           // back button face
private val XY_BACK_DARK = Color(0xFF2560B8)

/**
 * Draws outline art for indices 1 to 3 in colour c. Index 0 or any other value draws nothing. All
 * positions are fractions of the face rect, so the art scales with the button.
 */
private fun DrawScope.drawActionPicture(index: Int, face: Rect, c: Color, p: Float) {
    val w = face.width
    val h = face.height
    val stroke = Stroke(width = p * 2.2f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    when (index) {
        // A rounded body stroked in the lower left, a handle arc over it (start 180°, sweep 180°,
        // so the top half of an oval), and a small ring at the right.
        1 -> { // bag
            drawRoundRect(c, pointAt(face, w, h, 0.02f, 0.42f), Size(w * 0.42f, h * 0.42f),
                CornerRadius(w * 0.08f), style = stroke)
            drawArc(c, 180f, 180f, false, pointAt(face, w, h, 0.08f, 0.26f),
                Size(w * 0.30f, h * 0.34f), style = stroke)
            drawCircle(c, w * 0.06f, pointAt(face, w, h, 0.84f, 0.62f), style = Stroke(width = p * 1.6f))
        }
        // A small filled rectangle at the upper right, and below it a ring crossed by a horizontal
        // line with a filled dot at the ring's centre.
        2 -> { // pokemon
            drawRoundRect(c, pointAt(face, w, h, 0.60f, 0.16f), Size(w * 0.30f, h * 0.18f), CornerRadius(w * 0.04f))
            drawCircle(c, w * 0.15f, pointAt(face, w, h, 0.80f, 0.58f), style = Stroke(width = p * 1.8f))
            drawLine(c, pointAt(face, w, h, 0.65f, 0.58f), pointAt(face, w, h, 0.95f, 0.58f), strokeWidth = p * 1.6f)
            drawCircle(c, w * 0.04f, pointAt(face, w, h, 0.80f, 0.58f))
        }
        // A head circle, then limbs drawn from shared joints. Each moveTo starts a new stroke from
        // the hip at (22%, 60%) or the shoulder at (27%, 45%), so the limbs do not join one
        // another.
        3 -> { // run: a running figure
            drawCircle(c, w * 0.07f, pointAt(face, w, h, 0.30f, 0.30f))
            val run = androidx.compose.ui.graphics.Path().apply {
                moveTo(face.left + 0.28f * w, face.top + 0.40f * h)
                lineTo(face.left + 0.22f * w, face.top + 0.60f * h)
                moveTo(face.left + 0.22f * w, face.top + 0.60f * h)
                lineTo(face.left + 0.32f * w, face.top + 0.78f * h)
                moveTo(face.left + 0.22f * w, face.top + 0.60f * h)
                lineTo(face.left + 0.10f * w, face.top + 0.72f * h)
                moveTo(face.left + 0.27f * w, face.top + 0.45f * h)
                lineTo(face.left + 0.38f * w, face.top + 0.52f * h)
                moveTo(face.left + 0.27f * w, face.top + 0.45f * h)
                lineTo(face.left + 0.14f * w, face.top + 0.46f * h)
            }
            drawPath(run, c, style = stroke)
            // A single short horizontal stroke right of the figure, drawn with its own width and
            // round caps.
            drawLine(c, pointAt(face, w, h, 0.42f, 0.36f), pointAt(face, w, h, 0.62f, 0.36f),
                strokeWidth = p * 1.4f, cap = StrokeCap.Round)
        }
    }
}

// ---- layout -----------------------------------------------------------------------

private const val CORNER_W = 124f
/**
 * The back button's bottom edge, 70 + 30, meets this height exactly.
 */
private const val CORNER_H = 100f
private const val CORNER_MARGIN = 4f
/**
 * Two cards plus CARD_GAP give 124 units, the same as CORNER_W, so narrow move panels are exactly
 * as wide as the action menu.
 */
private const val CARD_W = 60f
private const val CARD_W_POWER = 90f    // wide cards, with room for the power value
private const val CARD_GAP = 4f
/**
 * The floor on the scale is taken from this width in dp, divided by CORNER_W. The picture-width
 * cap in XyBattleCorner can still bring the panel below it.
 */
private const val CORNER_MIN_DP = 170
