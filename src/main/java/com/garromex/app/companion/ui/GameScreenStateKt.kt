@file:JvmName("GameScreenStateKt")

package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Rect

/** The same [GameScreenFrames] moved down by [dy] pixels. */
internal fun GameScreenFrames.shiftedDown(dy: Int): GameScreenFrames {
    // Zero returns the same instance, no copy.
    if (dy == 0) return this
    return copy(
        game = game.translate(0f, dy.toFloat()),
        controls = controls.translate(0f, dy.toFloat()),
        companion = companion.translate(0f, dy.toFloat()),
        portrait = portrait?.copy(
            gameBottom = portrait.gameBottom + dy,
            gameAreaBottom = portrait.gameAreaBottom + dy,
            companionTop = portrait.companionTop + dy,
            gripTop = portrait.gripTop + dy,
            padTop = portrait.padTop + dy,
            padBottom = portrait.padBottom + dy,
        ),
    )
}

/** Frames of the game, the controls and the companion on the screen. */
internal fun gameScreenFrames(
    screenWidth: Int,
    screenHeight: Int,
    gameHeight: Int,
    gripHeight: Int,
    side: SidePanelState,
    portrait: PortraitPanelState,
): GameScreenFrames {
    // Negative sizes are treated as zero.
    val width = screenWidth.coerceAtLeast(0)
    val height = screenHeight.coerceAtLeast(0)
    if (portrait.enabled) {
        portrait.hinge?.let { hinge ->
            // With the controls below the hinge, the companion shares their half,
            // inset by the same margin on both sides.
            if (portrait.controlsBelowHinge) {
                val maxInset = (width * 0.3f).toInt()
                // Example: width 1000 gives max 300, 22% = 220, kept as 220. Width 400 gives max
                // 120 and 88 raised to 120.
                val inset = (width * 0.22f).toInt().coerceIn(minOf(120, maxInset), maxInset)
                return GameScreenFrames(
                    frameRect(width, height, 0, hinge.first),
                    frameRect(width, height, hinge.last, height),
                    frameRect(width, height, hinge.last, height, right = width - inset, left = inset),
                    true,
                )
            }
            // Controls above the hinge: game and controls share the top half, the companion takes
            // the bottom.
            return GameScreenFrames(
                frameRect(width, height, 0, hinge.first),
                frameRect(width, height, 0, hinge.first),
                frameRect(width, height, hinge.last, height),
                true,
            )
        }
        // The hidden flag counts only where the layout can hide, as in setPortrait.
        val hidden = portrait.hidden && portrait.canHide
        val raw = PortraitLayout.arrange(
            width, height, gameHeight, gripHeight, portrait.ratio,
            portrait.underGame, portrait.expand, portrait.padStrip, hidden,
        )
        // Hidden, the companion frame still comes from the arrangement it
        // would have when shown.
        val strip = if (hidden)
            PortraitLayout.arrange(width, height, gameHeight, gripHeight, portrait.ratio,
                portrait.underGame, portrait.expand, portrait.padStrip)
            else raw
        // The last two arguments are visibility and the arrangement used for the game and pad.
        return GameScreenFrames(
            frameRect(width, height, 0, raw.gameAreaBottom),
            frameRect(width, height, raw.padTop, raw.padBottom),
            frameRect(width, height, strip.companionTop, strip.companionTop + strip.companionHeight),
            !hidden,
            raw,
        )
    }
    val dock = side.arrange(width)
    // The dock margins are cut from the right edge.
    val game = frameRect(width, height, 0, height, right = width - dock.gameRightMargin)
    val controls = frameRect(width, height, 0, height, right = width - dock.controlsRightMargin)
    // A window covers the whole frame; a side panel takes the right edge.
    val companion = if (side.isWindow) {
        frameRect(width, height, 0, height)
    } else {
        frameRect(width, height, 0, height, left = width - dock.panelWidth)
    }
    return GameScreenFrames(game, controls, companion, side.shown)
}

/** Clamps the edges into the frame, keeping right at or past left and bottom at or past top. */
private fun frameRect(
    width: Int,
    height: Int,
    top: Int,
    bottom: Int,
    right: Int = width,
    left: Int = 0,
): Rect {
    // Left is clamped first so right can be held at or past it. Example: width 1000, left 1200
    // gives 1000, so the rect is empty.
    val clampedLeft = left.coerceIn(0, width)
    val clampedTop = top.coerceIn(0, height)
    return Rect(
        clampedLeft.toFloat(),
        clampedTop.toFloat(),
        right.coerceIn(clampedLeft, width).toFloat(),
        bottom.coerceIn(clampedTop, height).toFloat(),
    )
}
