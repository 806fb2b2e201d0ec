package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Rect
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.TouchStage
import kotlin.math.roundToInt

/**
 * Where the stage's three rects (game / touch controls / companion panel) sit on screen.
 *
 * Portrait delegates to [PortraitLayout]. Landscape sizes the game greedily in the width
 * the side panel leaves over.
 */
fun gamePanelLayout(
    width: Float,
    height: Float,
    dp: Float,
    controlsVisible: Boolean = true,
    gameBoy: Boolean = false,
    underGame: Boolean = true,
    style: TouchControlsStyle? = null,
    sidePanel: SidePanelState = SidePanelState(true, true, false, true),
    portraitRatio: Float = 0.87096775f,
    /** No companion panel in portrait. */
    portraitHidden: Boolean = false,
    /** DS: 4:3 game aspect. */
    ds: Boolean = false,
): TouchStage {
    // Negative sizes count as zero, so no rect below starts from a negative size.
    val w = width.coerceAtLeast(0f)
    val h = height.coerceAtLeast(0f)
    // Portrait only when taller than wide and no enabled side panel has a book.
    val portrait = h >= w && (!sidePanel.enabled || sidePanel.book == null)
    // Width over height: DS 4:3, Game Boy 10:9, others 3:2.
    val naturalRatio = if (ds) 4f / 3f else if (gameBoy) 10f / 9f else 1.5f
    if (portrait) {
        // Reserve the controls' natural height for this width when they sit under the game.
        val naturalControlsPx = if (controlsVisible && underGame && style != null && w > 0f)
            TouchGeometry.naturalHeight(style, w, dp, gameBoy) else 0
        val p = PortraitLayout.arrange(
            windowW = w.roundToInt(), windowH = h.roundToInt(),
            art = (w / naturalRatio).roundToInt(),
            tabReservePx = 0,
            portraitRatio = portraitRatio,
            underGame,
            controlsNaturalPx = naturalControlsPx,
            portraitHidden = portraitHidden,
        )
        // The game is limited by the width and by the arrangement's game bottom.
        val game = minOf(w / naturalRatio, p.gameBottom).coerceAtLeast(0f)
        // Width follows the clamped height so the aspect holds. For example, a Game Boy at w=1080
        // with gameBottom 900 gives 1000×900, centered.
        val gw = game * naturalRatio
        // Hidden controls get an empty rect at the bottom edge.
        return TouchStage(
            w, h, dp, true,
            Rect((w - gw) / 2f, 0f, (w + gw) / 2f, game),
            if (controlsVisible) Rect(0f, p.padTop, w, p.padBottom) else Rect(0f, h, w, h),
            if (portraitHidden) null else Rect(0f, p.companionTop, w, p.companionTop + p.companionHeight),
            naturalRatio, gameBoy, ds,
        )
    }
    // Landscape: the game is centered in the width left of the side panel's margin.
    val pl = sidePanel.arrange(widthPx = w.roundToInt())
    // A margin wider than the window leaves a zero-width region instead of a negative one.
    val gameRegion = (w - pl.gameRightMargin).coerceAtLeast(0f)
    // The region or the height limits the size, whichever is tighter. For example, h=1000 at 3:2
    // allows 1500, so a 1200 region gives 1200×800 with 100 above and below.
    val gw = minOf(gameRegion, h * naturalRatio)
    val gh = gw / naturalRatio
    return TouchStage(
        w, h, dp, false,
        Rect((gameRegion - gw) / 2f, (h - gh) / 2f, (gameRegion + gw) / 2f, (h + gh) / 2f),
        Rect(0f, 0f, (w - pl.controlsRightMargin).coerceAtLeast(0f), if (controlsVisible) h else 0f),
        // A window-style panel owns the whole stage; otherwise it takes its width on the right.
        if (!sidePanel.shown) null
        else if (sidePanel.isWindow) Rect(0f, 0f, w, h)
        else Rect((w - pl.panelWidth).coerceAtLeast(0f), 0f, w, h),
        naturalRatio,
        gameBoy, ds,
    )
}
