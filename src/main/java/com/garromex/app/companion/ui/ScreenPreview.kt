package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import com.garromex.app.companion.GameAspect
import kotlin.math.min

/**
 * A small picture of the game screen under [aspect]: ORIGINAL keeps the game's 3:2 picture between
 * black bars, STRETCH pulls it over the whole screen, WIDE (EXPAND) draws the map past the game's
 * edges, with the game's own 3:2 part outlined. [selected] rings the picture; with [onClick] it is
 * a button.
 */
@Composable
fun ScreenPreview(aspect: GameAspect, selected: Boolean, onClick: (() -> Unit)?, modifier: Modifier = Modifier) {
    val game = OptionColors.listFill
    val edge = OptionColors.muted
    val ring = OptionColors.value
    Canvas(if (onClick != null) modifier.soundClickable(onClick = onClick) else modifier) {
        drawRect(Color.Black)
        val original = min(size.width, size.height * 3f / 2f)
        val left = (size.width - original) / 2f
        when (aspect) {
            GameAspect.ORIGINAL -> drawRect(game, Offset(left, 0f), Size(original, size.height))
            GameAspect.STRETCH -> drawRect(game)
            GameAspect.WIDE -> {
                drawRect(game)
                drawRect(edge, Offset(left, 0f), Size(original, size.height), style = Stroke(size.minDimension / 40f))
            }
        }
        if (selected) drawRect(ring, style = Stroke(size.minDimension / 20f))
    }
}
