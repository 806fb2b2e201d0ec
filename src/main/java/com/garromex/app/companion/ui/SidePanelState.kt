package com.garromex.app.companion.ui

import kotlin.math.abs
import kotlin.math.roundToInt

data class SidePanelState(
    val enabled: Boolean = false,
    val open: Boolean = false,
    val window: Boolean = true,
    val docked: Boolean = false,
    val fullScreen: Boolean = false,
    // The hinge span. When set the panel is docked against it instead of floating;
    // when null the layout follows the docked/window choice.
    val book: IntRange? = null,
    // The fraction the panel occupies when docked. Clamped on use.
    val widthFraction: Float = 0.5f,
) {
    /**
     * A hinge span overrides window mode, and full screen counts as a window.
     */
    val isWindow get() = (window || fullScreen) && book == null
    val isDocked get() = docked || book != null
    // The panel shows only when it is both enabled and open.
    val shown get() = enabled && open
    val sideShown get() = shown && !isWindow
    val tabsShown get() = sideShown && book == null
    val closed get() = enabled && !open
    val windowOpen get() = shown && isWindow
    val overGame get() = shown && (isWindow || !isDocked)

    private val initiallyOpen get() = book != null || (!isWindow && isDocked)

    fun withEnabled(
        on: Boolean,
        window: Boolean = this.window,
        docked: Boolean = this.docked,
    ): SidePanelState =
        when {
            // Repeating the current value ignores the window and docked arguments.
            on == enabled -> this
            !on -> copy(enabled = false, open = false)
            // Enabling opens the panel only where it starts open by default.
            else -> copy(enabled = true, window = window, docked = docked)
                .run { copy(open = initiallyOpen) }
        }

    fun withBook(hinge: IntRange?): SidePanelState =
        if (book == hinge) this else copy(book = hinge).run { if (enabled) copy(open = initiallyOpen) else this }

    fun withFullScreen(on: Boolean): SidePanelState =
        if (fullScreen == on) this else copy(fullScreen = on).run { if (enabled) copy(open = initiallyOpen) else this }

    fun show(): SidePanelState = if (open) this else copy(open = true)

    /**
     * While a hinge span is set the panel cannot be hidden.
     */
    fun hide(): SidePanelState = if (open && book == null) copy(open = false) else this

    // How the emulator width is split between the game and the panel. With a hinge span
    // both margins reach to the hinge's first pixel; the game margin applies only when
    // the panel is docked at the side, the controls margin whenever it shows at the side.
    fun arrange(width: Int): Arrangement {
        val available = width.coerceAtLeast(0)
        val pinned = book
        val panel =
            if (pinned != null) (available - pinned.last).coerceIn(0, available)
            else (available * widthFraction.coerceIn(MIN_FRACTION, MAX_FRACTION)).roundToInt()
        val margin = if (pinned != null) (available - pinned.first).coerceIn(0, available) else panel
        return Arrangement(
            panelWidth = panel,
            gameRightMargin = if (sideShown && isDocked) margin else 0,
            controlsRightMargin = if (sideShown) margin else 0,
        )
    }

    fun resized(startWidth: Int, dx: Float, width: Int): SidePanelState =
        if (book != null || width <= 0) {
            this
        } else {
            // Dragging right shrinks the panel: start 500, dx 100, width 1000 gives 0.4.
            copy(widthFraction = ((startWidth - dx) / width).coerceIn(MIN_FRACTION, MAX_FRACTION))
        }

    // Nudges the panel width so the game area becomes a whole multiple of 240x160
    // when it is within 48 pixels of one and that many rows fit the height.
    fun snapped(width: Int, height: Int): SidePanelState {
        if (book != null || width <= 0) return this
        val game = width - arrange(width).panelWidth
        val columns = (game / 240f).roundToInt()
        return when {
            // E.g. width 1000, panel 500: game 500, two columns, off by 20, needs height 320;
            // fraction becomes 0.52.
            columns < 1 || columns * 160 > height || abs(columns * 240 - game) > 48 -> this
            else -> copy(widthFraction = ((width - columns * 240).toFloat() / width)
                .coerceIn(MIN_FRACTION, MAX_FRACTION),
            )
        }
    }

    data class Arrangement(
        val panelWidth: Int,
        val gameRightMargin: Int,
        val controlsRightMargin: Int,
    )

    companion object {
        const val MIN_FRACTION = 0.30f
        const val MAX_FRACTION = 0.75f
    }
}
