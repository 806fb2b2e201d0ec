/*
 * Measures the game-screen slots by fixed index and places them in the window. It writes width,
 * height, game height, grip height and grip placement into the GameScreenState during each measure
 * pass. Frames come from gameScreenFrames, sized for the height left after a top inset and then
 * shifted down by that inset. The four chrome slots get touch rects enlarged to the minimum size,
 * which go into slot 0 of the reserved array, the slot awaitOutsideTap checks before hiding the
 * panel. onFrames is called from the placement block with the frames and those rects.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.DpSize
import kotlin.math.roundToInt

/** Measures and places the eleven game-screen slots. */
internal class GameScreenMeasurePolicy(
    private val gameHeight: (Int) -> Int,
    private val portrait: PortraitPanelState,
    private val state: GameScreenState,
    private val side: SidePanelState,
    private val overlayRect: () -> Rect?,
    private val screenOverlayTop: () -> Int,
    private val reserved: Array<List<Rect>>,
    private val reveal: State<Float>,
    private val minimum: DpSize,
    private val controlsOnTop: () -> Boolean,
    private val onFrames: (GameScreenFrames, List<Rect>) -> Unit,
) : MeasurePolicy {
    /**
     * Index order is 0 game, 1 controls, 2 overlay, 3 panel, 4 grip, 5 residual, 6 source, 7 dock,
     * 8 screen overlay, 9 screen overlay fill and 10 screen overlay controls. Fewer than eleven
     * measurables throws an IndexOutOfBoundsException.
     */
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val width = constraints.maxWidth
        val maxHeight = constraints.maxHeight
        // Minimums default to zero, so the four chrome slots pick their own size up to the window.
        val loose = Constraints(maxWidth = width, maxHeight = maxHeight)
        val grip = measurables[4].measure(loose)
        val residual = measurables[5].measure(loose)
        val source = measurables[6].measure(loose)
        val dock = measurables[7].measure(loose)

        // Forces a slot to exactly the rounded rect size. Negative sizes clamp to 0 because
        // Constraints.fixed rejects them.
        fun measured(index: Int, rect: Rect) = measurables[index].measure(
            Constraints.fixed(
                rect.width.roundToInt().coerceAtLeast(0),
                rect.height.roundToInt().coerceAtLeast(0),
            ),
        )

        fun chromeRect(left: Int, top: Int, rectWidth: Int, rectHeight: Int) = Rect(
            left.toFloat(),
            top.toFloat(),
            (left + rectWidth).toFloat(),
            (top + rectHeight).toFloat(),
        )

        val frameGameHeight = gameHeight(width)
        // The inset applies only in portrait without a hinge and is capped at a quarter of the
        // height. For example, with maxHeight 2000 and topSafe 600 the inset is 500.
        val topInset = if (portrait.enabled && portrait.hinge == null) {
            state.topSafe.coerceIn(0, maxHeight / 4)
        } else {
            0
        }
        state.width = width
        state.height = maxHeight - topInset
        state.gameHeight = frameGameHeight
        state.gripHeight = grip.height
        val baseFrames = gameScreenFrames(
            width,
            maxHeight - topInset,
            frameGameHeight,
            grip.height,
            side,
            portrait,
        )
        val frames = baseFrames.shiftedDown(topInset)
        val arrangement = frames.portrait
        state.gripPlacement = arrangement?.grip ?: PortraitLayout.Grip.ABOVE
        val windowBounds = Rect(0f, 0f, width.toFloat(), maxHeight.toFloat())
        val game = measured(0, frames.game)
        val controls = measured(1, frames.controls)
        // overlayRect is relative to the game frame, so it is moved into window coordinates. When
        // it is null, the whole game frame is used; slot 10 shares these bounds.
        val overlayBounds = overlayRect()?.translate(frames.game.left, frames.game.top)
            ?: frames.game
        val overlay = measured(2, overlayBounds)
        val screenOverlayFill = measured(9, frames.game)
        val screenOverlayControls = measured(10, overlayBounds)
        // The panel is never measured smaller than 64 px in either direction, even when the
        // companion frame is empty.
        val panelWidth = frames.companion.width.roundToInt().coerceAtLeast(64)
        val panelHeight = frames.companion.height.roundToInt().coerceAtLeast(64)
        val panel = measurables[3].measure(Constraints.fixed(panelWidth, panelHeight))
        val topBandTop = screenOverlayTop().coerceIn(0, maxHeight)
        val screenOverlay = measured(
            8,
            Rect(0f, topBandTop.toFloat(), windowBounds.right, windowBounds.bottom),
        )
        val chromeInset = (12 * density).roundToInt()
        // Slides the edge, source and panel with the reveal. With companion width 300, residual 40
        // and reveal 0.25 the extent is 255, while at reveal 1 it is 0. In portrait or window mode
        // there is no slide.
        val chromeExtent = if (portrait.enabled || side.isWindow) {
            0
        } else {
            ((frames.companion.width + residual.width) *
                (1f - reveal.value)).roundToInt()
        }
        val chromeRight = frames.companion.left.roundToInt() + chromeExtent
        // The grip is centred horizontally and uses the portrait grip top, or 0 when there is no
        // arrangement.
        val gripTarget = chromeRect(
            (width - grip.width) / 2,
            arrangement?.gripTop ?: 0,
            grip.width,
            grip.height,
        )
        val edge = chromeRect(
            chromeRight - residual.width,
            chromeInset,
            residual.width,
            residual.height,
        )
        val source0 = chromeRect(
            chromeRight - source.width,
            maxHeight - chromeInset - source.height,
            source.width,
            source.height,
        )
        // The tab hugs the right window edge, inset at the top when raised and at the bottom
        // otherwise.
        val tab = chromeRect(
            width - dock.width,
            if (state.tabRaised) chromeInset else maxHeight - chromeInset - dock.height,
            dock.width,
            dock.height,
        )
        val expansion = minimum.width.toPx()
        val verticalExpansion = minimum.height.toPx()
        // Chrome rects grow to the minimum touch size, clamped to the window.
        val reserved = listOf(gripTarget, edge, source0, tab)
            .filter { it.width > 0f && it.height > 0f }
            .map {
                // Each side gains half the shortfall. A 30 px rect with a 48 px minimum grows 9 px
                // per side, and larger rects never shrink. Zero-size rects were dropped above, and
                // clamping can leave rects at the window edge below the minimum.
                val horizontal = ((expansion - it.width) / 2f).coerceAtLeast(0f)
                val vertical = ((verticalExpansion - it.height) / 2f).coerceAtLeast(0f)
                Rect(
                    (it.left - horizontal).coerceIn(0f, windowBounds.right),
                    (it.top - vertical).coerceIn(0f, windowBounds.bottom),
                    (it.right + horizontal).coerceIn(0f, windowBounds.right),
                    (it.bottom + vertical).coerceIn(0f, windowBounds.bottom),
                )
            }
        // Slot 0 is overwritten on every measure pass, and the same list reaches onFrames.
        this@GameScreenMeasurePolicy.reserved[0] = reserved
        return layout(width, maxHeight) {
            game.place(frames.game.left.roundToInt(), frames.game.top.roundToInt())
            screenOverlayFill.place(frames.game.left.roundToInt(), frames.game.top.roundToInt())
            // Whichever of overlay and controls is placed last draws above the other.
            val alwaysOnTop = controlsOnTop()
            if (alwaysOnTop) {
                overlay.place(overlayBounds.left.roundToInt(), overlayBounds.top.roundToInt())
                controls.place(frames.controls.left.roundToInt(), frames.controls.top.roundToInt())
            } else {
                controls.place(frames.controls.left.roundToInt(), frames.controls.top.roundToInt())
                overlay.place(overlayBounds.left.roundToInt(), overlayBounds.top.roundToInt())
            }
            // The panel is placed only when the window has size and the companion frame is shown,
            // or while a non-portrait side panel is partly revealed. Otherwise it is measured but
            // never placed.
            if (width > 0 && maxHeight > 0 &&
                (frames.companionShown || (!portrait.enabled && side.enabled &&
                    reveal.value > 0f))
            ) {
                panel.place(chromeRight, frames.companion.top.roundToInt())
            }
            grip.place(gripTarget.left.roundToInt(), gripTarget.top.roundToInt())
            residual.place(edge.left.roundToInt(), edge.top.roundToInt())
            source.place(source0.left.roundToInt(), source0.top.roundToInt())
            dock.place(tab.left.roundToInt(), tab.top.roundToInt())
            // The screen overlay slots are placed last, so they draw above every other slot.
            screenOverlay.place(0, topBandTop)
            screenOverlayControls.place(overlayBounds.left.roundToInt(), overlayBounds.top.roundToInt())
            // onFrames runs each time placement runs, after every slot is placed.
            onFrames(frames, reserved)
        }
    }
}
