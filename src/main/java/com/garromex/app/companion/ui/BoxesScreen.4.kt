package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

private val SWAP_WHITE_FILTER = ColorFilter.tint(Color.White, BlendMode.SrcIn)

@Composable
private fun swapPictureOf(view: MonView, tables: PokedexTables?): ImageBitmap? {
    val species = view.species.takeIf { !view.isEgg && tables != null } ?: 0
    return if (tables != null && species > 0) {
        rememberFrontSprite(tables, species, view.shiny)
    } else {
        // Eggs and missing tables fall back to the first frame of the box icon.
        remember(view.iconAsset) { peekMonIcon(view.iconAsset)?.let { cropToFirstFrame(it) } }
    }
}

private fun Modifier.graphicsLayerAlpha(a: Float): Modifier =
    this.then(Modifier.graphicsLayer { alpha = a })

private fun DrawScope.swapPicture(
    art: SwapArt?,
    cx: Float,
    cy: Float,
    room: Float,
    size: Float,
    white: Float,
    p: Float,
    alpha: Float,
) {
    // With no art, a spark stands in only while the picture is shrunk; at full size nothing is
    // drawn.
    if (art == null) {
        if (size < 1f) swapSpark(cx, cy, p, alpha)
        return
    }
    // Whole-number scale that fits the trimmed art into [room], shrunk by [size].
    val scale = ceil(
        floor(min(room / art.trim.width, min(room / art.trim.height, room / 48f))).coerceAtLeast(1f) * size
    )
    // Since ceil keeps any positive product at 1 or more, this only happens when size is zero or
    // less.
    if (scale < 1f) {
        swapSpark((cx / p).roundToInt() * p, (cy / p).roundToInt() * p, p, alpha)
        return
    }
    val w = (art.trim.width * scale).roundToInt()
    val h = (art.trim.height * scale).roundToInt()
    val topLeft = IntOffset((cx - w / 2f).roundToInt(), (cy - h / 2f).roundToInt())

    fun draw(a: Float, filter: ColorFilter?) {
        drawImage(
            image = art.image,
            srcOffset = IntOffset(art.trim.left, art.trim.top),
            srcSize = IntSize(art.trim.width, art.trim.height),
            dstOffset = topLeft,
            dstSize = IntSize(w, h),
            alpha = a,
            colorFilter = filter,
            filterQuality = FilterQuality.None,
        )
    }

    art.paper?.let { paper ->
        val cellW = w.toFloat() / art.trim.width
        val cellH = h.toFloat() / art.trim.height
        // The paper colour moves toward white as white rises, and it keeps its own alpha scaled by
        // alpha.
        val fill = lerp(paper, Color.White, white.coerceIn(0f, 1f)).copy(alpha = alpha * paper.alpha)
        // Fill the see-through pixels inside the sprite with the paper colour.
        art.holes?.forEach { idx ->
            val x = idx % art.image.width - art.trim.left
            val y = idx / art.image.width - art.trim.top
            drawRect(fill, Offset(topLeft.x + x * cellW, topLeft.y + y * cellH), Size(cellW, cellH))
        }
    }
    draw(alpha, null)
    // SrcIn keeps the art's own alpha, so only the opaque pixels turn white, laid over the normal
    // pass.
    if (white > 0f) draw(white.coerceIn(0f, 1f), SWAP_WHITE_FILTER)
}

private fun DrawScope.swapSpark(cx: Float, cy: Float, p: Float, alpha: Float, twinkle: Boolean = true) {
    val edge = Color(0xFF7BB4D5).copy(alpha = alpha)
    val fill = Color.White.copy(alpha = alpha)

    fun dot(color: Color, dx: Int, dy: Int) {
        drawRect(color, Offset(cx + (dx - 0.5f) * p, cy + (dy - 0.5f) * p), Size(p, p))
    }

    for ((dx, dy) in SPARK_EDGE) dot(edge, dx, dy)
    for ((dx, dy) in SPARK_FILL) dot(fill, dx, dy)
    if (twinkle) {
        // Rays on each axis: white inner pixel, tinted outer pixel.
        for (r in 5..6) {
            for ((dx, dy) in listOf(r to 0, -r to 0, 0 to r, 0 to -r)) {
                dot(if (r == 5) fill else edge, dx, dy)
            }
        }
    }
}

private fun DrawScope.swapBurst(cx: Float, cy: Float, side: Float, q: Float, p: Float) {
    // The ring grows from 0.2 to 0.6 of side as q goes from 0 to 1.
    val radius = (0.4f * q + 0.2f) * side
    // The fade is quadratic, so q = 0.5 still leaves alpha at 0.75.
    val fade = 1f - q * q
    val core = Color.White.copy(alpha = fade)
    val rim = Color(0xFF4A83B4).copy(alpha = fade)
    // Twelve pixel-snapped points on a ring, alternating long and short.
    for (i in 0 until 12) {
        val angle = i * PI.toFloat() / 6
        val r = if (i % 2 == 0) radius else 0.8f * radius
        val x = ((cx + cos(angle) * r) / p).roundToInt() * p
        val y = ((cy + r * sin(angle)) / p).roundToInt() * p
        // Before q reaches 0.6, each point is a white core ringed by a cross of rim pixels. After
        // that, only a single rim pixel is drawn.
        if (q < 0.6f) {
            for ((dx, dy) in listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)) {
                drawRect(rim, Offset(x - p / 2 + dx * p, y - p / 2 + dy * p), Size(p, p))
            }
        }
        drawRect(if (q < 0.6f) core else rim, Offset(x - p / 2, y - p / 2), Size(p, p))
    }
}
