/*
 * Builds a game screen from a game view, controls, a companion panel and several optional slots,
 * and hands all of them to one custom Layout. GameScreenMeasurePolicy measures and places them.
 * The companion is shown either as a portrait panel or as a side panel, and the side panel can be
 * a window or docked. GameScreenState supplies both panel states and the drag, dock, show and hide
 * callbacks. A one-element regions array is shared between the measure policy and the outside-tap
 * gesture.
 */
package com.garromex.app.companion.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalViewConfiguration

@Composable
fun GameScreen(
    state: GameScreenState,
    gameHeight: (availableHeight: Int) -> Int,
    modifier: Modifier = Modifier,
    game: @Composable () -> Unit,
    controls: @Composable () -> Unit,
    companion: @Composable () -> Unit,
    overlay: @Composable () -> Unit = {},
    portraitControls: @Composable () -> Unit = {},
    sideControls: @Composable () -> Unit = {},
    hud: @Composable () -> Unit = {},
    reservedRect: () -> Rect? = { null },
    topInset: () -> Int = { 0 },
    dismissOnTap: () -> Boolean = { false },
    panelModifier: Modifier = Modifier,
    canDrag: () -> Boolean = { false },
    onFramesLaidOut: (GameScreenFrames, List<Rect>) -> Unit = { _, _ -> },
) {
    val side = state.side
    val portrait = state.portrait
    // The target is 1 while the side panel is shown and 0 otherwise, and it takes 120 ms in window
    // mode and 160 ms otherwise. The State object itself, not its value, goes to the measure
    // policy, so the policy reads the current fraction when it runs.
    val companionVisibility = animateFloatAsState(
        targetValue = if (side.shown) 1f else 0f,
        animationSpec = tween(durationMillis = if (side.isWindow) 120 else 160),
        label = "companionVisibility",
    )
    // Shown only for a landscape side panel that is not a window and has no book. Because of the
    // visibility check, after the panel closes the handle stays until the fade reaches 0, which is
    // up to 160 ms.
    val sideResizeHandleVisible = !portrait.enabled &&
        side.enabled &&
        !side.isWindow &&
        side.book == null &&
        (side.open || companionVisibility.value > 0f)
    val viewConfiguration = LocalViewConfiguration.current
    // remember with no keys keeps this same array for the life of the composition. The policy and
    // the gesture handler both hold this one reference, so a list stored in slot 0 by one is
    // visible to the other.
    val regions = remember { arrayOf<List<Rect>>(emptyList()) }
    // The pointerInput below is keyed only on state. Wrapping dismissOnTap lets the running
    // gesture loop read the latest lambda without restarting.
    val dismissOnTapState = rememberUpdatedState(dismissOnTap)
    // The gesture loop restarts only when state changes identity. It runs awaitOutsideTap once per
    // gesture.
    val dismissIme = Modifier.pointerInput(state) {
        awaitEachGesture {
            awaitOutsideTap(state, regions, dismissOnTapState)
        }
    }
    // Children are clipped to the screen bounds, and every gesture on the screen passes through
    // dismissIme.
    val outer = modifier
        .fillMaxSize()
        .clipToBounds()
        .then(dismissIme)

    // A new policy is built whenever any key changes identity. Callers that pass fresh lambdas on
    // each recomposition will therefore get a new policy every time.
    val policy = remember(
        gameHeight, portrait, state, side, reservedRect, topInset, companionVisibility,
        viewConfiguration.minimumTouchTargetSize, regions, canDrag,
        onFramesLaidOut,
    ) {
        GameScreenMeasurePolicy(
            gameHeight, portrait, state, side, reservedRect, topInset, regions,
            companionVisibility, viewConfiguration.minimumTouchTargetSize,
            canDrag, onFramesLaidOut,
        )
    }

    // Every slot always emits a Box, even when its content is empty. The policy therefore always
    // receives eleven children in this fixed order: game, controls, portrait controls, companion,
    // portrait grip, side handle, close tab, open tab, side controls, overlay and hud.
    Layout(
        modifier = outer,
        measurePolicy = policy,
        content = {
            Box(Modifier.clipToBounds(), propagateMinConstraints = true) { game() }
            Box(Modifier.clipToBounds(), propagateMinConstraints = true) { controls() }
            Box(Modifier, propagateMinConstraints = true) { portraitControls() }
            Box(
                Modifier
                    .clipToBounds()
                    .alpha(
                        // Only the windowed side panel fades with the visibility animation.
                        if (
                            !portrait.enabled &&
                            side.isWindow
                        ) {
                            // This reads the animated value during composition, so this Box
                            // recomposes on each animation frame.
                            companionVisibility.value
                        } else {
                            1f
                        },
                    ),
                propagateMinConstraints = true,
            ) {
                // Only composed while one of the panels is enabled.
                if (side.enabled || portrait.enabled) {
                    // When neither panel is enabled, the Box stays in the layout with no content,
                    // which keeps the child order intact.
                    companion()
                }
            }
            // The drag-resize grips are laid out after the companion, so they sit above it.
            Box(panelModifier, propagateMinConstraints = false) {
                if (
                    portrait.enabled &&
                    // No resize grip while the portrait panel is hinged.
                    portrait.hinge == null
                ) {
                    // Method references are remembered per state, so PanelResizeHandle receives
                    // the same callbacks across recompositions.
                    val startResize = remember(state) { state::startPortraitDrag }
                    val resize = remember(state) { state::dragPortrait }
                    val finishResize = remember(state) { state::finishPortraitDrag }
                    PanelResizeHandle(
                        portrait = true,
                        onResizeStart = startResize,
                        onResize = resize,
                        onResizeEnd = finishResize,
                    ) {
                        PortraitGrip(
                            placement = state.gripPlacement,
                            onAction = remember(state) { state::stepPortrait },
                        )
                    }
                }
            }

            Box(panelModifier, propagateMinConstraints = false) {
                if (sideResizeHandleVisible) {
                    val startResize = remember(state) { state::startSideDrag }
                    val resize = remember(state) { state::dragSide }
                    val finishResize = remember(state) { state::finishSideDrag }
                    PanelResizeHandle(
                        portrait = false,
                        onResizeStart = startResize,
                        onResize = resize,
                        onResizeEnd = finishResize,
                    ) {
                        // The handle is marked locked while the panel is docked, and tapping it
                        // toggles the dock.
                        SidePanelHandle(
                            locked = side.docked,
                            onToggle = remember(state) { state::toggleDock },
                        )
                    }
                }
            }
            // Hide control, shown together with the side resize handle.
            Box(
                panelModifier
                    .alpha(if (side.docked) 0.35f else 1f),
                propagateMinConstraints = false,
            ) {
                // This uses the same visibility rule as the side handle, so the close tab appears
                // and disappears together with it.
                if (sideResizeHandleVisible) {
                    SidePanelCloseTab(onClose = remember(state) { state::hide })
                }
            }

            // Tab to re-open the closed side panel.
            Box(
                panelModifier
                    // Dimmed while docked, unless in window mode.
                    .alpha(if (side.docked && !side.isWindow) 0.35f else 1f),
                propagateMinConstraints = false,
            ) {
                // The open tab appears only in landscape, while the side panel is closed and has
                // no book. It also requires the tab to be enabled and not already placed in the
                // HUD.
                if (
                    !portrait.enabled &&
                    side.closed &&
                    side.book == null &&
                    state.openTabShown &&
                    !state.tabInHud
                ) {
                    SidePanelOpenTab(onOpen = remember(state) { state::show })
                }
            }
            Box(Modifier, propagateMinConstraints = true) { sideControls() }

            Box(Modifier, propagateMinConstraints = true) { overlay() }
            Box(Modifier, propagateMinConstraints = true) { hud() }
        },
    )
}
