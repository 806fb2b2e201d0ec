package com.garromex.app.companion.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import com.garromex.app.companion.InstalledSkin
import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.ui.theme.pixelFontFamily
import kotlinx.coroutines.delay

@Composable
internal fun TouchControls(
    style: TouchControlsStyle,
    /* portrait orientation; also used to fit the skin */
    portrait: Boolean,
    input: TouchInput,
    modifier: Modifier = Modifier,
    /* the game picture's aspect, which the procedural layout keeps clear */
    gameAspect: Float = 1.5f,
    /* procedural layout without the shoulders (a Game Boy game); also turns off the tracker's X/Y keys */
    dpadOnly: Boolean = false,
    /* fast forward is on: the FF button's label is lit */
    ffOn: Boolean = false,
    /* the DS buttons (X, Y) in the procedural layout */
    dsButtons: Boolean = false,
    /* installed skin art — null/incomplete falls back to the procedural layout */
    skin: InstalledSkin? = null,
    /* Called with the placed geometry whenever it changes. */
    onPlaced: (TouchGeometry.Placed) -> Unit = {},
    /* Shared press tracker. We own a private one if no shared tracker is supplied. */
    tracker: TouchPressTracker? = null,
    /* Called with the hit model whenever the uncovered geometry, the skin fit
     * or the eight-way setting changes. */
    onHitModel: (TouchHitModel) -> Unit = {},
    /* Touch buttons the game screen cannot serve, left out of the procedural layout. */
    unavailableButtons: Set<TouchButton> = emptySet(),
    /* area the procedural layout is moved off of */
    drawerCoveredWindow: Rect? = null,
    /* In game, a touch is taken only when it lands on a control; otherwise every touch is taken. */
    enabled: Boolean = true,
)
{
	val density = LocalDensity.current

	// This stays zero until the first size change, so the first layout is computed for a 0×0 area.
	val sizeState = remember { mutableStateOf(IntSize.Zero) }
	val size by sizeState

	// Fit of the installed skin to the current size, if any.
	val fit = remember(skin, portrait, size) {
		skinFit(
			skin,
			size.width.toFloat(), size.height.toFloat(),
			portrait)
	}

	// The skin's own placed geometry when a skin fits, else the procedural layout.
	val placed = remember(
		portrait, style, size, gameAspect, dpadOnly, dsButtons,
		density.density, fit, unavailableButtons) {
		fit?.let { skinPlaced(it, density.density) }
			?: TouchGeometry.place(
				style,
				size.width.toFloat(), size.height.toFloat(),
				density.density, portrait,
				gameAspect, dpadOnly,
				ds = dsButtons,
				unavailable = unavailableButtons)
	}
	LaunchedEffect(placed) { onPlaced(placed) }

	// Only the procedural layout is moved off the cutout; a fitted skin keeps
	// its own geometry.
	val uncovered = remember(placed, drawerCoveredWindow, fit) {
		val cutout = drawerCoveredWindow
		if (cutout != null && fit == null)
			placed.uncovering(cutout.left, cutout.top, cutout.right, cutout.bottom)
		else placed
	}
	LaunchedEffect(uncovered, fit, style.eightWay) {
		// Hit testing uses the uncovered geometry, so touches match where the layout was moved.
		onHitModel(TouchHitModel(uncovered, fit, style.eightWay))
	}

	val skinImage = rememberSkinImage(skin, fit)
	// A private tracker is remembered so its press state survives recomposition. Input and X/Y
	// keys are reassigned on every composition.
	val pressTracker = tracker ?: remember { TouchPressTracker(TouchPressed()) }
	pressTracker.input = input
	pressTracker.xyKeys = !dpadOnly
	val pressed = pressTracker.pressed
	// The pointer handler is created once, so it reads fit, geometry, style and enabled through
	// these holders to see the latest values without rebuilding the element.
	val currentFit = rememberUpdatedState(fit)
	val currentPlaced = rememberUpdatedState(uncovered)
	val currentStyle = rememberUpdatedState(style)
	val currentEnabled = rememberUpdatedState(enabled)
	val pressCount = remember { mutableIntStateOf(0) }

	// Fade the controls out after 4 s with nothing pressed; any change of the
	// press count or press state restarts the timer.
	var idle by remember { mutableStateOf(false) }
	// Relaunching cancels a pending delay, so idle is only set after 4 s in which the pointer
	// count and the nothing-pressed state stayed unchanged.
	LaunchedEffect(style.fadeIdle, pressCount.intValue, (pressed.buttons == 0 && pressed.dpad == 0)) {
		idle = false
		if (style.fadeIdle && pressed.buttons == 0 && pressed.dpad == 0)
		{
			delay(4_000)
			idle = true
		}
	}
	// Idle at opacity 60 on the procedural layout gives 0.6 × 0.18 = 0.108 alpha.
	val fadeAlpha by animateFloatAsState(
		if (idle) 0.18f else 1f,
		tween(if (idle) 600 else 120), label = "touchFade")

	val labelMeasurer = rememberTextMeasurer(cacheSize = 24)
	val pixelFont = pixelFontFamily()
	val pointerState = remember { TouchControlsPointerState() }
	Canvas(modifier
		.onSizeChanged { sizeState.value = it }
		.graphicsLayer {
			// Opaque skin art is drawn at full alpha; the procedural layout and
			// translucent skins use the style opacity.
			alpha = (if (fit != null && !fit.rep.translucent) 1f
			else style.opacity / 100f) * fadeAlpha
			// One offscreen layer, then apply the opacity, so overlapping
			// rects don't darken where they cross.
			compositingStrategy = CompositingStrategy.Offscreen
		}
		.then(TouchControlsPointerElement(
			passMisses = enabled,
			onPointerEvent = { event, pass ->
				// Pointers that landed on a control stay captured by it until they lift.
				event.handleInGame(pass, pointerState, pressTracker, currentPlaced, currentFit,
					currentStyle, currentEnabled, pressCount)
			},
			onCancel = {
				pointerState.capturedIds.clear()
				pressTracker.update(TouchPressTracker.SOURCE_DRAWN, TouchHits.NONE)
			}
		)))
	{
		drawPadCanvas(
			fit, pressed, skin, placed, uncovered,
			style, density, portrait,
			gameAspect, dpadOnly, dsButtons, unavailableButtons, ffOn,
			labelMeasurer, pixelFont, skinImage, sizeState)
	}
}
