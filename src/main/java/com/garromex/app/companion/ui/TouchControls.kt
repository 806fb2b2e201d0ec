package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchStage
import kotlin.math.roundToInt

/** Idle pad alpha floor and fade delay. */
private const val IDLE_ALPHA = 0.18f
private const val IDLE_MS = 4_000L

private val PAD_ON = Color(0xFFFFCF5A)
private val PAD_SELECT = Color(0xFFFFCF5A)

private val MODERN_TEXT = TextStyle(fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)

/**
 * Lay out the live stage. In portrait the game sits at the top below the
 * status bar and [PortraitLayout] arranges the companion band and the pad
 * beneath it; [padStrip] is passed on to that arrangement.
 * Landscape centers the game area below the status bar and lets the pad
 * cover the whole screen.
 */
fun simulateTouchStage(
    w: Float, h: Float, dp: Float,
    gameAspect: Float = 1.5f,
    statusBar: Float = 0f,
    portraitRatio: Float = 0.87096775f,
    underGame: Boolean = true,
    gameBoy: Boolean = false,
    expand: Boolean = false,
    padStrip: Int = 0,
): TouchStage {
    // A square screen takes the landscape path.
    val portrait = h > w
    if (portrait) {
        val gameH = w / gameAspect
        val gameTop = (gameH + statusBar).roundToInt()
        val frame = (22 * dp).roundToInt()
        val arr = PortraitLayout.arrange(
            w.roundToInt(), h.roundToInt(), gameTop, frame, portraitRatio, underGame,
            expand, padStrip,
        )
        // The game keeps its aspect and shrinks when the layout leaves less room above.
        val gameH2 = minOf(gameH, arr.gameBottom - statusBar)
        val gameW = gameH2 * gameAspect
        val game = if (expand) {
            // With expand the game fills the full width down to gameAreaBottom and ignores its
            // aspect.
            Rect(0f, statusBar, w, arr.gameAreaBottom.toFloat())
        } else {
            Rect((w - gameW) / 2f, statusBar, (gameW + w) / 2f, gameH2 + statusBar)
        }
        val companion = Rect(
            0f, arr.companionTop.toFloat(), w,
            (arr.companionTop + arr.companionHeight).toFloat(),
        )
        return TouchStage(
            w, h, dp, true, game,
            Rect(0f, arr.padTop.toFloat(), w, arr.padBottom.toFloat()), companion, gameAspect, gameBoy,
        )
    } else {
        val status = h - statusBar
        // Width is capped by the screen or by the height below the status bar; e.g. w=2400,
        // h=1080, statusBar=80, aspect 1.5 gives gameW=1500, gameH=1000, left=450, top=80.
        val gameW = minOf(w, status * gameAspect)
        val gameH = gameW / gameAspect
        val left = (w - gameW) / 2f
        val top = (status - gameH) / 2f + statusBar   // centered below the status bar
        return TouchStage(w, h, dp, false, Rect(left, top, left + gameW, top + gameH), Rect(0f, 0f, w, h), null, gameAspect, gameBoy)
    }
}

/**
 * Maps the first [n] touch points to button bits, d-pad direction bits and,
 * with a fitted skin, one bit per placed item (up to 64) whose touch rect
 * contains a point. Points inside an excluded rect are ignored.
 */
fun touchHits(model: TouchHitModel, xs: FloatArray, ys: FloatArray, n: Int): TouchHits {
    val placed = model.placed
    val slop = 10 * placed.dp
    val fit = model.fit
    var freeBits = 0L
    var bits = 0
    var dpadBits = 0
    for (i in 0 until n) {
        val x = xs[i]
        val y = ys[i]
        // Excluded rects are half-open, so a point on their right or bottom edge still counts; a
        // point inside skips every hit for that touch.
        if (model.excluded.any { x >= it.left && x < it.right && y >= it.top && y < it.bottom }) continue
        if (fit != null) {
            val (buttons, dpad) = fit.touch(x, y, model.eightWay)
            bits = bits or buttons
            dpadBits = dpadBits or dpad
            // Only the first 64 items can get a bit, since each takes one bit of a Long.
            fit.items.forEachIndexed { index, item ->
                if (index < 64 && x >= item.touch.left && x <= item.touch.right &&
                    y >= item.touch.top && y <= item.touch.bottom
                ) {
                    freeBits = freeBits or (1L shl index)
                }
            }
        } else {
            for (item in TouchGeometry.hits(placed, x, y, slop)) {
                // Bits are ORed across points, so a button held by two fingers still sets one bit.
                bits = bits or (1 shl item.button.ordinal)
                if (item.button == TouchButton.DPAD) {
                    // The direction comes from the offset to the pad center, with half the pad
                    // width as radius.
                    dpadBits = dpadBits or TouchGeometry.dpadBits(x - item.cx, y - item.cy, item.w / 2, model.eightWay)
                }
            }
        }
    }
    return TouchHits(bits, dpadBits, freeBits)
}
