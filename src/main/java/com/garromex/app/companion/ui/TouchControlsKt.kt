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
import androidx.compose.ui.input.pointer.PointerEventPass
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
fun TouchControls(
    style: TouchControlsStyle,
    /* portrait orientation; also used to fit the skin */
    portrait: Boolean,
    input: TouchInput,
    modifier: Modifier = Modifier,
    /* size multiplier for the procedural layout */
    scale: Float = 1.5f,
    /* optional caps inside the buttons */
    showLabels: Boolean = false,
    hideIdle: Boolean = false,
    /* procedural layout with the D-pad only; also turns off the tracker's X/Y keys */
    dpadOnly: Boolean = false,
    /* installed skin art — null/incomplete falls back to the procedural layout */
    skin: InstalledSkin? = null,
    /* Called with the placed geometry whenever it changes. */
    onPlaced: (TouchGeometry.Placed) -> Unit = {},
    /* Shared press tracker. We own a private one if no shared tracker is supplied. */
    pressTracker: TouchPressTracker? = null,
    /* Called with the hit model whenever the uncovered geometry, the skin fit
     * or the eight-way setting changes. */
    onHitModel: (TouchHitModel) -> Unit = {},
    /* Visible touch buttons for the procedural layout. */
    buttons: Set<TouchButton> = emptySet(),
    /* area the procedural layout is moved off of */
    cutout: Rect? = null,
    /* Whether the pointer element takes touches. */
    enabled: Boolean = false,
)
{
	val density = LocalDensity.current

	// This stays zero until the first size change, so the first layout is computed for a 0×0 area.
	var size by remember { mutableStateOf(IntSize.Zero) }

	// Fit of the installed skin to the current size, if any.
	val fit = remember(skin, portrait, size) {
		skinFit(
			skin,
			size.width.toFloat(), size.height.toFloat(),
			portrait)
	}

	// The skin's own placed geometry when a skin fits, else the procedural layout.
	val placed = remember(
		portrait, style, size, scale, showLabels, dpadOnly,
		density.density, fit, buttons) {
		fit?.let { skinPlaced(it, density.density) }
			?: TouchGeometry.place(
				style,
				size.width.toFloat(), size.height.toFloat(),
				density.density, portrait,
				scale, showLabels,
				dpadOnly = dpadOnly,
				visibleButtons = buttons)
	}
	LaunchedEffect(placed) { onPlaced(placed) }

	// Only the procedural layout is moved off the cutout; a fitted skin keeps
	// its own geometry.
	val uncovered = remember(placed, cutout, fit) {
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
	val tracker = pressTracker ?: remember { TouchPressTracker(TouchPressed()) }
	tracker.input = input
	tracker.xyKeys = !dpadOnly
	val pressed = tracker.pressed
	// The pointer handler is created once, so it reads fit, geometry, style and enabled through
	// these holders to see the latest values without rebuilding the element.
	val currentFit = rememberUpdatedState(fit)
	val currentPlaced = rememberUpdatedState(uncovered)
	val currentStyle = rememberUpdatedState(style)
	val currentEnabled = rememberUpdatedState(enabled)
	var activePointers by remember { mutableIntStateOf(0) }

	// Fade the controls out after 4 s with nothing pressed; any change of the
	// pointer count or press state restarts the timer.
	var idle by remember { mutableStateOf(false) }
	// Relaunching cancels a pending delay, so idle is only set after 4 s in which the pointer
	// count and the nothing-pressed state stayed unchanged.
	LaunchedEffect(style.fadeIdle, activePointers, (pressed.buttons == 0 && pressed.dpad == 0)) {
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
		.onSizeChanged { size = it }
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
			enabled = enabled,
			onEvent = { event, pass ->
				// Pointers that landed on a control stay captured by it until they lift.
				if (currentEnabled.value && pass == PointerEventPass.Main)
				{
					val fit = currentFit.value
					val model = currentPlaced.value
					val style = currentStyle.value
					var keys = TouchHits.NONE
					var down = 0
					for (c in event.changes)
					{
						if (!c.pressed)
						{
							// A lifted pointer leaves the capture set, so its next touch must land
							// on a control again to count.
							pointerState.capturedIds.remove(c.id)
							continue
						}
						val k = TouchHits.hitTest(
							c.position.x, c.position.y,
							fit, model,
							style.eightWay)
						// A new pointer that hits no control is ignored and left unconsumed. A
						// pointer already captured keeps counting as down even when it slides off
						// every control, so its press stays held.
						if (k == TouchHits.NONE && c.id !in pointerState.capturedIds)
							continue
						pointerState.capturedIds.add(c.id)
						// The hits of all captured pointers are combined, so two fingers can hold
						// different keys at once.
						keys = keys + k
						down++
						c.consume()
					}
					// Only captured pointers are counted, so touches that miss every control do
					// not restart the idle timer.
					activePointers = down
					tracker.update(down, keys)
				}
			},
			onReset = {
				pointerState.capturedIds.clear()
				tracker.update(0, TouchHits.NONE)
			}
		)))
	{
		TouchDraw.draw(
			this,
			fit, pressed, skin, placed, uncovered,
			style, density, portrait,
			scale, showLabels, dpadOnly, buttons, hideIdle,
			labelMeasurer, pixelFont, skinImage, size)
	}
}
