package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.typeLabel
import com.garromex.app.companion.ui.theme.AppColors
import kotlinx.coroutines.launch
import java.util.Locale

// Battle controls in the PBR look: type tags with a drawn frame behind the
// type label, and a paged menu (actions, moves, party, wait).

object PbrFight {
    const val FIGHT_TEXT_X = 8
    const val FIGHT_TEXT_Y1 = 8
    const val FIGHT_TEXT_Y2 = 17
    const val FIGHT_TAG_STARTS_X = 28
    /**
     * The tag spans from column FIGHT_TAG_STARTS_X to the end of the body row.
     */
    val FIGHT_TAG_W = PbrFont.BODY_COLS - FIGHT_TAG_STARTS_X

    /**
     * Left and up both choose entry 0. A null press or any key not listed gives null. If two
     * parameters are equal, the earlier branch wins.
     */
    fun <P> classifyActionPress(press: P?, left: P, right: P, up: P, down: P): Int? = when (press) {
        left, up -> 0
        right -> 1
        down -> 2
        else -> null
    }

    /**
     * Same mapping as the action press, kept separate so the two menus can diverge.
     */
    fun <P> classifyMovePress(press: P?, left: P, right: P, up: P, down: P): Int? = when (press) {
        left, up -> 0
        right -> 1
        down -> 2
        else -> null
    }
}

private data class PbrPx(
    val menuH: Float, val hpBarW: Float, val hpBarH: Float,
    val expBarH: Float, val pkmnNumSize: Float, val pkmnNumValSize: Float,
)

@Composable
private fun pbrText(
    text: String, sizeSp: Float, color: Color,
    shadow: Color = Color.Unspecified, offsetX: Float = 0f, offsetY: Float = 0f, weight: FontWeight = FontWeight.Bold,
) {
    /**
     * lineHeight equals fontSize and font padding is off, so the line box is exactly the glyph
     * size. A zero blur makes the shadow a hard offset copy.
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
 * Returns pixels: textSize is sp times density, so 11 sp at density 2 measures at 22 px. A new
 * Paint is built on every call.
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
    // Antialiasing stays off so dots keep hard, single-colour edges.
    isAntiAlias = false
    this.color = color.toArgb()
}

private const val PBR_DOT = "\u00B7"
private const val PBR_SLIDE_MS = 200

// Slides page content: `show(target, direction)` snaps the offset to its
// starting value for the target page, then animates it to the end value.
private class PbrSlideController(
    private val offset: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val sizePx: Float,
) {
    val magnitude: Float get() = sizePx

    fun offsetX(): Float = offset.value

    fun offsetY(): Float = offset.value

    /**
     * MOVES and PARTY slide in from +sizePx to 0. Every other page slides out from 0 to ±sizePx in
     * the sign of direction: with sizePx 120 and direction -1 the offset runs 0 to -120.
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
        // Animatable lets one mutation run at a time, so a second show() cancels the running slide
        // and restarts from its own start value.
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

@Composable
private fun PbrTypeTag(type: String, scale: Float, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    // Types missing from the colour table fall back to one fixed neutral colour.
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
                // The one-pixel inset leaves the light outer fill showing as a border; at scale 2
                // the inner rect is 126×32 px.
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
        // Locale.ROOT keeps the uppercased label the same on every device locale.
        PbrText(
            typeLabel(type).uppercase(Locale.ROOT),
            with(density) { (11f * scale).toDp() },
            outline = with(density) { (0.9f * scale).toDp() },
        )
    }
}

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
    val inputBusy = rememberBattleInputBusy(input)

    var choosingMove by remember { mutableStateOf(false) }
    var choosingMon by remember { mutableStateOf(false) }
    LaunchedEffect(battleInputState) {
        // Leaving action selection clears both local flags, so the next time state 2 comes round
        // the page starts at ACTIONS, not at a stale move grid or party.
        if (battleInputState != 2) {
            choosingMove = false
            choosingMon = false
        }
    }

    // Input state 2 is action selection (the local flags open the move grid or
    // the party), 3 is move selection and 5 is picking a switch-in.
    val canSwitch = input?.canSwitch == true
    // State 5 falls back to WAIT when switching isn't allowed, so the party page never opens
    // without a legal switch.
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
    // Controls react only while input exists and isn't busy.
    val interactable = input != null && !inputBusy
    val selected = rememberPbrCursor(input)
    // Only the action page shows a cursor; -1 means no highlighted entry. Opening the party keeps
    // the action cursor, opening the move grid drops it.
    val cursorActions = if (battleInputState == 2 && !choosingMove) selected else -1
    val cursorMoves = if (battleInputState == 3) selected else -1

    // With no partner the name is empty rather than null.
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
            choosingMove = choosingMove,
            choosingMon = choosingMon,
            cursorMoves = cursorMoves,
            onShowInfo = onShowInfo,
            onShowSuggestions = onShowSuggestions,
        )
    }
}
