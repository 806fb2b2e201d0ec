/*
 * Turns companion menu keys into D-pad key presses on the host view, scopes the overlay and
 * focus-start locals to a focused region, and draws a pixel stripe with a bobbing arrow.
 * CompanionFocusHost registers a handler that calls sendFocusKey. That handler first offers a move
 * to a pending FocusJump target, then restores a recorded source, and only then runs the start
 * callback and dispatches a key press. The callback focuses the newest overlay only when no node
 * inside the host's box holds focus. The stripe's geometry comes from a rect split into equal rows
 * of px height.
 */
package com.garromex.app

import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.CompanionKeys
import com.garromex.app.companion.ui.FocusJump
import com.garromex.app.companion.ui.FocusStarts
import com.garromex.app.companion.ui.LocalFocusStarts
import com.garromex.app.companion.ui.LocalOverlayStack
import com.garromex.app.companion.ui.LocalShoulderHints
import com.garromex.app.companion.ui.MenuKey
import com.garromex.app.companion.ui.OverlayStack
import com.garromex.app.companion.ui.soundClickable
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Shared duration for the slide and fade of both the enter and the exit transitions.
 */
private const val STRIPE_MS = 180
/**
 * Height of the stripe in rows; drawStripe paints rows 0 through 21, which fill exactly this many.
 */
private const val STRIPE_ROWS = 22

/**
 * Widths, in row units, of the arrow's rows from top to bottom, giving a downward-pointing
 * triangle nine rows tall; its lowest shadow row sits at 5 + 3 + 8 + 1 = 17, so it stays inside
 * the 22 rows.
 */
private val ARROW_ROWS = intArrayOf(17, 15, 13, 11, 9, 7, 5, 3, 1)
private const val ARROW_TOP = 5
private const val ARROW_BOB = 3
/**
 * Period of the bob loop; the keyframes end at 720, so the phase holds at 0 for the last 240 ms.
 */
private const val BOB_MS = 960

private val STRIPE_EDGE = Color(0xFF6C7080)
private val STRIPE_SHINE = Color(0xFFFAFAFE)
private val STRIPE_TOP = Color(0xFFE4E6EC)
private val STRIPE_BOTTOM = Color(0xFFA6AAB6)
private val STRIPE_FOOT = Color(0xFF878B98)
private val ARROW = Color(0xFF454957)
private val ARROW_SHADOW = Color(0xE6FFFFFF)

/**
 * Returns false only for keys outside the five mapped ones. Every mapped key returns true,
 * including a swallowed A repeat and a move taken by a jump target, so the caller treats those as
 * handled.
 */
fun sendFocusKey(
    view: View,
    key: MenuKey,
    repeat: Boolean,
    start: () -> Unit,
): Boolean {
    val code = when (key) {
        MenuKey.UP -> KeyEvent.KEYCODE_DPAD_UP
        MenuKey.DOWN -> KeyEvent.KEYCODE_DPAD_DOWN
        MenuKey.LEFT -> KeyEvent.KEYCODE_DPAD_LEFT
        MenuKey.RIGHT -> KeyEvent.KEYCODE_DPAD_RIGHT
        MenuKey.A -> KeyEvent.KEYCODE_DPAD_CENTER
        else -> return false
    }
    // No auto-repeat for A.
    if (key == MenuKey.A && repeat) return true
    // Make sure the view holds focus so the synthetic key events reach it.
    if (view.isInTouchMode) view.requestFocusFromTouch() else if (!view.hasFocus()) view.requestFocus()
    // A pending FocusJump target takes a D-pad move directly; only when that
    // fails do the synthetic key events below follow.
    if (key != MenuKey.A) FocusJump.take()?.let { target ->
        if (runCatching<Unit> { target.requestFocus() }.isSuccess) return true
    }
    // Otherwise return focus to the recorded source before the key events.
    if (key != MenuKey.A) FocusJump.takeFrom()?.let { source ->
        runCatching<Unit> { source.requestFocus() }
    }
    // Reached only when no jump target took the move, so the start callback never runs before a
    // successful direct jump.
    start()
    val now = SystemClock.uptimeMillis()
    // A full press: key down, then key up at the same time.
    view.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, if (repeat) 1 else 0))
    view.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
    return true
}

/**
 * Focus container for the companion screen: routes menu keys through
 * [sendFocusKey], provides the overlay stack and focus starts while
 * [focused], and clears focus when it is not.
 */
@Composable
fun CompanionFocusHost(
    focused: Boolean,
    keys: CompanionKeys,
    content: @Composable () -> Unit,
) {
    val view = LocalView.current
    val focusManager = LocalFocusManager.current
    // Kept across recompositions so the handler and the provided local share one instance.
    val newestOverlay = remember { FocusStarts() }
    val overlays = remember { OverlayStack() }
    // True while this Box or any descendant has focus; the start callback reads it at call time
    // through the delegate.
    var focusHere by remember { mutableStateOf(false) }
    // Keyed on view and newestOverlay only; focusHere is state read inside the lambda, so it need
    // not be a key for the lambda to see current values.
    val handler = remember(view, newestOverlay) {
        { key: MenuKey, repeat: Boolean ->
            sendFocusKey(view, key, repeat) {
                if (!focusHere) newestOverlay.focusNewest()
            }
        }
    }
    keys.Handler(focused, handler)
    // Restarts on each change of focused; a forced clear on losing focus leaves no node in the
    // content focused.
    LaunchedEffect(focused) {
        if (!focused) focusManager.clearFocus(force = true)
    }
    // When not focused, content sees null overlay and focus-start locals, which stops it from
    // registering with them.
    CompositionLocalProvider(
        LocalOverlayStack provides if (focused) overlays else null,
        LocalFocusStarts provides if (focused) newestOverlay else null,
        LocalShoulderHints provides focused,
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .onFocusChanged { focusHere = it.hasFocus },
        ) {
            content()
        }
    }
}

/**
 * The focus stripe: bottom-anchored across [rect] (or the whole box while
 * there is no rect), 22 rows tall, with a bobbing pixel arrow. Slides and
 * fades in while [focused].
 */
@Composable
fun CompanionFocusStripe(
    focused: Boolean,
    rect: Rect?,
    rows: Int,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        val left = rect?.left ?: 0f
        val top = rect?.top ?: 0f
        val width = rect?.width ?: constraints.maxWidth.toFloat()
        val height = rect?.height ?: constraints.maxHeight.toFloat()
        // A zero or negative area draws nothing and sets no offset.
        if (width <= 0f || height <= 0f) return@BoxWithConstraints
        // Worked example: a height of 440 split into 40 rows gives px = 11, a stripe 242 tall, and
        // a top offset of top + 198.
        val px = height / rows
        val stripeHeight = px * STRIPE_ROWS
        val density = LocalDensity.current
        Box(
            // clipToBounds: keeps the sliding stripe inside its own box.
            Modifier
                .offset { IntOffset(left.roundToInt(), (top + height - stripeHeight).roundToInt()) }
                .size(
                    with(density) { width.toDp() },
                    with(density) { stripeHeight.toDp() },
                )
                .clipToBounds(),
        ) {
            AnimatedVisibility(
                visible = focused,
                enter = slideInVertically(tween(STRIPE_MS)) { it } + fadeIn(tween(STRIPE_MS)),
                exit = slideOutVertically(tween(STRIPE_MS)) { it } + fadeOut(tween(STRIPE_MS)),
                label = "companionFocusStripe",
            ) {
                Stripe(px, onClose)
            }
        }
    }
}

@Composable
private fun Stripe(px: Float, onClose: () -> Unit) {
    val arrowPhase = rememberInfiniteTransition(label = "stripeArrow")
    // With keyframes, the equal initial and target values do not shape the curve. The phase ramps
    // from 0 to 3 over 270 ms, holds at 3 until 450, and falls back to 0 by 720. Flooring it at
    // the draw call turns the interpolated values into whole-row steps.
    val bobPhase by arrowPhase.animateFloat(
        initialValue = 0f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                durationMillis = BOB_MS
                0f at 0
                1f at 90
                2f at 180
                3f at 270
                3f at 450
                2f at 540
                1f at 630
                0f at 720
            },
            initialStartOffset = StartOffset(0),
        ),
        label = "bob",
    )
    val close = remember { MutableInteractionSource() }
    val closeLabel = tr("Back to the game")
    Canvas(
        Modifier
            .fillMaxSize()
            .semantics { contentDescription = closeLabel }
            // The stripe takes clicks but is never a focus target.
            .focusProperties { canFocus = false }
            .soundClickable(close, null, onClick = onClose),
    ) { drawStripe(px, floor(bobPhase).toInt()) }
}

/**
 * Fills one row of height px at y = row * px, spanning the full width unless x and width narrow
 * it.
 */
private fun DrawScope.drawStripeRow(px: Float, row: Int, color: Color, x: Float = 0f, width: Float = size.width) {
    drawRect(color, Offset(x, row * px), Size(width, px))
}

private fun DrawScope.drawStripe(px: Float, bob: Int) {
    drawStripeRow(px, 0, STRIPE_EDGE)
    drawStripeRow(px, 1, STRIPE_SHINE)
    // Gradient rows 2 to 20: row / 18 runs from 0 to 1, so row 2 is exactly STRIPE_TOP and row 20
    // exactly STRIPE_BOTTOM.
    for (row in 0 until 19) {
        drawStripeRow(px, row + 2, lerp(STRIPE_TOP, STRIPE_BOTTOM, row / 18f))
    }
    drawStripeRow(px, 21, STRIPE_FOOT)
    val center = size.width / 2
    // Shadow pass first, one row lower, then the arrow on top.
    for ((shadow, color) in listOf(1 to ARROW_SHADOW, 0 to ARROW)) {
        var row = 0
        for (width in ARROW_ROWS) {
            val rowWidth = width * px
            // Each row is centred on the stripe. With px = 11, the first row is 187 wide and
            // starts at center − 93.5. The shadow pass adds 1, so the shadow shows one row below
            // each arrow row.
            drawStripeRow(px, ARROW_TOP + bob + row + shadow, color, center - rowWidth / 2, rowWidth)
            row++
        }
    }
}
